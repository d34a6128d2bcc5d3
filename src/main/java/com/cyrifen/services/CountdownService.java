/*
 * Retrofit interface for the countdown backend. Its methods create countdowns through multipart
 * POSTs, and its GETs fetch, delete, sync, join and register. Several endpoints come in two forms:
 * one returning a Call for enqueue or execute, and one returning an RxJava Observable for the same
 * path. ServicesHandler builds the implementation with a Gson converter, so bodies and responses
 * are mapped to the listed response types.
 */
package com.cyrifen.services;

import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.AccountSyncResult;
import com.cyrifen.services.response.CountdownResult;
import com.cyrifen.services.response.CountdownVersionResult;
import com.cyrifen.services.response.NewCountdownResponse;
import com.cyrifen.services.response.OperationResult;
import com.cyrifen.services.response.User;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface CountdownService {

    @Multipart
    @POST("/countdown/new")
    Call<NewCountdownResponse> addCountdown(@Part("body") Countdown countdown);

    /**
     * Same endpoint as the single-part version, with an extra file part carrying the upload.
     */
    @Multipart
    @POST("/countdown/new")
    Call<NewCountdownResponse> addCountdown(@Part("body") Countdown countdown, @Part MultipartBody.Part file);

    @Multipart
    @POST("/countdown/photo")
    Call<String> addPhoto(@Part("photo") RequestBody photo);

    /**
     * Retrofit repeats the query once per list element, so ids a and b become ids[]=a&ids[]=b.
     */
    @GET("/cget/")
    Call<AccountSyncResult> getCountdownList(@Query("ids[]") List<String> publicIds);

    @GET("/cget/")
    Observable<AccountSyncResult> getCountdownListRx(@Query("ids[]") List<String> publicIds);

    /**
     * Deletion goes over GET, with the user id and email passed as query parameters.
     */
    @GET("/cdel/{eventId}")
    Call<OperationResult> deleteCountdown(@Path("eventId") String eventId, @Query("userId") String userId, @Query("email") String email);

    @GET("/iget/{inviteId}")
    Call<CountdownResult> getInvitedCountdown(@Path("inviteId") String inviteId, @Query("userId") String userId);

    /**
     * The last sync time is sent as a path segment, in whatever units the caller uses.
     */
    @GET("/sync/{userId}/{lastSyncTime}")
    Call<AccountSyncResult> syncAccount(@Path("userId") String userId, @Path("lastSyncTime") long lastSyncTime);

    @GET("/sync/{userId}")
    Call<CountdownVersionResult> syncCountdownList(@Path("userId") String userId);

    /**
     * Observable form of syncCountdownList, hitting the same path.
     */
    @GET("/sync/{userId}")
    Observable<CountdownVersionResult> syncCountdowns(@Path("userId") String userId);

    @GET("/join")
    Call<String> joinEvent(@Query("eventPId") String eventPId, @Query("userId") String userId, @Query("invitePId") String invitePId);

    /**
     * All three values travel as path segments, which Retrofit URL-encodes by default.
     */
    @GET("/register/{username}/{email}/{accessToken}")
    Call<User> registerUser(@Path("username") String username,
                                        @Path("email") String email,
                                        @Path("accessToken") String accessToken);

}
