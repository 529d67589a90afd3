/*
 * Gson model for a paged reseller list. "jml_hal" and "jml_data" hold page and record counts, and
 * "data" holds one entry per reseller with deposit, rebate, debt, points and downline count.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The counts arrive as strings, so converting them to numbers is left to callers.
 */
class ResellerListResponse {
    @SerializedName("jml_hal")
    val pageCount: String? = null

    @SerializedName("jml_data")
    val dataCount: String? = null

    @SerializedName("data")
    val items: List<Reseller> = ArrayList()

    /**
     * Money and count fields are strings too. Each stays null when its key is missing.
     */
    class Reseller {
        @SerializedName("no_urut")
        val serialNo: String? = null

        @SerializedName("kode_reseller")
        val resellerCode: String? = null

        @SerializedName("nama_reseller")
        val resellerName: String? = null

        @SerializedName("deposit")
        val deposit: String? = null

        @SerializedName("rebat")
        val rebate: String? = null

        @SerializedName("hutang")
        val debt: String? = null

        @SerializedName("point")
        val points: String? = null

        @SerializedName("jml_downline")
        val downlineCount: String? = null
    }
}
