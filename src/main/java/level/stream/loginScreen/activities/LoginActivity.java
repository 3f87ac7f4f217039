/*
 * Login screen offering Facebook and Twitter sign-in. Either provider's credentials, plus the
 * stored GCM token, are posted to the backend login call. On success, the returned session and
 * provider details are saved in AppUser before MainActivity replaces this screen. Facebook results
 * arrive through the CallbackManager wired to the login button. Twitter results arrive through
 * onActivityResult, which forwards them to the TwitterAuthClient and then calls processTwitter.
 * Backend failures are only logged, leaving the user on this screen.
 */
package level.stream.loginScreen.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.HashMap;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.loginScreen.model.Session;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.util.Logger;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity
{

	public CallbackManager	facebookCallbackManager;
	private boolean			_isFacebookButtonPressed	= false;
	/**
	 * Set by loginTwitter and cleared on authorize failure or in processTwitter. onActivityResult
	 * uses it to choose between the Twitter client and the Facebook callback manager.
	 */
	private boolean			_isTwitterButtonPressed		= false;
	private TwitterAuthClient	twitterClient;
	/**
	 * Filled by the authorize success callback. processTwitter dereferences it, which is why
	 * onActivityResult forwards to twitterClient before calling processTwitter.
	 */
	private TwitterSession	twitterSession;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialized before setContentView so the LoginButton in the layout
		// can be inflated.
		initFacebook();
		setContentView(R.layout.activity_login);

		initFacebookLoginButton();
	}

	private void initFacebook()
	{
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(getApplication());

	}

	private void initFacebookLoginButton()
	{
		facebookCallbackManager = CallbackManager.Factory.create();

		// Clears any earlier Facebook session so each visit starts a fresh login.
		LoginManager.getInstance().logOut();

		LoginButton loginButton = (LoginButton) findViewById(R.id.facebook_login_button);

		loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

		loginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>()
		{

			@Override
			public void onSuccess(LoginResult loginResult)
			{
				Logger.log("Facebook login");
				final String id = loginResult.getAccessToken().getUserId();
				final String token = loginResult.getAccessToken().getToken();
				processFacebook(id, token);

			}

			@Override
			public void onCancel()
			{
				Logger.log("Facebook cancel");
			}

			@Override
			public void onError(FacebookException exception)
			{
				Logger.log("Facebook error: " + exception.toString());
			}
		});
	}

	private void processFacebook(String id, String token)
	{
		_isFacebookButtonPressed = false;
		BackendClient bc = ServiceGenerator.createService(BackendClient.class);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("token", token);
		params.put("type", "facebook");
		// The GCM token may still be null if background registration has not finished, and it is
		// sent as is.
		params.put("gcm", AppUser.getInstance(LoginActivity.this).getGcmToken());
		final String accessTokenString = token;
		// A non-numeric id throws NumberFormatException here, before the backend request is made.
		final long idLong = Long.parseLong(id);
		bc.login(params, new retrofit.Callback<Session>()
		{

			@Override
			public void success(Session session, Response response)
			{
				AppUser.getInstance(LoginActivity.this).accessToken = session.data.session;
				AppUser.getInstance(LoginActivity.this).facebookUserId = idLong;
				AppUser.getInstance(LoginActivity.this).facebookAccessToken = accessTokenString;
				AppUser.getInstance(LoginActivity.this).save(LoginActivity.this);
				Intent in = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(in);
				finish();
			}

			@Override
			public void failure(RetrofitError error)
			{
				// Network errors without a response are not logged at all, and the user stays on
				// this screen.
				if (error != null && error.getResponse() != null)
					Logger.log("LOGIN FAILED: " + error.getResponse().getStatus());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The flag, not the request code, decides which SDK receives the result.
		if (_isTwitterButtonPressed && twitterClient != null)
		{
			twitterClient.onActivityResult(requestCode, resultCode, data);
			// Only RESULT_OK proceeds to the backend login. Other results were already passed to
			// twitterClient above.
			if (resultCode == Activity.RESULT_OK)
			{
				processTwitter();
			}
		}
		else if (!_isTwitterButtonPressed && facebookCallbackManager != null)
		{
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void processTwitter()
	{
		Logger.log("Twitter login");
		// Clearing the flag first lets a later Facebook result reach the callback manager in
		// onActivityResult.
		_isTwitterButtonPressed = false;
		BackendClient bc = ServiceGenerator.createService(BackendClient.class);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(twitterSession.getUserId()));
		params.put("token", twitterSession.getAuthToken().token);
		params.put("secret", twitterSession.getAuthToken().secret);
		params.put("type", "twitter");
		params.put("gcm", AppUser.getInstance(LoginActivity.this).getGcmToken());
		bc.login(params, new retrofit.Callback<Session>()
		{

			@Override
			public void success(Session session, Response response)
			{
				AppUser.getInstance(LoginActivity.this).accessToken = session.data.session;
				AppUser.getInstance(LoginActivity.this).twitterUserName = twitterSession.getUserName();
				AppUser.getInstance(LoginActivity.this).twitterUserId = twitterSession.getUserId();
				AppUser.getInstance(LoginActivity.this).twitterAccessToken = twitterSession.getAuthToken().token;
				AppUser.getInstance(LoginActivity.this).twitterTokenSecret = twitterSession.getAuthToken().secret;
				AppUser.getInstance(LoginActivity.this).save(LoginActivity.this);
				Intent in = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(in);
				finish();
			}

			@Override
			public void failure(RetrofitError error)
			{
				if (error != null && error.getResponse() != null)
					Logger.log("LOGIN FAILED: " + error.getResponse().getStatus());
			}
		});

	}

	public void loginTwitter(View view)
	{
		// Set before authorize starts so the resulting onActivityResult is routed to
		// twitterClient.
		_isTwitterButtonPressed = true;
		twitterClient = new TwitterAuthClient();
		twitterClient.authorize(LoginActivity.this, new Callback<TwitterSession>()
		{
			@Override
			public void success(Result<TwitterSession> result)
			{
				twitterSession = result.data;
			}

			@Override
			public void failure(TwitterException e)
			{
				// Resetting the flag lets later results fall through to the Facebook callback
				// manager.
				_isTwitterButtonPressed = false;
				Toast.makeText(LoginActivity.this, "failure", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		});
	}
}
