/*
 * Shows a paged, pull-to-refresh history list whose kind comes from the "name" argument:
 * "Transaksi", "Deposit" or anything else. onCreateView wires up the list and a filter dialog.
 * onResume starts a refresh, onRefresh clears the shared items list and fetches page 1, and
 * onLoadMore moves page forward or stops once it passes totalPages. fetchByMode picks one of three
 * fetch methods, and each one joins the filter fields and page into a "~"-separated string, passes
 * it through encrypt and enqueues a call. Each call's callback appends rows to items, stores the
 * counts and shows or hides the empty state, so the filter fields, page and items are state shared
 * by the dialog, the paging callbacks and the network callbacks.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.airbnb.lottie.LottieAnimationView
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView

class TransactionHistoryFragment : Fragment(), PullLoadMoreRecyclerView.PullLoadMoreListener, ItemListener {
    /**
     * Builds a fragment with the mode stored under "name", which readArguments reads back during
     * onCreateView; this is an instance method, so it needs an existing fragment to be called on.
     */
    fun newInstance(viewNaya: String): TransactionHistoryFragment {
        val args = Bundle()
        args.putString("name", viewNaya)
        val fragment = TransactionHistoryFragment()
        fragment.arguments = args
        return fragment
    }


    /**
     * Assigned only in readArguments; if no arguments bundle was given it stays unassigned, and
     * building the adapter in onCreateView then throws.
     */
    private lateinit var mode: String

    private fun readArguments(args: Bundle?) {
        if (args != null) {
            // toString on a missing value gives the text "null", which matches neither named mode,
            // so fetchByMode sends it to fetchOther.
            mode = args.getString("name").toString()
        }
    }

    private lateinit var emptyLayout: LinearLayout
    private lateinit var errorText: TextView
    /**
     * These views are looked up again each time the filter dialog opens, so they point at the
     * views of the most recently opened dialog and are null before the first open.
     */
    private var edtPhone: EditText? = null
    private var tvStatus: TextView? = null
    private var btnTanggal: Button? = null
    private var btnStatus: Button? = null
    private var btnOperator: Button? = null

    private lateinit var fabFilter: FloatingActionButton

    private lateinit var jumlahText: TextView

    /**
     * Hold the picked months as 1-based numbers, so a picker month of 0 is stored as 1.
     */
    private var startMonth: Int = 0
    private var endMonth: Int = 0

    private var startPage: Int = 0
    private var lastPage = 1
    /**
     * page is the 1-based page sent in each request. onLoadMore raises it before fetching and
     * every failure callback lowers it again.
     */
    private var page = 1
    private var pageSize = "10"
    private var firstPage = "1"
    /**
     * totalPages and totalRows keep the server counts as text, and onLoadMore parses totalPages
     * with toIntOrNull, so any non-number ends paging.
     */
    private var totalPages = "0"
    private var totalRows = "0"

    /**
     * phone and transactionType are sent only by fetchTransaksi, which also maps statusFilter to a
     * code; the other two fetch methods leave all three out.
     */
    private var phone = ""
    private var transactionType = "semua"
    private var statusFilter = "semua"


    /**
     * Both start at the value getJakartaDate returns when the fragment is created, and the filter
     * dialog shows them joined by " To ".
     */
    private var startDate = getJakartaDate()
    private var endDate = getJakartaDate()
    private var defaultFilter = "semua"

    private val statusOptions = mutableListOf<String>()
    /**
     * The backing list handed to HistoryListAdapter. It holds TransactionHistory rows in
     * "Transaksi" mode and DepositListItem rows otherwise, which is why it is typed Any.
     */
    private val items: ArrayList<Any> = ArrayList()

    /**
     * Calls adapter.clear and redraws; items itself is emptied by resetListState.
     */
    fun refreshAdapter() {
        adapter.clear()
        adapter.notifyDataSetChanged()
    }

    private lateinit var pullLoadMore: PullLoadMoreRecyclerView
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: HistoryListAdapter
    /**
     * Overwritten by fetchDeposit and fetchOther with the second "~"-separated field of
     * buildDeviceTokens; fetchTransaksi does not read it.
     */
    private var selectedType = "PILIH"

    /**
     * Empties the shared list and returns to page 1, so the next fetch starts a fresh list instead
     * of appending; onRefresh and the filter's apply action call it before fetchData.
     */
    private fun resetListState() {
        items.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()
        firstPage = "1"
        page = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_uif_history_tdm, container, false)

        fabFilter = view.findViewById(R.id.fabFilter)
        emptyLayout = view.findViewById(R.id.lyKosong)
        errorText = view.findViewById(R.id.tvError)
        jumlahText = view.findViewById(R.id.tvJumah)


        // This context goes to the adapter and is reused later to build the status list dialog.
        val context = inflater.context
        pullLoadMore = view.findViewById(R.id.pullLoadMoreRecyclerView)
        recyclerView = pullLoadMore.recyclerView
        recyclerView.isVerticalScrollBarEnabled = true


        pullLoadMore.setRefreshing(true)
        pullLoadMore.setFooterViewText("loading")
        pullLoadMore.setLinearLayout()

        pullLoadMore.setOnPullLoadMoreListener(this)
        // Must run before the adapter is built, because the adapter takes mode.
        readArguments(arguments)
        adapter =
            HistoryListAdapter(mode, items, context, this)
        pullLoadMore.setAdapter(adapter)

        // Each tap builds a new dialog, so the view fields below are pointed at that new dialog's
        // views every time.
        fabFilter.setOnClickListener {
            val materialFilter =
                MaterialDialog.Builder(activity!!).title("Filter")
                    .customView(R.layout.dialog_filter_history_transaksi, true).positiveText("Terapkan")
                    .negativeText(android.R.string.cancel).onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog1: MaterialDialog, which: DialogAction) {

                            phone = edtPhone?.text.toString()
                            // The date button text must hold two dates joined by " To ", as
                            // written by the prefill and the picker below. The first part becomes startDate and
                            // the second becomes endDate.
                            val tgl = btnTanggal?.text!!.split(" To ")
                            startDate = tgl[0]
                            endDate = tgl[1]
                            // Paging goes back to page 1 and the list is emptied, so rows for the
                            // new filter replace the old ones instead of being appended.
                            pullLoadMore.setRefreshing(true)
                            startPage = 1
                            firstPage = "1"
                            page = 1
                            refreshAdapter()
                            resetListState()
                            fetchData()
                        }
                    }).build()
            // The lookups and prefill below run after show and write the current filter state into
            // the fresh dialog.
            materialFilter.show()

            edtPhone = materialFilter.customView?.findViewById(R.id.edtHPDialog)
            btnTanggal = materialFilter.customView?.findViewById(R.id.btnTanggalDialog)
            btnStatus = materialFilter.customView?.findViewById(R.id.btnStatusDialog)
            btnOperator = materialFilter.customView?.findViewById(R.id.btnOperatorDialog)
            tvStatus = materialFilter.customView?.findViewById(R.id.tvStatusDialog)
            btnTanggal?.text = "$startDate To $endDate"
            edtPhone?.setText(phone)
            btnStatus?.text = statusFilter
            btnOperator?.text = transactionType
            btnTanggal?.setOnClickListener {
                val dateRangePickerFragment =
                    DateRangePicker.newInstance(object : DateRangePicker.DateRangeCallback {
                        override fun onDateRangeSet(
                            dateRangePicker: DateRangePicker,
                            startYear: Int,
                            startMonth: Int,
                            startDay: Int,
                            endYear: Int,
                            endMonth: Int,
                            endDay: Int
                        ) {


                            // The picker gives 0-based months, so 1 is added. For example, start
                            // month 0 with day 5 and end month 11 with day 30 become "-01-05" and
                            // "-12-30" after each unpadded year.
                            this@TransactionHistoryFragment.startMonth = startMonth + 1
                            this@TransactionHistoryFragment.endMonth = endMonth + 1
                            var startMonthSame = this@TransactionHistoryFragment.startMonth.toString()
                            var endMonthSame = this@TransactionHistoryFragment.endMonth.toString()
                            // The month and the day are padded to two digits, so 3 becomes "03"
                            // and 11 stays "11".
                            startMonthSame = if (startMonthSame.length == 1) "0$startMonthSame" else startMonthSame
                            endMonthSame = if (endMonthSame.length == 1) "0$endMonthSame" else endMonthSame
                            val date = "$startYear-$startMonthSame-${startDay.toString().padStart(2, '0')} To $endYear-$endMonthSame-${endDay.toString().padStart(2, '0')}"
                            btnTanggal?.text = date
                        }
                    })
                // Shown through the activity's platform fragmentManager, not the support one this
                // fragment belongs to.
                dateRangePickerFragment.show(activity?.fragmentManager, "smoothDateRangePicker")
            }
            btnStatus?.setOnClickListener {
                // The chosen label goes into statusFilter and onto the button, and fetchTransaksi
                // maps it to a code on the next fetch.
                MaterialDialog.Builder(context).title("Pilih Status")
                    .items(getStatusFilterLabels().toList())
                    .itemsCallback(object : MaterialDialog.ListCallback {
                        override fun onSelection(
                            dialog: MaterialDialog,
                            itemView: View,
                            position: Int,
                            text: CharSequence
                        ) {
                            statusFilter = text.toString()
                            btnStatus?.text = statusFilter
                        }
                    }).negativeText(android.R.string.cancel).show()

            }

            // Only "Transaksi" requests send the phone and status filters, so in other modes these
            // three views are hidden; the !! throws if the dialog layout lacks any of them.
            when (mode) {
                "Transaksi" -> {
                }

                else -> {
                    edtPhone!!.visibility = View.GONE
                    btnStatus!!.visibility = View.GONE
                    tvStatus!!.visibility = View.GONE
                }
            }
        }

        return view
    }


    private fun fetchData() {
        // activity!! throws if the fragment is detached when a refresh, load-more or filter apply
        // fires.
        fetchByMode(activity!!)
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground shows the spinner and asks the list view to refresh.
        pullLoadMore.setRefreshing(true)
        pullLoadMore.refresh()
    }

    override fun onRefresh() {
        Log.e("wxl", "onRefresh")
        // Clearing before fetching keeps page 1 from being appended after rows already shown.
        resetListState()
        fetchData()
    }

    override fun onLoadMore() {
        Log.e("wxl", "onLoadMore")

        // For example, with totalPages "3", going from page 3 to 4 shows the no-more-data footer
        // and skips the fetch; page stays raised, so later pulls also stop.
        page++
        if (page > (totalPages.toIntOrNull() ?: 0)) {
            pullLoadMore.setFooterViewText("Sudah tak ada Data")
            // The footer text stays for about two seconds before setPullLoadMoreCompleted ends the
            // loading state.
            object : CountDownTimer(2000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    pullLoadMore.setPullLoadMoreCompleted()

                }
            }.start()
        } else {
            fetchData()
        }
    }
    /**
     * jenis 0 picks the empty animation and 1 the no-connection one. Any other value keeps the
     * current animation. Every exception is swallowed, including view!! throwing when a
     * response arrives after the view is gone.
     */
    fun showEmptyState(isVisible: Boolean, pesan: String, jenis: Int) {
        try {


        // Visibility is set before the animation lookup, so it still takes effect if that lookup
        // throws.
        if (isVisible) emptyLayout.visibility = View.VISIBLE else emptyLayout.visibility = View.GONE
        val emptyAnimation =
            view!!.findViewById<LottieAnimationView>(Ids.LottieAnim)

        when (jenis) {    // empty
            0 -> {
                emptyAnimation.setAnimation("empty.json")
            }   // no internet
            1 -> {
                emptyAnimation.setAnimation("no_internet_connection.json")
            }
        }

        emptyAnimation.playAnimation()
        emptyAnimation.loop(true)
        errorText.text = pesan


    }catch (e:Exception){}
    }

    fun fetchByMode(ctx: Context) {
        when (mode) {

            "Transaksi" -> fetchTransaksi(ctx)
            "Deposit" -> fetchDeposit(ctx)
            else -> fetchOther(ctx)
        }
    }

    fun fetchTransaksi(ctx: Context) {
        val deviceTokens =
            buildDeviceTokens(ctx);var selectedstatus: String = "semua"
        // For example, "Sukses" sends "1", "Tunggu" "2" and "Gagal" "0". Any other label,
        // including the default "semua", leaves "semua".
        when (statusFilter) {
            "Sukses", "Gagal", "Tunggu" -> {
                selectedstatus = when (statusFilter) {
                    "Sukses" -> "1"
                    "Tunggu" -> "2"
                    else -> "0"
                }
            }
        }
        // After the endpoint path, the device token string and the current date-time, the fields
        // follow in a fixed order: type, status code, start date, end date, phone, page and page
        // size. The whole string goes through encrypt.
        val transaksiToken = encrypt(
            "${ApiEndpoints.myTrxPath}$deviceTokens${getJakartaDateTime()}~$transactionType~$selectedstatus" +
                "~$startDate~$endDate~$phone~$page~$pageSize"
        )
        RetrofitProvider().getApiService()
            .getStatusList(transaksiToken).enqueue(object :
                ApiCallback<TransactionListResponse> {
                override fun onFailure(call: ApiCall<TransactionListResponse>, t: Throwable) {
                    // A transport failure shows the no-connection animation (type 1) with the
                    // server error text. The next load-more asks for the failed page again.
                    showEmptyState(true,"Gagal menghubungi Server",1)
                    pullLoadMore.setPullLoadMoreCompleted()
                    page--
                }

                override fun onResponse(
                    call: ApiCall<TransactionListResponse>,
                    response: ApiResponse<TransactionListResponse>?
                ) {
                    val subList = response?.body()
                    // Both counts are kept as text. They become "null" when the body is missing,
                    // which onLoadMore reads as no more pages.
                    totalPages = "${subList?.pageCount}"
                    totalRows = "${subList?.dataCount}"

                    jumlahText.text = "Jumlah Baris : $totalRows"


                    val items = subList?.items
                    // A null list shows the empty state but leaves rows from earlier pages in
                    // place. An empty non-null list hides it and adds nothing.
                    if (items != null) {
                        for (item in items) {
                            // Each field is turned to text by a template, so a null field shows as
                            // "null", not as an empty string.
                            val transaksiItem = TransactionHistory(
                               "${item.serialNo}",
                                "${item.status}",
                                "${item.transactionDate}",
                                "${item.memberPhone}",
                                "${item.operator}",
                                "${item.productCode}",
                                "${item.destinationPhone}",
                                "${item.purchasePrice}",
                                "${item.openingBalance}",
                                "${item.closingBalance}",
                                "${item.serialNumber}",
                                "${item.transactionId}",
                                "${item.value1}",
                                "${item.value2}",
                                "${item.value3}",
                                "${item.value4}",
                                "${item.value5}",
                                "${item.value6}",
                                "${item.value7}",
                                "${item.value8}",
                                "${item.value9}",
                                "${item.value10}",
                                "${item.label}",
                                "${item.adminFee}",
                                "${item.txTag}",
                                "${item.title}",
                                "${item.footer}",
                                "${item.reference}",

                                )

                            this@TransactionHistoryFragment.items.add(transaksiItem)
                        }
                        adapter.notifyDataSetChanged()
                        // Hides the empty layout; the message is still written to errorText while
                        // hidden.
                        showEmptyState(false,"Gagal menghubungi Server",0)
                    } else {
                        showEmptyState(true,"Data Kosong Boss",0)
                    }
                    // Runs on both branches, so the spinner or footer stops after every response.
                    pullLoadMore.setPullLoadMoreCompleted()

                }
            })
    }

    fun fetchDeposit(ctx: Context) {
        val deviceTokens = buildDeviceTokens(ctx)
        // Takes the second "~"-separated field of the device token string; this throws if that
        // string holds no "~".
        selectedType = deviceTokens.split("~")[1]
        // the status filter is not applied to this request
        when (statusFilter) {
            "Sukses", "Gagal", "Tunggu" -> {
            }
        }
        // Deposit requests send type, dates, page and page size after the path, device tokens and
        // date-time, with no phone or status.
        val depositToken = encrypt(
            ApiEndpoints.myDepositPath + deviceTokens + getJakartaDateTime() + "~${selectedType}" +
                "~${startDate}~${endDate}~${page}~$pageSize"
        )
        RetrofitProvider().getApiService()
            .getTransactionList(depositToken).enqueue(object :
                ApiCallback<TransactionHistoryResponse> {
                override fun onFailure(call: ApiCall<TransactionHistoryResponse>, t: Throwable) {
                    showEmptyState(true,"Gagal menghubungi Server",1)
                    pullLoadMore.setPullLoadMoreCompleted()
                    // As in fetchTransaksi, this undoes onLoadMore's increment so the next
                    // load-more asks for the same page again.
                    page--
                }

                override fun onResponse(
                    call: ApiCall<TransactionHistoryResponse>,
                    response: ApiResponse<TransactionHistoryResponse>?
                ) {
                    val subList = response?.body()

                    // A missing body turns both counts into "null", which onLoadMore treats as
                    // zero pages.
                    totalPages = "${subList?.pageCount}"
                    totalRows = "${subList?.dataCount}"

                    jumlahText.text = "Jumlah Baris : $totalRows"

                    val items = subList?.items
                    if (items != null) {
                        for (item in items) {
                            // Eight fields become text in constructor order, and fetchOther builds
                            // its rows the same way.
                            val transaksiItem = DepositListItem(
                                "${item.sequenceNumber}", "${item.resellerCode}",
                                "${item.resellerName}", "${item.transactionDateTime}",
                                "${item.purchasePrice}", "${item.openingBalance}",
                                "${item.closingBalance}", "${item.note}"
                            )

                            this@TransactionHistoryFragment.items.add(transaksiItem)
                        }
                        // Redraws the whole list after each page, not only the appended range.
                        adapter.notifyDataSetChanged()
                        showEmptyState(false,"Gagal menghubungi Server",0)

                    } else {
                        showEmptyState(true,"Data Kosong Boss",0)

                    }
                    pullLoadMore.setPullLoadMoreCompleted()

                }
            })
    }

    fun fetchOther(ctx: Context) {
        val deviceTokens = buildDeviceTokens(ctx)

        // Same derivation as in fetchDeposit, and it throws the same way if the token string has
        // no "~".
        selectedType = deviceTokens.split("~")[1]
        // the status filter is not applied to this request
        when (statusFilter) {
            "Sukses", "Gagal", "Tunggu" -> {
            }
        }


        // Same field layout as the deposit request but with a different endpoint path.
        val otherToken = encrypt(
            ApiEndpoints.myMutationPath + deviceTokens + getJakartaDateTime() + "~${selectedType}" +
                "~${startDate}~${endDate}~${page}~$pageSize"
        )

        RetrofitProvider().getApiService()
            .getTransactionList(otherToken).enqueue(object : ApiCallback<TransactionHistoryResponse> {
                override fun onFailure(call: ApiCall<TransactionHistoryResponse>, t: Throwable) {
                    showEmptyState(true,"Gagal menghubungi Server",1)
                    pullLoadMore.setPullLoadMoreCompleted()
                    // Rolls back the page, so the failed page is asked for again on the next
                    // load-more.
                    page--
                }

                override fun onResponse(
                    call: ApiCall<TransactionHistoryResponse>,
                    response: ApiResponse<TransactionHistoryResponse>?
                ) {
                    val subList = response?.body()
                    // As in the other fetches, a missing body turns these into "null" and ends
                    // paging.
                    totalPages = "${subList?.pageCount}"
                    totalRows = "${subList?.dataCount}"

                    jumlahText.text = "Jumlah Baris : $totalRows"


                    val items = subList?.items
                    if (items != null) {
                        for (item in items) {
                            val transaksiItem = DepositListItem(
                                "${item.sequenceNumber}", "${item.resellerCode}",
                                "${item.resellerName}", "${item.transactionDateTime}",
                                "${item.purchasePrice}", "${item.openingBalance}",
                                "${item.closingBalance}", "${item.note}"
                            )

                            this@TransactionHistoryFragment.items.add(transaksiItem)
                        }
                        // Hiding the empty state here also clears a no-connection animation left
                        // by an earlier failure.
                        adapter.notifyDataSetChanged()
                        showEmptyState(false,"Gagal menghubungi Server",0)

                    } else {
                        showEmptyState(true,"Data Kosong Boss",0)

                    }
                    // Runs whether or not items arrived, so the loading footer always stops.
                    pullLoadMore.setPullLoadMoreCompleted()

                }
            })

    }

    /**
     * Called through ItemListener when a transaction row is tapped, and shows its targetPhone in a
     * long toast; activity!! throws if the fragment is detached.
     */
    override fun onProductSelected(item: TransactionHistory) {
        showToast(activity!!, item.targetPhone)
    }

    /**
     * Deposit and other rows are both DepositListItem, so either kind shows its ket.
     */
    override fun onDepositSelected(item: DepositListItem) {
        showToast(activity!!, item.ket)
    }

    fun showToast(ctx: Context, msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }
}
