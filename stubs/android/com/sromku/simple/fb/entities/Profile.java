// Stand-in for simple-fb (com.sromku.simple.fb), which no registry serves, for runs and tests.
package com.sromku.simple.fb.entities;

/**
 * Fixed holder of the four constructor values; getters return them unchanged.
 */
public class Profile {

    private final String email;
    private final String firstName;
    private final String lastName;
    private final String website;

    public Profile(String email, String firstName, String lastName, String website) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getWebsite() {
        return website;
    }
}
