/*
 * Launch screen with no layout that sets up Fabric with Twitter and routes to MainActivity if
 * AppUser reports a logged-in user, or to LoginActivity otherwise. It then starts background GCM
 * registration and finishes itself. registerGcm checks Play Services, and only when no token is
 * stored does it fetch one and save it into AppUser. The login screen later sends that token to
 * the backend.
 */
package level.stream.loader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import level.stream.loginScreen.activities.LoginActivity;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.util.Logger;

public class LoaderActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_KEY", "YOUR_TWITTER_SECRET");
		Fabric.with(this, new Twitter(authConfig));
		Intent in;

		// logged in users go to the main screen, others to login
		if (AppUser.getInstance(LoaderActivity.this).isLogged())
		{
			in = new Intent(this, MainActivity.class);
		}
		else
		{

			in = new Intent(this, LoginActivity.class);
		}
		in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		// The registration thread keeps running after finish() and only touches AppUser and this
		// activity's context.
		registerGcm();

		finish();
	}

	private void registerGcm()
	{
		Thread th = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Logger.log("My current GCM :: "+AppUser.getInstance(LoaderActivity.this).getGcmToken());
				// if play service is available and no token is stored yet
				if (checkPlayServices() && (AppUser.getInstance(LoaderActivity.this).getGcmToken() == null
						|| AppUser.getInstance(LoaderActivity.this).getGcmToken().isEmpty()))
				{
					// This is reached when Play Services reports success and the stored token is
					// null or empty, so an existing token is never replaced here.
					Logger.log("Register GCM");
					// get new token
					try
					{
						String senderId = "YOUR_GCM_SENDER_ID";
						InstanceID instanceID = InstanceID.getInstance(LoaderActivity.this);
						// getToken blocks on the network, which is why it runs off the main
						// thread.
						String token = instanceID.getToken(senderId, "GCM");
						Logger.log("GCM Registration Token: " + token);
						AppUser.getInstance(LoaderActivity.this).setGcmToken(token);
						AppUser.getInstance(LoaderActivity.this).save(LoaderActivity.this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

				}
			}
		});
		th.start();
	}

	private boolean checkPlayServices()
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Any non-success code returns false. Only codes the user cannot resolve are logged, and
		// no resolution dialog is shown.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (!apiAvailability.isUserResolvableError(resultCode))
			{
				Logger.log("This device is not supported.");
			}
			return false;
		}
		return true;
	}
}
