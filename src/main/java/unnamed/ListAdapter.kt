/*
 * A RecyclerView adapter that shows rows of one of three kinds, chosen for the whole list by the
 * mode string mView rather than per item. getItemViewType turns the mode into a layout resource id
 * and uses it as the view type. onCreateViewHolder inflates that layout, and ItemViewHolder looks
 * up only that layout's views. bindItem then casts each list element to the model class for that
 * layout, fills the views and sends taps to the listener. The list is shared with the caller, so
 * its element types must match the mode or the casts in bindItem throw.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelin.uctronik2.R

/**
 * mylist is held by reference, not copied, so changes the caller makes and clear() act on the same
 * list that getItemCount and bindItem read.
 */
class ListAdapter(
    private val mView: String,
    private val mylist: ArrayList<Any>,
    private val context: Context,
    private val mItemClickListener: ItemListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemHelper = TextJustifier()

    /**
     * The layout resource ids also serve as view-type ids. Creation, view lookup and binding all
     * compare against these same three values, so they must stay distinct.
     */
    companion object {
        private var layoutHistoryTrx = R.layout.item_history_transaksi
        private var layoutHistoryDep = R.layout.item_history_dep
        private var layoutMitra = R.layout.item_mitra
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because createItemView is the only factory and always returns an
        // ItemViewHolder.
        val viewHolder = holder as ItemViewHolder
        bindItem(viewHolder, position)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemView(group, viewType)
    }

    /**
     * The result depends only on mView, never on position, so every row in one adapter shares the
     * same layout. "Mutasi" and "Deposit" both map to the deposit layout.
     */
    override fun getItemViewType(position: Int): Int {
        when (mView) {
            "Transaksi" -> return layoutHistoryTrx
            "Mutasi" -> return layoutHistoryDep
            "Deposit" -> return layoutHistoryDep
            "List" -> return layoutMitra

        }
        // Any other mode gives 0, which matches none of the branches in ItemViewHolder.init or
        // bindItem.
        return 0
    }

    fun createItemView(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(context)
        // Passing parent lets its layout params be resolved, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        val view = inflater.inflate(viewType, parent, false)
        return ItemViewHolder(view, viewType)
    }

    @SuppressLint("SetTextI18n")
    fun bindItem(holder: ItemViewHolder, position: Int) {

        // Each branch reads only the views that init looked up for the same viewType. Touching a
        // view from another group would throw UninitializedPropertyAccessException.
        if (holder.viewType == layoutHistoryTrx) {
            val b = mylist[position] as DownlineTransactionHistory
            holder.mTvNoUrut.text = b.orderNumber

            // Only the codes "1", "0" and "2" set the label and card colour. Any other status sets
            // neither, so a recycled row keeps what it showed when last bound.
            if (b.status == "1") {
                holder.mTvStatusHistory.text = "Sukses"

                holder.mCvStatusHistoryTrx.setCardBackgroundColor(
                    context.resources.getColor
                        (R.color.metroGreen)
                )
            } else if (b.status == "0") {
                holder.mTvStatusHistory.text = "Gagal"
                holder.mCvStatusHistoryTrx.setCardBackgroundColor(
                    context.resources.getColor
                        (R.color.colorMerah)
                )
            } else if (b.status == "2") {
                holder.mTvStatusHistory.text = "Tunggu"
                holder.mCvStatusHistoryTrx.setCardBackgroundColor(
                    context.resources.getColor
                        (R.color.metroOrange)
                )
            }

            // The stored timestamp is reparsed from the first pattern and shown in the second,
            // which uses a month abbreviation instead of a number.
            holder.mTvTglHistory.text = convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss", b.date)
            holder.mTvDenomHistory.text = "${b.code.uppercase()} - ${b.operator}"
            holder.mTvNomorHistory.text = b.targetPhone
            holder.mTvOprHistory.text = formatRupiah(b.price)
            holder.mTvPengirimHistory.text = "Pengirim : ${b.phone}"
            holder.mTvSnHistory.text = "SN : ${b.serialNumber}"
            // The sign is chosen by comparing balances, not by reading the status. For example,
            // opening 10000 and closing 15000 give "+", so the row reads opening + price =
            // closing. Equal balances fall to the "-" branch. The !! throws if either balance is
            // null.
            if (b.closingBalance!!.toInt() > b.openingBalance!!.toInt())
                holder.mTvSaldoHistory.text = "${formatRupiah(b.openingBalance)} + ${formatRupiah(b.price)} = ${formatRupiah(b.closingBalance)}"
            else    {
                holder.mTvSaldoHistory.text = "${formatRupiah(b.openingBalance)} - ${formatRupiah(b.price)} = ${formatRupiah(b.closingBalance)}"
            }

            // The listener is set again on every bind, replacing the old one, so a recycled view
            // reports the item it now shows.
            holder.view.setOnClickListener {
                mItemClickListener.onPaymentSelected(b)
            }

        } else if (holder.viewType == layoutHistoryDep) {
            // Serves both "Mutasi" and "Deposit" modes, which share this layout and model class.
            val b = mylist[position] as DepositListItem
            holder.mTvNoUrutD.text = b.nourut
            holder.mTvKodeD.text = b.kode
            holder.mTvNamaD.text = b.nama
            holder.mTvNominalD.text = formatRupiah(b.harga)
            holder.mTvTanggalD.text = convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss", b.tanggal)
            holder.mTvKetD.text = b.ket
            // The same rule as the transaction rows: a closing balance above the opening balance
            // gives "+", otherwise "-".
            if (b.saldoakhir.toInt() > b.saldoawal.toInt())
                holder.mTvSaldoD.text = "${formatRupiah(b.saldoawal)} + ${formatRupiah(b.harga)} = ${formatRupiah(b.saldoakhir)}"
            else    {
                holder.mTvSaldoD.text = "${formatRupiah(b.saldoawal)} - ${formatRupiah(b.harga)} = ${formatRupiah(b.saldoakhir)}"
            }

            holder.view.setOnClickListener {
                mItemClickListener.onDepositSelected(b)
            }

        } else if (holder.viewType == layoutMitra) {
            // Partner rows cast to ResellerDownloadList, and their taps go to onHistorySelected.
            val b = mylist[position] as ResellerDownloadList
            holder.mTvNoM.text = b.orderNumber
            holder.mTvKodeM.text = b.resellerCode
            holder.mTvNamaM.text = b.resellerName
            holder.mTvJDownlineM.text = "Jml Downline : ${b.downlineCount}"
            holder.mTvPointM.text = "Point : ${b.points}p"
            holder.mTvSaldoM.text = "Saldo : Rp. ${formatRupiah(b.deposit)}"
            holder.mTvRebatM.text = "Rebat : Rp. ${formatRupiah(b.rebate)}"
            holder.mTvHutangM.text = "Hutang : Rp. ${formatRupiah(b.debt)}"

            holder.view.setOnClickListener {
                mItemClickListener.onHistorySelected(b)
            }
        }
    }

    override fun getItemCount() = mylist.size

    /**
     * This empties the shared list but does not notify the RecyclerView. The caller has to signal
     * the change, or the view will ask for positions that no longer exist.
     */
    fun clear() {
        mylist.clear()
    }

    /**
     * viewType is kept on the holder so that bindItem can pick the branch that matches the views
     * looked up here.
     */
    class ItemViewHolder(val view: View, val viewType: Int) :
        RecyclerView.ViewHolder(view) {
        /**
         * Fields fall into three groups: no suffix for the transaction layout, the D suffix for
         * the deposit layout and the M suffix for the partner layout. Only one group is ever set
         * for a given holder.
         */
        internal lateinit var mTvNoUrut: TextView
        internal lateinit var mTvStatusHistory: TextView
        internal lateinit var mCvStatusHistoryTrx: CardView
        internal lateinit var mTvTglHistory: TextView
        internal lateinit var mTvDenomHistory: TextView
        internal lateinit var mTvNomorHistory: TextView
        internal lateinit var mTvOprHistory: TextView
        internal lateinit var mTvPengirimHistory: TextView
        internal lateinit var mTvSnHistory: TextView
        internal lateinit var mTvSaldoHistory: TextView
        internal lateinit var mTvNoUrutD: TextView
        internal lateinit var mTvSaldoD: TextView
        internal lateinit var mTvKodeD: TextView
        internal lateinit var mTvNominalD: TextView
        internal lateinit var mTvNamaD: TextView
        internal lateinit var mTvTanggalD: TextView
        internal lateinit var mTvKetD: TextView
        internal lateinit var mTvNoM: TextView
        internal lateinit var mTvKodeM: TextView
        internal lateinit var mTvNamaM: TextView
        internal lateinit var mTvJDownlineM: TextView
        internal lateinit var mTvPointM: TextView
        internal lateinit var mTvSaldoM: TextView
        internal lateinit var mTvRebatM: TextView
        internal lateinit var mTvHutangM: TextView

        init {
            // Each branch looks up ids that must exist in the matching layout. With an unmatched
            // viewType, every field stays unset.
            when (viewType) {
                layoutHistoryTrx -> {
                    mTvNoUrut = itemView.findViewById(R.id.tvNoUrut)
                    mTvStatusHistory = itemView.findViewById(R.id.tvStatusHistoryTrx)
                    mTvTglHistory = itemView.findViewById(R.id.tvTglHistory)
                    mTvDenomHistory = itemView.findViewById(R.id.tvDenomHistory)
                    mTvNomorHistory = itemView.findViewById(R.id.tvNomorHistory)
                    mTvOprHistory = itemView.findViewById(R.id.tvOprHistory)
                    mTvPengirimHistory = itemView.findViewById(R.id.tvPengirimHistory)
                    mTvSnHistory = itemView.findViewById(R.id.tvSnHistory)
                    mTvSaldoHistory = itemView.findViewById(R.id.tvSaldoHistory)
                    mCvStatusHistoryTrx = itemView.findViewById(R.id.cvStatusHistoryTrx)
                }
                layoutHistoryDep -> {
                    mTvNoUrutD = itemView.findViewById(R.id.tvNoUrutD)
                    mTvSaldoD = itemView.findViewById(R.id.tvSaldoD)
                    mTvKodeD = itemView.findViewById(R.id.tvKodeD)
                    mTvNominalD = itemView.findViewById(R.id.tvNominalD)
                    mTvNamaD = itemView.findViewById(R.id.tvNamaD)
                    mTvTanggalD = itemView.findViewById(R.id.tvTanggalD)
                    mTvKetD = itemView.findViewById(R.id.tvKetD)

                }
                layoutMitra -> {
                    mTvNoM = itemView.findViewById(R.id.tvNoM)
                    mTvKodeM = itemView.findViewById(R.id.tvKodeM)
                    mTvNamaM = itemView.findViewById(R.id.tvNamaM)
                    mTvJDownlineM = itemView.findViewById(R.id.tvJDownlineM)
                    mTvPointM = itemView.findViewById(R.id.tvPointM)
                    mTvSaldoM = itemView.findViewById(R.id.tvSaldoM)
                    mTvRebatM = itemView.findViewById(R.id.tvRebatM)
                    mTvHutangM = itemView.findViewById(R.id.tvHutangM)
                }

            }

        }
    }

}
