/*
 * Gson model for a reply whose data array lists categories with id, name and format strings; a
 * reply with no data key keeps the empty list.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class CategoryListResponse {
    @SerializedName("data")
    var items: List<CategoryItem> = mutableListOf()

    class CategoryItem {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("nama")
        var name: String? = null

        @SerializedName("format")
        var format: String? = null
    }
}
