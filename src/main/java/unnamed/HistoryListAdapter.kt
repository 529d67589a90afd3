/*
 * Shows one of three kinds of history rows (transactions, deposit or mutation entries, and
 * price-list entries) in a RecyclerView, and can send a successful transaction to a print screen.
 * The mView string picks a single layout resource for the whole list. That resource ID is used as
 * the view type, as the layout to inflate, and as the key that tells ItemViewHolder and bindItem
 * which views to look up and fill. In the print dialog, the three amount fields are kept in
 * adapter fields and read when the user confirms. The edited values are then passed to BtPrint4
 * through an Intent.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.btprint4.BtPrint4
import com.zendelin.uctronik2.R

/**
 * The list is typed as Any, and each element is cast in bindItem to the row class that mView
 * implies. The click listener gets the bound item through a callback that matches its type.
 */
class HistoryListAdapter(private val mView: String, private val mylist: ArrayList<Any>, private val context: Context, private val mItemClickListener: ItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These layout resource IDs double as view type values, so getItemViewType, onCreateViewHolder
     * and bindItem can all compare against the same constants.
     */
    companion object {
        private val transaksiLayoutRes = R.layout.item_history_transaksi
        private val depositLayoutRes = R.layout.item_history_dep
        private val hargaLayoutRes = R.layout.item_harga
    }

    /**
     * Only the group of lateinit views that matches viewType is assigned. Reading a view from
     * another group, such as saldoDText on a transaction holder, throws
     * UninitializedPropertyAccessException.
     */
    class ItemViewHolder(val rootView: View, val viewType: Int) : RecyclerView.ViewHolder(rootView) {
        lateinit var noUrutText: TextView
        lateinit var statusText: TextView
        lateinit var tglText: TextView
        lateinit var denomText: TextView
        lateinit var nomorText: TextView
        lateinit var oprText: TextView
        lateinit var pengirimText: TextView
        lateinit var snText: TextView
        lateinit var saldoText: TextView
        lateinit var cetakButton: Button
        lateinit var statusCard: CardView

        lateinit var noUrutDText: TextView
        lateinit var saldoDText: TextView
        lateinit var kodeDText: TextView
        lateinit var nominalDText: TextView
        lateinit var namaDText: TextView
        lateinit var tanggalDText: TextView
        lateinit var ketDText: TextView

        lateinit var operatorText: TextView
        lateinit var denomHargaText: TextView
        lateinit var statusHargaText: TextView
        lateinit var hargaText: TextView
        lateinit var ketText: TextView

        init {
            if (viewType == transaksiLayoutRes) {
                noUrutText = rootView.findViewById(R.id.tvNoUrut)
                statusText = rootView.findViewById(R.id.tvStatusHistoryTrx)
                tglText = rootView.findViewById(R.id.tvTglHistory)
                denomText = rootView.findViewById(R.id.tvDenomHistory)
                nomorText = rootView.findViewById(R.id.tvNomorHistory)
                oprText = rootView.findViewById(R.id.tvOprHistory)
                pengirimText = rootView.findViewById(R.id.tvPengirimHistory)
                snText = rootView.findViewById(R.id.tvSnHistory)
                saldoText = rootView.findViewById(R.id.tvSaldoHistory)
                cetakButton = rootView.findViewById(R.id.btnCetakHistory)
                statusCard = rootView.findViewById(R.id.cvStatusHistoryTrx)
            } else if (viewType == depositLayoutRes) {
                noUrutDText = rootView.findViewById(R.id.tvNoUrutD)
                saldoDText = rootView.findViewById(R.id.tvSaldoD)
                kodeDText = rootView.findViewById(R.id.tvKodeD)
                nominalDText = rootView.findViewById(R.id.tvNominalD)
                namaDText = rootView.findViewById(R.id.tvNamaD)
                tanggalDText = rootView.findViewById(R.id.tvTanggalD)
                ketDText = rootView.findViewById(R.id.tvKetD)
            } else if (viewType == hargaLayoutRes) {
                operatorText = rootView.findViewById(R.id.tvOperator)
                denomHargaText = rootView.findViewById(R.id.tvDenom)
                statusHargaText = rootView.findViewById(R.id.tvStatus)
                hargaText = rootView.findViewById(R.id.tvHarga)
                ketText = rootView.findViewById(R.id.tvKet)
            }
        }
    }

    /**
     * One set of fields is shared by every row. Each time a print dialog opens they are
     * reassigned, and the positive callback reads them at click time, so it uses the inputs of the
     * dialog that was built last.
     */
    private lateinit var tagInput: TextInputEditText
    private lateinit var admInput: TextInputEditText
    private lateinit var ttagInput: TextInputEditText

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    /**
     * The result depends only on mView and never on position, so every row in one adapter uses the
     * same layout. "Deposit" and "Mutasi" both map to the deposit layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (mView) {
            "Transaksi" -> transaksiLayoutRes
            "Deposit" -> depositLayoutRes
            "Mutasi" -> depositLayoutRes
            "Harga" -> hargaLayoutRes
            else -> 0
        }
    }

    /**
     * A single justifier instance is reused for the description text of every price row.
     */
    private val justifier = TextJustifier()

    /**
     * viewType is a layout resource ID and is inflated as is. attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = LayoutInflater.from(context).inflate(viewType, parent, false)
        return ItemViewHolder(itemView, viewType)
    }

    /**
     * If an element's class does not match the layout chosen by mView, the cast throws
     * ClassCastException.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
        if (holder.viewType == transaksiLayoutRes) {
            val trxItem = mylist[position] as TransactionHistory
            holder.noUrutText.text = trxItem.orderNumber
            // Status "1" shows success in green, "0" shows failure in red, and "2" shows pending
            // in orange.
            if (trxItem.status == "1") {
                holder.statusText.text = "Sukses"
                holder.statusCard.setCardBackgroundColor(context.resources.getColor(R.color.metroGreen))
            } else if (trxItem.status == "0") {
                holder.statusText.text = "Gagal"
                holder.statusCard.setCardBackgroundColor(context.resources.getColor(R.color.colorMerah))
            } else if (trxItem.status == "2") {
                holder.statusText.text = "Tunggu"
                holder.statusCard.setCardBackgroundColor(context.resources.getColor(R.color.metroOrange))
            }
            // A server timestamp such as "yyyy-MM-dd HH:mm:ss" is reformatted so the month shows
            // as a short name.
            holder.tglText.text = convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss", trxItem.date)
            holder.denomText.text = "${trxItem.code.uppercase()} - ${trxItem.operator}"
            holder.nomorText.text = trxItem.targetPhone
            holder.oprText.text = formatRupiah(trxItem.price)
            holder.pengirimText.text = "Pengirim : ${trxItem.phone}"
            holder.snText.text = "SN : ${trxItem.serialNumber}"
            // The balances are compared as Int to choose the sign. For example, opening 50000 and
            // closing 45000 give "… - … = …". A balance that is not an integer string throws
            // NumberFormatException.
            if (trxItem.closingBalance.toInt() > trxItem.openingBalance.toInt()) {
                holder.saldoText.text = "${formatRupiah(trxItem.openingBalance)} + ${formatRupiah(trxItem.price)} = ${formatRupiah(trxItem.closingBalance)}"
            } else {
                holder.saldoText.text = "${formatRupiah(trxItem.openingBalance)} - ${formatRupiah(trxItem.price)} = ${formatRupiah(trxItem.closingBalance)}"
            }
            // The button is hidden first because holders are recycled. Without this, a row reused
            // from a successful transaction would keep its visible button.
            holder.cetakButton.visibility = View.GONE
            // The print button is shown only for successful transactions whose code doesn't start with "CEK"
            val isCek = if (trxItem.code.length > 2) {
                trxItem.code.substring(0,3) == "CEK"
            } else {
                false
            }
            if (!isCek && trxItem.status == "1") holder.cetakButton.visibility = View.VISIBLE
            // A new dialog is built on every click. The transaction is captured from this bind
            // call.
            holder.cetakButton.setOnClickListener {
                val dialog = MaterialDialog.Builder(context)
                        .customView(R.layout.dialog_cetak, true)
                        .cancelable(false)
                        .title("Ubah Harga\n${holder.denomText.text}")
                        .positiveText("Terapkan")
                        .negativeText(android.R.string.cancel)
                        .onPositive { _, _ ->
                            val i = Intent(context, BtPrint4::class.java)
                            // Each value is passed to BtPrint4 under a fixed string key. The ten
                            // value fields, the date, the id, the title, the footer and the
                            // reference are copied unchanged.
                            val bundle = Bundle()
                            // Each field is "label~amount": keep the label, send the edited amount
                            val tagTarget = trxItem.tag.split("~")
                            // Dots and commas are removed so a formatted amount like "12.500" is
                            // sent as "12500".
                            val tagNew = tagInput.text.toString().replace(".","").replace(",","")
                            val admNew = admInput.text.toString().replace(".","").replace(",","")
                            val admTarget = trxItem.admin.split("~")
                            val ttagNew = ttagInput.text.toString().replace(".","").replace(",","")
                            val ttagTarget = trxItem.secondTag.split("~")
                            bundle.putString("tgltrx", trxItem.date)
                            bundle.putString("notrx", trxItem.id)
                            bundle.putString("v1", trxItem.value1)
                            bundle.putString("v2", trxItem.value2)
                            bundle.putString("v3", trxItem.value3)
                            bundle.putString("v4", trxItem.value4)
                            bundle.putString("v5", trxItem.value5)
                            bundle.putString("v6", trxItem.value6)
                            bundle.putString("v7", trxItem.value7)
                            bundle.putString("v8", trxItem.value8)
                            bundle.putString("v9", trxItem.value9)
                            bundle.putString("v10", trxItem.value10)
                            // If the original string has no "~", split returns the whole string as
                            // its only element. In that case the label is the full original value.
                            // For example, "HARGA~0" keeps "HARGA".
                            bundle.putString("ttag", "${ttagTarget[0]}~$ttagNew")
                            bundle.putString("adm", "${admTarget[0]}~$admNew")
                            bundle.putString("tag", "${tagTarget[0]}~$tagNew")
                            bundle.putString("title", trxItem.title)
                            bundle.putString("footer", trxItem.footer)
                            bundle.putString("reff", trxItem.reference)
                            i.putExtras(bundle)
                            context.startActivity(i)
                        }
                        .build()
                // show() must come before the lookups below, and the fields must be assigned
                // before the user can confirm, because onPositive reads them.
                dialog.show()
                tagInput = dialog.customView!!.findViewById(R.id.edtdcTag) as TextInputEditText
                admInput = dialog.customView!!.findViewById(R.id.edtdcAdm) as TextInputEditText
                ttagInput = dialog.customView!!.findViewById(R.id.edtdcTtag) as TextInputEditText

                // The watcher is attached to both tag and adm, each time with the other two inputs
                // as arguments. ttag only gets the rupiah formatter.
                attachPriceSumWatcher(tagInput, admInput, ttagInput)
                attachPriceSumWatcher(admInput, tagInput, ttagInput)
                attachRupiahFormatter(ttagInput)
                // The "HARGA~0" marker fills tag and ttag with the transaction price and adm with
                // "0", instead of reading the amounts from the tag fields.
                if (trxItem.tag == "HARGA~0") {
                    tagInput.setText(trxItem.price)
                    admInput.setText("0")
                    ttagInput.setText(trxItem.price)
                }
                else {
                    // Each field takes the amount after "~". For example, "ADMIN~2500" puts "2500"
                    // into adm. A value with no "~" falls back to "00".
                    if (trxItem.tag.split("~").size > 1) {
                        val t = trxItem.tag.split("~")
                        tagInput.setText(t[1])
                    } else {
                        tagInput.setText("00")
                    }
                    if (trxItem.admin.split("~").size > 1) {
                        val a = trxItem.admin.split("~")
                        admInput.setText(a[1])
                    } else {
                        admInput.setText("00")
                    }
                    if (trxItem.secondTag.split("~").size > 1) {
                        val a = trxItem.secondTag.split("~")
                        ttagInput.setText(a[1])
                    } else {
                        ttagInput.setText("00")
                    }
                }
            }
            // The row's click listener is replaced on every bind, so it always passes the item
            // currently bound.
            holder.rootView.setOnClickListener {
                mItemClickListener.onProductSelected(trxItem)
            }
        } else if (holder.viewType ==  depositLayoutRes) {
            // The deposit layout serves both "Deposit" and "Mutasi" lists, and both expect
            // DepositListItem elements.
            val trxItem = mylist[position] as DepositListItem
            holder.noUrutDText.text = trxItem.nourut
            holder.kodeDText.text = trxItem.kode
            holder.namaDText.text = trxItem.nama
            holder.nominalDText.text = formatRupiah(trxItem.harga)
            holder.tanggalDText.text = convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss", trxItem.tanggal)
            holder.ketDText.text = trxItem.ket
            // The sign follows the same rule as transactions: it shows "+" only when the final
            // balance is strictly greater than the opening one as Int. Equal balances show "-".
            if (trxItem.saldoakhir.toInt() > trxItem.saldoawal.toInt()) {
                holder.saldoDText.text = "${formatRupiah(trxItem.saldoawal)} + ${formatRupiah(trxItem.harga)} = ${formatRupiah(trxItem.saldoakhir)}"
            } else {
                holder.saldoDText.text = "${formatRupiah(trxItem.saldoawal)} - ${formatRupiah(trxItem.harga)} = ${formatRupiah(trxItem.saldoakhir)}"
            }
            holder.rootView.setOnClickListener {
                mItemClickListener.onDepositSelected(trxItem)
            }
        } else if (holder.viewType == hargaLayoutRes) {
            val trxItem = mylist[position] as PriceListItem
            holder.denomHargaText.text = trxItem.Denom
            // The keywords are checked in order, and the first match wins. For example, Ket "Paket
            // Data + SMS" gives "<Operator> DATA". Ket must be non-null, because the !! throws
            // NullPointerException on null.
            if(trxItem.Ket!!.uppercase().contains("DATA"))
                holder.operatorText.text = "${trxItem.Operator} DATA"
            else if(trxItem.Ket!!.uppercase().contains("SMS"))
                holder.operatorText.text = "${trxItem.Operator} SMS"
            else if(trxItem.Ket!!.uppercase().contains("TELEPON"))
                holder.operatorText.text = "${trxItem.Operator} TELEPON"
            else if(trxItem.Ket!!.uppercase().contains("TRANSFER"))
                holder.operatorText.text = "${trxItem.Operator} TRANSFER"
            else
                holder.operatorText.text = trxItem.Operator
            holder.ketText.text = SpannableString(holder.ketText.text)
            holder.ketText.text = trxItem.Ket
            // Only descriptions longer than 30 characters are justified. Shorter ones keep the
            // layout's default alignment.
            if (holder.ketText.length() > 30)
                justifier.justify(holder.ketText)
            // Only Status "1" shows "Open" in green. Any other value, including null, shows
            // "Close" in red.
            if (trxItem.Status == "1") {
                holder.statusHargaText.text = "Open"
                holder.statusHargaText.setTextColor(context.resources.getColor(R.color.colorHijau))
            } else {
                holder.statusHargaText.text = "Close"
                holder.statusHargaText.setTextColor(context.resources.getColor(R.color.colorMerah))
            }
            // The price is formatted the same way as the transaction and deposit amounts.
            holder.hargaText.text = formatRupiah(trxItem.Harga)

            holder.rootView.setOnClickListener {
                mItemClickListener.onPriceSelected(trxItem)
            }
        }
    }

    /**
     * The count comes from the backing list, which the adapter shares with whoever passed it in.
     */
    override fun getItemCount() = mylist.size

    /**
     * This empties the same ArrayList object given to the constructor, so the caller's reference
     * to it is emptied as well.
     */
    fun clear() {
        mylist.clear()
    }
}
