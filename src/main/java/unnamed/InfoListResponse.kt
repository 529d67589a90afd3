/*
 * Gson model for a list of info entries under "data", each holding info text and a URL.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * If "data" is absent, items keeps its empty default because Gson builds the object through its
 * no-arg constructor.
 */
class InfoListResponse {
    @SerializedName("data")
    val items: List<InfoItem> = ArrayList()

    class InfoItem {
        @SerializedName("info")
        val info: String? = null

        @SerializedName("url")
        val url: String? = null
    }
}
