package com.hp.sdn.app.sentinel.user.map;

/**
 * A user known to the user map.
 */
public final class User {

    private final String userName;

    public User(String userName) {
        this.userName = userName;
    }

    public String userName() {
        return userName;
    }
}
