/*
 * Declares the backend HTTP endpoints as suspend functions that Retrofit turns into requests
 * against the base URL of the Retrofit instance that creates it. Each method returns Retrofit's
 * Response wrapper, so a non-2xx status arrives as a value to inspect rather than as an exception,
 * while transport failures still throw. Paths have no leading slash, so they resolve relative to
 * the base URL's own path. Braced segments are filled from @Path arguments, URL-encoded, and
 * nullable @Query arguments left null are dropped from the query string.
 */
package com.lorvilia.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit HTTP contract for the LorviLia backend.
 */
interface LorviLiaApi {
    @GET("api/devices")
    suspend fun listDevices(): Response<DeviceListResponse>

    @GET("api/me/coffee-profile")
    suspend fun getCoffeeProfile(): Response<CoffeeProfileResponse>

    @PATCH("api/me")
    suspend fun updateMyProfile(@Body request: UpdateMyProfileRequest): Response<BasicApiResponse>

    @POST("api/device/bind")
    suspend fun bindDevice(@Body request: DeviceBindRequest): Response<DeviceBindResponse>

    @PATCH("api/device/{deviceId}/nickname")
    suspend fun renameDevice(
        @Path("deviceId") deviceId: String,
        @Body request: RenameDeviceRequest,
    ): Response<BasicApiResponse>

    @PATCH("api/devices/{deviceId}/current")
    suspend fun setCurrentDevice(@Path("deviceId") deviceId: String): Response<BasicApiResponse>

    @POST("api/devices/{deviceId}/unbind")
    suspend fun unbindDevice(
        @Path("deviceId") deviceId: String,
        @Body request: UnbindDeviceRequest,
    ): Response<UnbindDeviceResponse>

    @GET("api/devices/{deviceId}/members")
    suspend fun listDeviceMembers(@Path("deviceId") deviceId: String): Response<DeviceMembersResponse>

    @POST("api/devices/{deviceId}/members/{userDeviceId}/revoke")
    suspend fun revokeDeviceMember(
        @Path("deviceId") deviceId: String,
        @Path("userDeviceId") userDeviceId: String,
    ): Response<BasicApiResponse>

    @POST("api/devices/{deviceId}/ownership-transfer")
    suspend fun transferDeviceOwnership(
        @Path("deviceId") deviceId: String,
        @Body request: OwnershipTransferRequest,
    ): Response<BasicApiResponse>

    @GET("api/devices/{deviceId}/bean")
    suspend fun getDeviceBean(@Path("deviceId") deviceId: String): Response<DeviceBeanResponse>

    @POST("api/devices/{deviceId}/bean")
    suspend fun setDeviceBean(
        @Path("deviceId") deviceId: String,
        @Body request: SetDeviceBeanRequest,
    ): Response<DeviceBeanResponse>

    /**
     * All three filters default to null, so a call with only barcode set sends just
     * barcode=<value>, and a call with none requests the bare path.
     */
    @GET("api/beans/catalog")
    suspend fun searchBeanCatalog(
        @Query("q") query: String? = null,
        @Query("barcode") barcode: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<BeanCatalogResponse>

    @GET("api/devices/{deviceId}")
    suspend fun getDevice(@Path("deviceId") deviceId: String): Response<DeviceDetailResponse>

    /**
     * Callers that omit the arguments ask for a single conversation from the start, sending
     * limit=1&offset=0; both are non-null, so they are always sent.
     */
    @GET("api/conversations")
    suspend fun listConversations(
        @Query("limit") limit: Int = 1,
        @Query("offset") offset: Int = 0,
    ): Response<ConversationListResponse>

    /**
     * Without an explicit limit, limit=50 is sent; conversationId is encoded into its path
     * segment.
     */
    @GET("api/conversations/{conversationId}/messages")
    suspend fun listConversationMessages(
        @Path("conversationId") conversationId: String,
        @Query("limit") limit: Int = 50,
    ): Response<ConversationMessagesResponse>

    /**
     * Defaults to a freshly constructed CreateConversationRequest, so callers can create a
     * conversation without building a body.
     */
    @POST("api/conversations")
    suspend fun createConversation(
        @Body request: CreateConversationRequest = CreateConversationRequest(),
    ): Response<CreateConversationResponse>

    @POST("api/chat/turn")
    suspend fun chatTurn(@Body request: ChatTurnRequest): Response<ChatTurnResponse>

    @Streaming
    @Headers("Accept: text/event-stream")
    @POST("api/chat/turn/stream")
    suspend fun chatTurnStream(@Body request: ChatTurnRequest): Response<ResponseBody>

    @POST("api/devices/{deviceId}/brew")
    suspend fun brewDevice(
        @Path("deviceId") deviceId: String,
        @Body request: BrewRequest,
    ): Response<CommandSubmitResponse>

    @POST("api/devices/{deviceId}/stop")
    suspend fun stopDevice(
        @Path("deviceId") deviceId: String,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<CommandSubmitResponse>

    @GET("api/devices/{deviceId}/state")
    suspend fun getDeviceState(@Path("deviceId") deviceId: String): Response<DeviceStateResponse>

    /**
     * Both query parameters are omitted when null, so getCommand(msgId) alone sends no query
     * string.
     */
    @GET("api/commands/{msgId}")
    suspend fun getCommand(
        @Path("msgId") msgId: String,
        @Query("wait_ms") waitMs: Int? = null,
        @Query("after_progress_event_id") afterProgressEventId: String? = null,
    ): Response<CommandStatusResponse>

    /**
     * deviceId goes in the query string here rather than the path, and limit is dropped when null.
     */
    @GET("api/brews/recent")
    suspend fun listRecentBrews(
        @Query("deviceId") deviceId: String,
        @Query("limit") limit: Int? = null,
    ): Response<RecentBrewsResponse>

    @GET("api/brews/latest")
    suspend fun getLatestBrew(@Query("deviceId") deviceId: String): Response<LatestBrewResponse>

    @PATCH("api/brews/{brewId}/feedback")
    suspend fun submitBrewFeedback(
        @Path("brewId") brewId: String,
        @Body request: SubmitBrewFeedbackRequest,
    ): Response<BrewFeedbackResponse>

    @POST("api/devices/{deviceId}/recipes/{recipeKey}/reset")
    suspend fun resetRecipeToBaseline(
        @Path("deviceId") deviceId: String,
        @Path("recipeKey") recipeKey: String,
    ): Response<BasicApiResponse>

    @POST("api/auth/refresh")
    suspend fun refreshSession(@Body request: RefreshSessionRequest): Response<RefreshSessionResponse>

    @POST("api/auth/google")
    suspend fun loginWithGoogle(@Body request: GoogleLoginRequest): Response<LoginResponse>

    @POST("api/auth/wechat")
    suspend fun loginWithWechat(@Body request: WechatLoginRequest): Response<LoginResponse>

    /**
     * Response<Unit> discards any response body, so callers learn the outcome only from the
     * status.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<Unit>
}
