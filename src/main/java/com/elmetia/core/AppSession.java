package com.elmetia.core;

/**
 * The community's session in this run of the game: whether a user is signed in to it.
 */
public class AppSession {
    /**
     * One instance for the process; loggedIn starts false and changes only through setLoggedIn.
     */
    private static final AppSession instance = new AppSession();
    private boolean loggedIn;

    public static AppSession getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
