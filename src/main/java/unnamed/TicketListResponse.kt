/*
 * Gson model for a paged ticket list: counts under "jml_hal" and "jml_data", and entries under
 * "data". Each entry has order and confirmation dates, an msisdn, the ticket text and a status.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class TicketListResponse {
    @SerializedName("jml_hal")
    val pageCount: String? = null

    @SerializedName("jml_data")
    val dataCount: String? = null

    @SerializedName("data")
    val items: List<TicketEntry> = ArrayList()

    /**
     * All fields are nullable strings. Dates and status are kept as received and are not parsed
     * here.
     */
    class TicketEntry {
        @SerializedName("no_urut")
        val serialNo: String? = null

        @SerializedName("tanggal_pesan")
        val orderDate: String? = null

        @SerializedName("tanggal_konfirmasi")
        val confirmDate: String? = null

        @SerializedName("msisdn")
        val msisdn: String? = null

        @SerializedName("tiket")
        val ticket: String? = null

        @SerializedName("status")
        val status: String? = null
    }
}
