/*
 * When the instance ID service reports a token refresh, this service fetches a new GCM token on a
 * background thread, using the sender id from resources. It stores the token in the shared AppUser
 * and saves it, so later logins send the current token.
 */
package level.stream.gcm;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.util.Logger;

public class GcmIDListenerService extends InstanceIDListenerService
{

	@Override
	public void onTokenRefresh()
	{
		(new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				InstanceID instanceID = InstanceID.getInstance(GcmIDListenerService.this);
				try
				{
					String registrationToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
					Logger.log("New GCM token: " + registrationToken);
					AppUser.getInstance(GcmIDListenerService.this).setGcmToken(registrationToken);
					AppUser.getInstance(GcmIDListenerService.this).save(GcmIDListenerService.this);

				}
				catch (IOException exception)
				{
					// A failed fetch is only printed, and the previously stored token stays in
					// AppUser.
					exception.printStackTrace();
				}
			}
		})).start();
	}
}
