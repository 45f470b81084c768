// Stand-in for the Facebook SDK 3.x (com.facebook), which no registry serves, for runs and tests.
package com.facebook;

// Only used as a type; no session here ever changes state.
public enum SessionState {
}
