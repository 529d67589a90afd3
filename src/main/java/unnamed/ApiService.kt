/*
 * Declares the Retrofit endpoints the app calls, with Gson parsing each reply into the declared
 * response type. Each method sends a form-encoded POST. All but postLoveMom go to api1.php with
 * one token field, so those calls send identical requests and differ only in the type the reply
 * body is parsed into. Each returned Call does nothing until the caller executes or enqueues it.
 * Instances come from RetrofitProvider, against either the primary or the backup base URL.
 */
package unnamed

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {

    /**
     * The path is relative, so it resolves against the base URL of whichever Retrofit instance
     * created the service.
     */
    @POST("api1.php")
    @FormUrlEncoded
    fun getAccountInfo(@Field("token") token: String): Call<BaseResponse>

    /**
     * The only call on a different path; each Kotlin parameter is sent under its Field name, key
     * then m1 through m5.
     */
    @POST("lovemom")
    @FormUrlEncoded
    fun postLoveMom(
        @Field("key") key: String,
        @Field("m1") message: String,
        @Field("m2") qor1: String,
        @Field("m3") qor2: String,
        @Field("m4") qor3: String,
        @Field("m5") qor4: String): Call<BaseResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getProfile(@Field("token") token: String): Call<BannerResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getPriceList(@Field("token") token: String): Call<PriceListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getRecapList(@Field("token") token: String): Call<OperatorListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getPaymentList(@Field("token") token: String): Call<InfoListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getStatusList(@Field("token") token: String): Call<TransactionListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getBalance(@Field("token") token: String): Call<BaseResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getNumberList(@Field("token") token: String): Call<NumberListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getCategoryList(@Field("token") token: String): Call<CategoryListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getPaymentOptions(@Field("token") token: String): Call<ResellerListResponse>

    /**
     * With Any as the body type, Gson builds generic maps, lists, strings and doubles rather than
     * a model class.
     */
    @POST("api1.php")
    @FormUrlEncoded
    fun getPing(@Field("token") token: String): Call<Any>

    @POST("api1.php")
    @FormUrlEncoded
    fun getDepositList(@Field("token") token: String): Call<DepositListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getTransactionList(@Field("token") token: String): Call<TransactionHistoryResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getPhoneList(@Field("token") token: String): Call<PhoneListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getSaldo(@Field("token") token: String): Call<TicketListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getCategoryPrices(@Field("token") token: String): Call<CategoryListResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getStatement(@Field("token") token: String): Call<StatementResponse>

    @POST("api1.php")
    @FormUrlEncoded
    fun getRefresh(@Field("token") token: String): Call<BaseResponse>
}
