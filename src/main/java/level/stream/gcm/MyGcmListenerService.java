/*
 * Turns incoming GCM pushes into system notifications. onMessageReceived reads the uni-* string
 * fields from the data bundle and ignores pushes whose recipient id differs from the stored
 * AppUser id. It builds a message from the sender name and a live or shared text, then posts a
 * notification whose tap opens ViewStreamActivity with the stream id and recent flag.
 */
package level.stream.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.streamingScreen.activities.ViewStreamActivity;
import level.stream.util.Logger;

public class MyGcmListenerService extends GcmListenerService
{

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Logger.log("GCM RECEIVED: " + data);
		if (data != null)
		{
			// Missing numeric fields default to "0", but a present non-numeric value makes
			// Integer.valueOf throw NumberFormatException.
			int personaType = Integer.valueOf(data.getString("uni-type", "0"));
			long userID = Long.valueOf(data.getString("uni-rcpt", "0"));
			int streamID = Integer.valueOf(data.getString("uni-id", "0"));
			String userName = data.getString("uni-name");
			String streamName = data.getString("uni-stream-name");
			int isRecentInt = Integer.valueOf(data.getString("uni-is-recent", "0"));

			boolean isRecent = isRecentInt != 0;
			//if current user's push
			AppUser user = AppUser.getInstance(this);
			if (user.id == userID)
			{

				// Persona types other than 1 or 0 leave the message empty, but the notification is
				// still posted.
				String message = "";

				// 1: user is live, 0: user shared a stream
				if (personaType == 1)
				{
					message = userName + " " + getResources().getString(R.string.is_live);
				}
				else if (personaType == 0)
				{
					message = userName + " " + getResources().getString(R.string.shared_stream);
				}
				Intent in = new Intent(this, ViewStreamActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				in.putExtra("stream_id", streamID);
				in.putExtra("is_recent", isRecent);
				// The stream id is the request code, so each stream's tap keeps its own extras.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(this, streamID, in, PendingIntent.FLAG_UPDATE_CURRENT);

				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				// build notification
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getResources().getString(R.string.app_name)).setContentText(message).setSound(alarmSound)
						.setVibrate(new long[] { 0, 1000 }).setContentIntent(resultPendingIntent);
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = mBuilder.build();
				// This assignment replaces any flags the builder set, leaving only auto-cancel, so
				// a tap dismisses the notification.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// Using the stream id as the notification id means a new push for the same stream
				// replaces the earlier notification.
				mNotifyMgr.notify(streamID, notification);
			}
		}
	}
}
