/*
 * Shows TicketItem records in a RecyclerView, one R.layout.list_tiket row per item. The adapter
 * reads straight from the list it was given, so getItemCount and onBindViewHolder follow that list
 * as it currently stands. The view holder's bind copies the ticket fields into the row and picks a
 * status label and colour. Because clear only empties the list, the RecyclerView still has to be
 * notified before it redraws.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelin.uctronik2.R
import android.widget.TextView

// The row views of R.layout.list_tiket, read from the row as bind uses them.
private val View.tvNoUrutD: TextView get() = findViewById(R.id.tvNoUrutD)
private val View.tvStatusHistory: TextView get() = findViewById(R.id.tvStatusHistory)
private val View.tvTglPesan: TextView get() = findViewById(R.id.tvTglPesan)
private val View.tvTglSelesai: TextView get() = findViewById(R.id.tvTglSelesai)
private val View.tvPengirim: TextView get() = findViewById(R.id.tvPengirim)
private val View.tvTiket: TextView get() = findViewById(R.id.tvTiket)

/**
 * mylist is kept by reference, so changes the owner makes to it show up at the next count or bind.
 */
class HistoryAdapter(private val mylist : ArrayList<TicketItem>)
    :RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>(){

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(mylist[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are built.
        return HistoryViewHolder( LayoutInflater.from(parent.context).inflate(R.layout.list_tiket, parent, false))
    }

    override fun getItemCount() = mylist.size

    fun clear() = mylist.clear()

    class HistoryViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        // with(itemView) makes the row-view extensions and resources resolve against this holder's
        // own row.
        fun bind(listhistorytrx: TicketItem) = with(itemView){
            tvNoUrutD.text = listhistorytrx.orderNumber
            // Statuses match exactly and are case-sensitive ("ok", "expired", "Pending"). Any other
            // value is shown as it came, in the plain text colour.
            if( listhistorytrx.status == "ok"){
                tvStatusHistory.text="Sukses"
                tvStatusHistory.setTextColor(resources.getColor(R.color.metroIndigo))
            }else if( listhistorytrx.status == "expired"){
                tvStatusHistory.text="Expired"
                tvStatusHistory.setTextColor(resources.getColor(R.color.colorMerah))
            }else if( listhistorytrx.status == "Pending"){
                tvStatusHistory.text="Pending"
                tvStatusHistory.setTextColor(resources.getColor(R.color.metroOrange))
            }else{
                tvStatusHistory.text=listhistorytrx.status
                tvStatusHistory.setTextColor(resources.getColor(R.color.textenabled))
            }
            tvTglPesan.text = listhistorytrx.orderDate
            tvTglSelesai.text = listhistorytrx.confirmDate
            // The phone number is shown after a fixed sender label.
            tvPengirim.text = "Pengirim : "+listhistorytrx.phone
            // The ticket value is shown through formatRupiah, not as the raw string.
            tvTiket.text = formatRupiah(listhistorytrx.ticket)
        }
    }
}
