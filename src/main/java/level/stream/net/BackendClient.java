package level.stream.net;

import java.util.Map;

import level.stream.loginScreen.model.Session;
import level.stream.mainScreen.model.MultipleStreamsData;
import level.stream.mainScreen.model.StreamData;
import level.stream.mainScreen.model.UserData;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BackendClient {


    /* =====================================
        User
    ====================================== */

    /**
     * LOGIN USER
     * ----------
     * @params {map} fields
     */
    @FormUrlEncoded
    @POST("/user/login")
    void login(@FieldMap Map<String, String> fields, Callback<Session> cb);


    /**
     * GET INFORMATION ABOUT CURRENT USER
     */
    @GET("/user")
    void user(@Query("PHPSESSID") String sessionCode, Callback<UserData> cb);


    /**
     * CHANGE CURRENT USER AVATAR
     */
    @POST("/user/avatar")
    void changeAvatar(@Query("PHPSESSID") String sessionCode,
                      Callback<StatusResponse> cb);


    /**
     * CHANGE CURRENT USER DESCRIPTION
     * @params {string} text
     */
    @FormUrlEncoded
    @POST("/user/description")
    void changeDescription(@Query("PHPSESSID") String sessionCode,
                           @Field("text") String description,
                           Callback<StatusResponse> cb);


    /**
     * USER BY ID
     * @query {string} userId id
     */
    @GET("/user")
    void userById(@Query("PHPSESSID") String sessionCode,
                  @Query("id") String userId,
                  Callback<UserData> cb);


    /**
     * GET LIST OF BLOCKED USERS
     * @query {string} userId id
     * @query {int} page p
     */
    @GET("/user/blocked")
    void userBlockedList(@Query("PHPSESSID") String sessionCode,
                         @Query("id") String userId,
                         @Query("p") int page,
                         Callback<UsersData> cb);


    /**
     * BLOCK USER
     * @params {int} userId id
     */
    @FormUrlEncoded
    @POST("/social/block")
    void userBlock(@Query("PHPSESSID") String sessionCode,
                   @Field("id") int userId,
                   Callback<StatusResponse> cb);


    /**
     * UNBLOCK USER
     * @params {int} userId id
     */
    @FormUrlEncoded
    @POST("/social/unblock")
    void userUnBlock(@Query("PHPSESSID") String sessionCode,
                     @Field("id") int userId,
                     Callback<StatusResponse> cb);


    /**
     * FOLLOW USER
     * @params {int} userId id
     */
    @FormUrlEncoded
    @POST("/social/follow")
    void userFollow(@Query("PHPSESSID") String sessionCode,
                    @Field("id") int userId,
                    Callback<StatusResponse> cb);


    /**
     * UNFOLLOW USER
     * @params {int} userId id
     */
    @FormUrlEncoded
    @POST("/social/unfollow")
    void userUnFollow(@Query("PHPSESSID") String sessionCode,
                      @Field("id") int userId,
                      Callback<StatusResponse> cb);


    /**
     * GET LIST OF USER FOLLOWERS
     * @query {string} userId id
     * @query {int} page p
     */
    @GET("/user/followers")
    void userFollowersList(@Query("PHPSESSID") String sessionCode,
                           @Query("id") String userId,
                           @Query("p") int page,
                           Callback<UsersData> cb);


    /**
     * GET LIST OF USERS THAT THE USER IS FOLLOWING
     * @query {string} userId id
     * @query {int} page p
     */
    @GET("/user/following")
    void userFollowingList(@Query("PHPSESSID") String sessionCode,
                           @Query("id") String userId,
                           @Query("p") int page,
                           Callback<UsersData> cb);


    /**
     * GET RECENT STREAMS FOR USER
     * @path {string} userId id
     */
    @GET("/stream/recent/{id}")
    void userRecentStreams(@Query("PHPSESSID") String sessionCode,
                           @Path("id") String userId,
                           Callback<MultipleStreamsData> cb);


    /* =====================================
        Streams
    ====================================== */

    /**
     * GET ALL CURRENT USER STREAMS
     */
    @GET("/stream/my")
    void streams(@Query("PHPSESSID") String sessionCode,
                 Callback<MultipleStreamsData> cb);

    /**
     * GET LIST OF STREAMS FROM USERS WE ARE FOLLOWING
     * @params {int} offset
     */
    @FormUrlEncoded
    @POST("/stream/followed")
    void followedStreams(@Query("PHPSESSID") String sessionCode,
                         @Field("offset") int offset,
                         Callback<MultipleStreamsData> cb);


    /**
     * GET LIST OF GLOBAL STREAMS
     * @params {int} offset
     */
    @FormUrlEncoded
    @POST("/stream/global")
    void globalStreams(@Query("PHPSESSID") String sessionCode,
                       @Field("offset") int offset,
                       Callback<MultipleStreamsData> cb);


    /**
     * GET STREAM OBJECT BY ID
     */
    @GET("/stream/{id}")
    void stream(@Path("id") int streamId,
                @Query("PHPSESSID") String sessionCode,
                Callback<StreamData> cb);


    /**
     * GET LIST OF STREAM VIEWERS
     * @query {int} page p
     */
    @GET("/stream/viewers/{id}")
    void streamViewers(@Query("PHPSESSID") String sessionCode,
                       @Path("id") int streamId,
                       @Query("p") int page,
                       Callback<UsersData> cb);


    /**
     * GET LIST OF RECENT STREAM VIEWERS
     * @query {int} page p
     */
    @GET("/stream/rviewers/{id}")
    void streamRecentViewers(@Query("PHPSESSID") String sessionCode,
                             @Path("id") int streamId,
                             @Query("p") int page,
                             Callback<UsersData> cb);


    /**
     * SHARE STREAM
     * @params {int} id
     */
    @FormUrlEncoded
    @POST("/stream/share")
    void shareStreamToAll(@Query("PHPSESSID") String sessionCode,
                          @Field("id") int streamId,
                          Callback<StatusResponse> cb);


    /**
     * SHARE STREAM TO THE LIST OF USERS
     * @params {int} id
     * @params {array} users[]
     */
    @FormUrlEncoded
    @POST("/stream/share")
    void shareStreams(@Query("PHPSESSID") String sessionCode,
                      @Field("id") int streamId,
                      @Field("users[]") int[] usersList,
                      Callback<StatusResponse> cb);


    /**
     * CREATE STREAM WITH LOCATION
     * @params {string} title
     * @params {double} lat
     * @params {double} lon
     * @params {string} city
     */
    @FormUrlEncoded
    @POST("/stream/create")
    void createStreamWithLocation(@Query("PHPSESSID") String sessionCode,
                                  @Field("title") String streamTitle,
                                  @Field("lat") double lat,
                                  @Field("lon") double lon,
                                  @Field("city") String city,
                                  Callback<StreamData> cb);


    /**
     * CREATE STREAM WITHOUT LOCATION
     * @params {string} title
     */
    @FormUrlEncoded
    @POST("/stream/create")
    void createStream(@Query("PHPSESSID") String sessionCode,
                      @Field("title") String streamTitle,
                      Callback<StreamData> cb);


    /**
     * CLOSE CURRENT STREAM
     * @params {int} id
     */
    @FormUrlEncoded
    @POST("/stream/close")
    void closeStream(@Query("PHPSESSID") String sessionCode,
                     @Field("id") int streamId,
                     Callback<StatusResponse> cb);


    /**
     * REPORT ABOUT THIS STREAM
     * @params {int} id
     */
    @FormUrlEncoded
    @POST("/stream/report")
    void report(@Query("PHPSESSID") String sessionCode,
                @Field("id") int streamId,
                Callback<StatusResponse> cb);


    /**
     * JOIN STREAM
     * @params {int} id
     */
    @FormUrlEncoded
    @POST("/stream/join")
    void join(@Query("PHPSESSID") String sessionCode,
              @Field("id") int streamId,
              Callback<StatusResponse> cb);


    /**
     * LEAVE STREAM
     * @params {int} id
     * @params {int} likes
     */
    @FormUrlEncoded
    @POST("/stream/leave")
    void leave(@Query("PHPSESSID") String sessionCode,
               @Field("id") int streamId,
               @Field("likes") int likes,
               Callback<StatusResponse> cb);


    /**
     * PING STREAM
     * @params {string} id
     */
    @FormUrlEncoded
    @POST("/stream/ping")
    void pingStream(@Query("PHPSESSID") String sessionCode,
                    @Field("id") String streamIdEntityHash,
                    Callback<StatusResponse> cb);


    /**
     * DELETE STREAM
     * @params {string} id
     */
    @FormUrlEncoded
    @POST("/stream/delete")
    void deleteStream(@Query("PHPSESSID") String sessionCode,
                      @Field("id") String streamIdEntityHash,
                      Callback<StatusResponse> cb);


    /* =====================================
        Social
    ====================================== */

    /**
     * GET SOCIAL USERS FOR CURRENT USER
     */
    @GET("/social")
    void social(@Query("PHPSESSID") String sessionCode,
                Callback<UsersData> cb);


    /**
     * GET SOCIAL USERS FOR CURRENT USER BY PAGE
     * @query {int} page p
     */
    @GET("/social")
    void socialWithPage(@Query("PHPSESSID") String sessionCode,
                        @Query("p") int page,
                        Callback<UsersData> cb);


    /**
     * SEARCH SOCIAL USERS
     * @query {string} query q
     * @query {int} page p
     */
    @GET("/social/search")
    void socialSearch(@Query("PHPSESSID") String sessionCode,
                      @Query("q") String query,
                      @Query("p") int page,
                      Callback<UsersData> cb);
}
