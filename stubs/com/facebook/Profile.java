package com.facebook;

/**
 * Stand-in for the Facebook SDK's Profile (sign-in service): the profile of the signed-in account,
 * set with the token by a login and cleared by logOut.
 */
public class Profile {
    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }
}
