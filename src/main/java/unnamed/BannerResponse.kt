/*
 * Gson fills this class from a JSON reply through the SerializedName keys: status and message are
 * top-level strings, and the "data" array becomes a list of UpdateModel records. Every field is a
 * nullable String, so amounts and counts arrive as text, and a key absent from the JSON leaves its
 * field null.
 */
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

    /**
     * The list starts empty, so a reply without a "data" key gives no records rather than a null
     * list.
     */
    @SerializedName("data")
    val items: List<UpdateModel> = ArrayList()

    /**
     * One reseller record from "data", its fields in the order listed above.
     */
    class UpdateModel {
        @SerializedName("kode_reseller") val kodeReseller: String? = null
        @SerializedName("nama_reseller") val namaReseller: String? = null
        @SerializedName("alamat") val alamat: String? = null
        @SerializedName("deposit") val deposit: String? = null
        @SerializedName("rebat") val rebat: String? = null
        @SerializedName("hutang") val hutang: String? = null
        @SerializedName("point") val point: String? = null
        @SerializedName("jml_downline") val jmlDownline: String? = null
        @SerializedName("jml_trxs") val jmlTrxs: String? = null
        @SerializedName("jml_trxt") val jmlTrxt: String? = null
        @SerializedName("jml_trxg") val jmlTrxg: String? = null
        @SerializedName("upline") val upline: String? = null
        @SerializedName("alamats") val alamats: String? = null
        @SerializedName("slogan") val slogan: String? = null
        @SerializedName("namaserver") val namaServer: String? = null
        @SerializedName("jml_trxsv") val jmlTrxsv: String? = null
        @SerializedName("jml_trxtv") val jmlTrxtv: String? = null
        @SerializedName("jml_trxgv") val jmlTrxgv: String? = null
        @SerializedName("reg") val reg: String? = null
        @SerializedName("myupdate") val myupdate: String? = null
    }
}
