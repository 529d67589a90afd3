/*
 * Gson model for an operator list under "data", with each operator's id, name and hlr code.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class OperatorListResponse {
    @SerializedName("data")
    val items: List<Operator> = ArrayList()

    /**
     * Every field is a nullable string, and a key missing from the JSON leaves it null.
     */
    class Operator {
        @SerializedName("id")
        val operatorId: String? = null

        @SerializedName("nama")
        val operatorName: String? = null

        @SerializedName("hlr")
        val hlrCode: String? = null
    }
}
