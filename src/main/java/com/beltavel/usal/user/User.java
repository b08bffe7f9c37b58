package com.beltavel.usal.user;

/**
 * The signed-in portal user: the token the portal issued at login and the user type (for example
 * STORAGE) that decides which page the app opens.
 */
public class User {
    private final String userType;
    private final String token;

    /**
     * Either field may be null. UserRepository.getUser passes a null type when none was stored.
     */
    public User(String userType, String token) {
        this.userType = userType;
        this.token = token;
    }

    public String getUserType() {
        return userType;
    }

    public String getToken() {
        return token;
    }
}
