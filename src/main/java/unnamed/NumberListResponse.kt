/*
 * Gson model for a reply whose data array lists numbers, each with id, number, operator and status
 * as nullable strings, keeping the empty list when data is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class NumberListResponse {
    @SerializedName("data")
    var items: List<NumberItem> = mutableListOf()

    class NumberItem {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("nomor")
        var number: String? = null

        @SerializedName("opr")
        var operator: String? = null

        @SerializedName("status")
        var status: String? = null
    }
}
