/*
 * Handles the server's category list for the registration format. The callback looks for the item
 * whose id is 6, splits its format at ';' and saves the first two parts in the default
 * SharedPreferences under "regFormat" and "regNomor". It then shows the register button it was
 * given. The loader is dismissed on both success and failure. A null response, body or list, or a
 * missing or one-part format, leaves the preferences and the button unchanged.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiResponse
import unnamed.CategoryListResponse
import unnamed.LottieDialog

class RegFormatCallback(
    private val loaderDialog: LottieDialog,
    private val context: Context,
    private val button: Button
) : ApiCallback<CategoryListResponse> {
    override fun onResponse(
        call: ApiCall<CategoryListResponse>,
        response: ApiResponse<CategoryListResponse>?
    ) {
        val items = response?.body()?.items
        // The loader is dismissed before the items are checked, so it closes even when nothing
        // matches.
        loaderDialog.dismiss()
        if (items != null) {
            for (item in items) {
                // The id is compared as text, so a numeric id of 6 matches "6".
                val categoryID = item.id.toString()
                // Category 6 holds "format;number" for registration
                if (categoryID == "6") {
                    val format = item.format
                    // At least two parts are needed for regData[1]; parts after the second are
                    // ignored, so "A;B;C" stores A and B. A null format changes nothing.
                    if (format != null && format.split(";").size > 1) {
                        val editor =
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                        val regData = format.split(";")
                        // Example: a format of "ABC;123" stores regFormat "ABC" and regNomor
                        // "123"; apply() writes them in the background.
                        editor.putString("regFormat", regData[0])
                        editor.putString("regNomor", regData[1])
                        editor.apply()
                        // The callback can only show the button and never hides it.
                        button.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onFailure(call: ApiCall<CategoryListResponse>, t: Throwable) {
        loaderDialog.dismiss()
    }
}
