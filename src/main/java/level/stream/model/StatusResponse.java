/*
 * Gson target for action replies: a status flag plus the "errCode" and "errMessage" keys for the
 * error number and text.
 */
package level.stream.model;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("status")
    public boolean status;
    @SerializedName("errCode")
    public int errCode;
    @SerializedName("errMessage")
    public String errMessage;
}
