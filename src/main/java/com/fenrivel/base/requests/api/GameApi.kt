package com.fenrivel.base.requests.api

import responses.TokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The game server's API. A null header or query value is left out of the request. */
interface GameApi {
    /**
     * The Gson converter that RetrofitClient adds parses the body into TokenResponse.
     */
    @GET("voice/token")
    fun token(
        @Header("Authorization") accessToken: String?,
        @Query("action") action: String,
        @Query("channel") channelName: String?,
        @Query("user") userId: String?,
    ): Call<TokenResponse>

    /**
     * Form-encoded body. A null field is left out, just like a null header.
     */
    @FormUrlEncoded
    @POST("feedback")
    fun feedback(
        @Header("Authorization") accessToken: String?,
        @Field("message") message: String?,
        @Field("contact") contact: String?,
    ): Call<Void>
}
