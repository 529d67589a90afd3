/*
 * Gson model for a reply whose data array lists id and phone string pairs, keeping the empty list
 * when data is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class PhoneListResponse {
    @SerializedName("data")
    var items: List<PhoneItem> = mutableListOf()

    class PhoneItem {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("hp")
        var phone: String? = null
    }
}
