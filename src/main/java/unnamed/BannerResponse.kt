package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Account info: the reseller record in "data", in the order ArsSatuDbHelper.updateReseller takes
 * it, with the data version last.
 */
class BannerResponse {
    @SerializedName("status")
    val status: String? = null

    @SerializedName("message")
    val message: String? = null

    @SerializedName("data")
    val items: List<UpdateModel> = ArrayList()

    class UpdateModel {
        @SerializedName("kode_reseller") val code: String? = null
        @SerializedName("nama_reseller") val name: String? = null
        @SerializedName("alamat") val address: String? = null
        @SerializedName("deposit") val phone: String? = null
        @SerializedName("rebat") val email: String? = null
        @SerializedName("hutang") val balance: String? = null
        @SerializedName("point") val level: String? = null
        @SerializedName("jml_downline") val status: String? = null
        @SerializedName("jml_trxs") val uplineCode: String? = null
        @SerializedName("jml_trxt") val pin: String? = null
        @SerializedName("jml_trxg") val markup: String? = null
        @SerializedName("upline") val bankName: String? = null
        @SerializedName("alamats") val bankAccount: String? = null
        @SerializedName("slogan") val accountHolder: String? = null
        @SerializedName("namaserver") val registeredAt: String? = null
        @SerializedName("jml_trxsv") val city: String? = null
        @SerializedName("jml_trxtv") val province: String? = null
        @SerializedName("jml_trxgv") val postalCode: String? = null
        @SerializedName("reg") val lastLogin: String? = null
        @SerializedName("myupdate") val appVersion: String? = null
    }
}
