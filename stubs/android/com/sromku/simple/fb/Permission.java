// Stand-in for simple-fb (com.sromku.simple.fb), which no registry serves, for runs and tests.
package com.sromku.simple.fb;

public enum Permission {
    EMAIL,
    PUBLISH_ACTION;

    public enum Type {
        READ,
        PUBLISH
    }
}
