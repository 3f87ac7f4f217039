/*
 * Receives channel events and turns each one into a call on an OnMessageCallback. A received
 * payload is read as a JSONObject, and its sender fields are copied into a User. Its type is then
 * matched case-insensitively against comment, connected, disconnected, like, closed and blocked.
 * Types that do not match are ignored, and a payload missing a required key is logged and dropped.
 * Connection, disconnection and error events are logged, and only a connection is passed on to the
 * callback.
 */
package level.stream.streamingScreen.util;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import level.stream.mainScreen.model.User;
import level.stream.streamingScreen.callbacks.OnMessageCallback;
import level.stream.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubMessageHandler extends Callback {
    private final OnMessageCallback onMessageCallback;

    public PubnubMessageHandler(OnMessageCallback onMessageCallback) {
        this.onMessageCallback = onMessageCallback;
    }

    @Override
    public void connectCallback(String channel, Object message) {
        Logger.log("Pubnub connect callback message: " + channel + message.toString());

        // The callback is told as soon as the channel connection is reported.
        onMessageCallback.onPubnubConnected();
    }

    @Override
    public void successCallback(String channel, Object message) {
        super.successCallback(channel, message);

        Logger.log("Message class: " + message.getClass());

        // The payload is expected to be a JSONObject, the same shape that PubnubMessage produces.
        JSONObject receivedObject = (JSONObject)message;

        Logger.log("Pubnub message received: " + message);

        try {
            String type = receivedObject.getString("type");
            // If type or sender is missing, getString or getJSONObject throws a JSONException. The
            // catch block below then drops the whole message.
            JSONObject senderObject = receivedObject.getJSONObject("sender");

            // Sender fields are optional. Any key that is absent leaves that User field at its
            // default.
            User senderUser = new User();

            if (senderObject.has("name"))
                senderUser.name = senderObject.getString("name");
            if (senderObject.has("id"))
                senderUser.id = senderObject.getInt("id");
            if (senderObject.has("avatar"))
                senderUser.avatar = senderObject.getString("avatar");

            // An empty type string drops the message without any callback.
            if(type == null || type.length() == 0)
                return;

            if(type.equalsIgnoreCase("comment")){
                // A comment with no text key throws here and is dropped by the catch block below.
                String messageString = receivedObject.getString("text");

                onMessageCallback.onCommentReceived(messageString, senderUser);
            }
            else if(type.equalsIgnoreCase("connected")){
                onMessageCallback.onUserConnected(senderUser);
            }
            else if(type.equalsIgnoreCase("disconnected")){
                onMessageCallback.onUserDisconnected(senderUser);
            }
            else if(type.equalsIgnoreCase("like")){
                onMessageCallback.onLikeReceived(senderUser);
            }
            else if(type.equalsIgnoreCase("closed")){
                onMessageCallback.onStreamClosed(senderUser);
            }
            else if(type.equalsIgnoreCase("blocked")){
                onMessageCallback.onBlockReceived(senderUser);
            }


        } catch (JSONException e) {
            // Parse failures are printed and not passed on, so the callback only ever receives
            // messages that were fully read.
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectCallback(String channel, Object message) {
        super.disconnectCallback(channel, message);
        Logger.log("Pubnub subscribe disconnected");
    }

    @Override
    public void errorCallback(String channel, PubnubError error) {
        super.errorCallback(channel, error);
        // Subscribe errors are only logged, and the callback is not told about them.
        Logger.log("Pubnub subscribe error: " + error.getErrorString());
    }
}
