/*
 * Gson model of a price-list reply. The JSON array under "data" becomes items, one Item per
 * product, and each Item field is a nullable string read from the key in its @SerializedName.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Products of one operator, keyed like the TABLE_PRODUK columns.
 */
class PriceListResponse {
    @SerializedName("data")
    val items: List<Item> = ArrayList()

    class Item {
        @SerializedName("id") val id: String? = null
        @SerializedName("kode_produk") val code: String? = null
        @SerializedName("nama_produk") val name: String? = null
        @SerializedName("harga") val price: String? = null
        @SerializedName("operator") val operator: String? = null
        @SerializedName("status") val status: String? = null
        @SerializedName("type_nya") val type: String? = null
        // The property name note differs from its key kode_nya. Gson reads by the key, so renaming
        // the property does not change what is parsed.
        @SerializedName("kode_nya") val note: String? = null
    }
}
