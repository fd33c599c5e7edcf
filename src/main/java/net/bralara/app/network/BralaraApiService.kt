/*
 * Declares suspend HTTP calls that Retrofit turns into requests against BASE_URL, with JSON
 * request bodies and replies converted by Moshi.
 */
package net.bralara.app.network

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface BralaraApiService {
    /**
     * The token argument fills the refreshKey path segment, so pending messages are fetched by
     * that value.
     */
    @GET("sms_android_app/1/pending_messages/{refreshKey}")
    suspend fun getPendingMessages(@Path("refreshKey") token: String): MessagesUpdate

    @GET("sms_android_app/1/token_check/{token}")
    suspend fun checkToken(@Path("token") token: String): TokenCheckAnswer

    @GET("sms_android_app/1/connection_check")
    suspend fun checkConnection(): ConnexionAnswer

    @POST("sms_android_app/1/sync_result")
    suspend fun syncMessages(@Body changeRequest: ChangeRequest): ConnexionAnswer

    /**
     * Sends refreshKey and token as form fields rather than a JSON body, unlike the other POST
     * calls.
     */
    @FormUrlEncoded
    @POST("sms_android_app/1/token_refresh")
    suspend fun refreshToken(
        @Field("refreshKey") refreshKey: String,
        @Field("token") token: String
    ): ConnexionAnswer

    @POST("sms_android_app/1/token_wipe")
    suspend fun wipeToken(@Body request: WipeRequest): ConnexionAnswer
}
