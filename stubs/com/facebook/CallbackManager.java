// Stand-in for the Facebook SDK's CallbackManager: turns the sign-in page's result into
// FacebookCallback calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    /**
     * Sets the callback that gets the results of LoginButton's sign-in.
     */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * Handles a result of LoginButton.REQUEST_CODE: RESULT_OK with the account's id and token
     * is a success, RESULT_OK without them an error, anything else a cancel. Other results are
     * left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginButton.REQUEST_CODE || loginCallback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            loginCallback.onCancel();
        } else if (data == null || data.getStringExtra(LoginButton.EXTRA_USER_ID) == null
                || data.getStringExtra(LoginButton.EXTRA_TOKEN) == null) {
            loginCallback.onError(new FacebookException("No account in the sign-in result"));
        } else {
            AccessToken token = new AccessToken(data.getStringExtra(LoginButton.EXTRA_TOKEN),
                    data.getStringExtra(LoginButton.EXTRA_USER_ID));
            loginCallback.onSuccess(new LoginResult(token));
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
