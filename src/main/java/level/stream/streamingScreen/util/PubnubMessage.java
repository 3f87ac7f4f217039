/*
 * Builds the chat channel's outgoing events as JSON objects. Each static factory fills a message
 * with a type, the sender wrapped as a PubnubUser, and a text. The message is then serialized with
 * Gson and parsed back into an org.json JSONObject. The type strings it uses ("connected",
 * "disconnected", "like", "comment", "closed") are among those PubnubMessageHandler dispatches on
 * when a message is received.
 */
package level.stream.streamingScreen.util;

import com.amazonaws.com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import level.stream.mainScreen.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubMessage {
    /**
     * The JSON keys are sender, text and type, which are the same as the field names.
     */
    @SerializedName("sender")
    public PubnubUser sender;

    @SerializedName("text")
    public String text;

    @SerializedName("type")
    public String type;

    public static JSONObject generateConnectedMessage(User sender) throws JSONException{
        PubnubMessage message = new PubnubMessage();

        message.type = "connected";
        message.sender = new PubnubUser(sender);
        // Every type except comment sends an empty text rather than leaving it out.
        message.text = "";

        // Gson writes the message to a string, and JSONObject parses it again. The JSONException
        // that this parse can throw is passed on to the caller.
        String jsonString = new Gson().toJson(message, PubnubMessage.class);

        return new JSONObject(jsonString);
    }

    public static JSONObject generateDisconnectedMessage(User sender) throws JSONException{
        PubnubMessage message = new PubnubMessage();

        message.type = "disconnected";
        message.sender = new PubnubUser(sender);
        message.text = "";

        String jsonString = new Gson().toJson(message, PubnubMessage.class);

        return new JSONObject(jsonString);
    }

    public static JSONObject generateLikeMessage(User sender) throws JSONException{
        PubnubMessage message = new PubnubMessage();

        message.type = "like";
        message.sender = new PubnubUser(sender);
        message.text = "";

        String jsonString = new Gson().toJson(message, PubnubMessage.class);

        return new JSONObject(jsonString);
    }

    public static JSONObject generateCommentMessage(String comment, User sender) throws JSONException{
        PubnubMessage message = new PubnubMessage();

        message.type = "comment";
        message.sender = new PubnubUser(sender);
        // Only comment messages carry the caller's text. A null comment leaves the text field
        // null.
        message.text = comment;

        String jsonString = new Gson().toJson(message, PubnubMessage.class);

        return new JSONObject(jsonString);
    }

    public static JSONObject generateClosedMessage(User sender) throws JSONException{
        PubnubMessage message = new PubnubMessage();

        message.type = "closed";
        message.sender = new PubnubUser(sender);
        message.text = "";

        String jsonString = new Gson().toJson(message, PubnubMessage.class);

        return new JSONObject(jsonString);
    }
}
