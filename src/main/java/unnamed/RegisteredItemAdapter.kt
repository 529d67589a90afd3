/*
 * Shows LatestInfo items in a RecyclerView: each row is inflated from item_noterdaftar, and its
 * holder puts the item's title and content into two TextViews and passes row taps to the given
 * callback.
 */
package unnamed

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zendelin.uctronik2.R

/**
 * Each read calls findViewById again, and a view with that id that isn't a TextView makes the read
 * throw.
 */
private val View.tvUrut: TextView get() = findViewById(R.id.tvUrut)
private val View.tvNo: TextView get() = findViewById(R.id.tvNo)

class RegisteredItemAdapter(
        private val mylist: MutableList<LatestInfo>,
        private val listener: (LatestInfo) -> Unit
) :
        RecyclerView.Adapter<RegisteredItemAdapter.RegisteredItemHolder>() {

    // Passing false leaves attaching the row to RecyclerView, while parent still supplies the
    // layout params.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisteredItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_noterdaftar, parent, false)
        return RegisteredItemHolder(v)
    }

    override fun getItemCount(): Int = mylist.size

    override fun onBindViewHolder(holder: RegisteredItemHolder, position: Int) {
        // position indexes mylist directly, so the list must not shrink unless the adapter is
        // notified.
        holder.bind(mylist[position], listener)
    }

    class RegisteredItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(listInfoterkini: LatestInfo, listener: (LatestInfo) -> Unit) {
            with(itemView as View) {
                val urut = tvUrut as TextView
                urut.text = listInfoterkini.title
                val no = tvNo as TextView
                no.text = listInfoterkini.content
                // Rebinding a recycled holder replaces its listener, so a tap reports the item
                // currently shown.
                setOnClickListener { listener(listInfoterkini) }
            }
        }
    }
}
