// Stand-in for the searchable pick-from-list dialog library the app was built with (not served by
// any registry): a filter field over a list of strings; a pick reports the item and its index in
// the full list, then closes the dialog.
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

interface OnOperatorSelectedListener {
    fun onSelected(item: String, position: Int)
}

class OperatorDialog(
    private val activity: Activity,
    private val items: ArrayList<String>,
    private val title: String,
    private val style: Int,
    private val closeText: String
) {
    private var listener: OnOperatorSelectedListener? = null

    constructor(activity: Activity, items: ArrayList<String>, title: String, closeText: String) : this(activity, items, title, 0, closeText)

    fun setOnOperatorSelectedListener(listener: OnOperatorSelectedListener) {
        this.listener = listener
    }

    fun show() {
        val search = EditText(activity).apply { hint = "Cari" }
        val shown = ArrayList(items)
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, shown)
        val list = ListView(activity).apply { this.adapter = adapter }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        }
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(content)
            .setNegativeButton(closeText, null).create()
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                shown.clear()
                shown.addAll(items.filter { it.contains(s.toString(), ignoreCase = true) })
                adapter.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        list.setOnItemClickListener { _, _, position, _ ->
            listener?.onSelected(shown[position], items.indexOf(shown[position]))
            dialog.dismiss()
        }
        if (style != 0) dialog.window?.attributes?.windowAnimations = style
        dialog.show()
    }
}
