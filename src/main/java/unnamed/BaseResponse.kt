package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Status answer of the single-purpose requests (login, verification, chat account, bill check).
 */
class BaseResponse {
    @SerializedName("status")
    val status: String? = null

    @SerializedName("message")
    val message: String? = null

    @SerializedName("reg")
    val regStatus: String? = null

    @SerializedName("pwd_jabber")
    val jabberPassword: String? = null

    @SerializedName("nominal")
    val amount: String? = null

    @SerializedName("html")
    val html: String? = null
}
