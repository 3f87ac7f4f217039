// Stand-in for the Facebook SDK's LoginButton: a tap starts the provider's sign-in page for a
// result; the result Intent (see the EXTRA_ constants) goes back through CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    /** Request code the sign-in page is started with. */
    public static final int REQUEST_CODE = 0xFB01;
    /** Action of the Intent that starts the sign-in page. */
    private static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    /** Extra of the sign-in Intent: the asked read permissions (ArrayList of String). */
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Extra of a RESULT_OK Intent: the account's user id (String). */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    /** Extra of a RESULT_OK Intent: the account's access token (String). */
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";

    private ArrayList<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    private void startSignIn() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, readPermissions);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
