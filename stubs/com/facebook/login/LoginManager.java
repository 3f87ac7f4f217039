// Stand-in for the Facebook SDK's LoginManager: the app-wide sign-in state.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Signs the current account out. The stand-in keeps no account between sign-ins (each result
     * goes straight to the callback), so there is nothing to clear.
     */
    public void logOut() {
    }
}
