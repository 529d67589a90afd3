// Stand-in for the date-range picker dialog library the app was built with (not served by any
// registry): two date pickers, start and end; OK reports both dates (months from 0, as
// java.util.Calendar counts them), the earlier one first.
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView

class DateRangePicker : DialogFragment() {

    interface DateRangeCallback {
        fun onDateRangeSet(view: DateRangePicker, startYear: Int, startMonth: Int, startDay: Int, endYear: Int, endMonth: Int, endDay: Int)
    }

    private var callback: DateRangeCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val start = DatePicker(activity)
        val end = DatePicker(activity)
        val pickers = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(start)
            addView(end)
        }
        return AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(pickers) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val (from, to) = listOf(start, end).sortedBy { it.year * 10000 + it.month * 100 + it.dayOfMonth }
                callback?.onDateRangeSet(this, from.year, from.month, from.dayOfMonth, to.year, to.month, to.dayOfMonth)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance(callback: DateRangeCallback): DateRangePicker = DateRangePicker().apply { this.callback = callback }
    }
}
