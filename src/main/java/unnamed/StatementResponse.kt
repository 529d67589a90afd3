/*
 * Gson model of the menu feed. The array under "data" becomes items, in the order the JSON lists
 * them, and each MenuRow field is a nullable string.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The menu table feed: one row per TABLE_MENU row, in the order ArsSatuDbHelper.saveMenu takes it.
 */
class StatementResponse {
    @SerializedName("data")
    val items: List<MenuRow> = ArrayList()

    class MenuRow {
        @SerializedName("id") val id: String? = null
        @SerializedName("nama") val name: String? = null
        // The property names and their JSON keys do not match in meaning, for example parentId is
        // read from "status" and color from "icon". Gson matches only the annotated key, so a
        // renamed property still gets the same value.
        @SerializedName("status") val parentId: String? = null
        @SerializedName("type") val menuType: String? = null
        @SerializedName("kode_cek") val url: String? = null
        @SerializedName("kode_bayar") val icon: String? = null
        @SerializedName("icon") val color: String? = null
        @SerializedName("url") val badge: String? = null
        @SerializedName("urut") val position: String? = null
        @SerializedName("opr") val title: String? = null
        @SerializedName("oprs") val subtitle: String? = null
        @SerializedName("id_kelompok") val visible: String? = null
        @SerializedName("nm_kelompok") val description: String? = null
        @SerializedName("status_kelompok") val groupId: String? = null
        @SerializedName("urut_kelompok") val sortOrder: String? = null
    }
}
