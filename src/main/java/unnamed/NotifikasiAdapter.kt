/*
 * Shows Notification records in a RecyclerView, one R.layout.item_notifikasi row each, and reports
 * a tapped row to the listener given to the adapter. Each bind sets the text, the weight and the
 * alignment in both branches because RecyclerView reuses rows. A row left bold or right-aligned by
 * an earlier item would otherwise keep that look.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelin.uctronik2.R
import android.widget.TextView

// The row views of R.layout.item_notifikasi, read from the row as bind uses them.
private val View.tvTanggal: TextView get() = findViewById(R.id.tvTanggal)
private val View.tvPesan: TextView get() = findViewById(R.id.tvPesan)
private val View.cvNotif: View get() = findViewById(R.id.cvNotif)

/**
 * The same listener is handed to every bind, so a tap on any row reaches this one callback with
 * that row's notification.
 */
class NotifikasiAdapter(private val mylist : ArrayList<Notification>,private val listener: (Notification) -> Unit)
    :RecyclerView.Adapter<NotifikasiAdapter.NotifikasiViewHolder>() {

    override fun onBindViewHolder(holder: NotifikasiViewHolder, position: Int) {
        holder.bind(mylist[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifikasiViewHolder {
        return NotifikasiViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.item_notifikasi, parent, false))
    }

    override fun getItemCount() = mylist.size

    class NotifikasiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n", "RtlHardcoded")
        fun bind(listNotifikasi: Notification, listener: (Notification) -> Unit) = with(itemView){
            var note = listNotifikasi.message
            note = if(note.length > 40) listNotifikasi.message else listNotifikasi.message
            tvTanggal.text = listNotifikasi.date
            tvPesan.text = note
            // status "0" is shown in bold
            if (listNotifikasi.status == "0") {
                // A null typeface with a style keeps the default font family and applies only the
                // bold or normal style.
                tvPesan.setTypeface(null, Typeface.BOLD)
                tvTanggal.setTypeface(null, Typeface.BOLD)
            }else{
                tvPesan.setTypeface(null, Typeface.NORMAL)
                tvTanggal.setTypeface(null, Typeface.NORMAL)
            }
            // type 0 aligns the message right with a left margin, any other type aligns it left with a right margin
            if (listNotifikasi.type == 0){
                tvPesan.gravity = Gravity.RIGHT
                // The cast needs cvNotif's parent to give it margin layout params; other params
                // throw ClassCastException here.
                val params = cvNotif.layoutParams as ViewGroup.MarginLayoutParams
                // setMargins takes pixels, so this is a 10 px left margin whatever the screen
                // density.
                params.setMargins(10, 0,0, 0)
                // Changing the params object in place does not re-lay out the view, so a new
                // layout pass is requested.
                cvNotif.requestLayout()
            }else{
                tvPesan.gravity = Gravity.LEFT
                val params = cvNotif.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(0, 0,10, 0)
                cvNotif.requestLayout()
            }
            // Setting the click listener on each bind replaces the old one, so a reused row
            // reports the item it now shows.
            setOnClickListener { listener(listNotifikasi)  }
        }
    }
}
