/*
 * Shows a paged, filterable list of one of four record kinds, chosen by the "name" argument. Each
 * load builds a "~"-joined plain string from an endpoint path, the device tokens, the current
 * time, the filter fields and the page, encrypts it, and sends it asynchronously. The callback
 * appends mapped rows to the shared items list that the adapter was built over. Pull-to-refresh
 * and the filter dialog's apply button clear the list and reload from page 1, while load-more
 * raises page until it passes the server's page count. A separate request fills operatorNames for
 * the partner picker inside the filter dialog. readArguments must run before anything reads
 * viewType.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import com.zendelin.apkservpul.ui.RegDownline
import com.zendelin.uctronik2.R
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView

/**
 * History screen (downline list, transactions, deposits) with a filter dialog,
 * pull-to-refresh and paged loading. The kind of history is passed in the "name" argument.
 */
class PartnerHistoryFragment : Fragment(), PullLoadMoreRecyclerView.PullLoadMoreListener, ItemListener {

    /**
     * Container for the empty or error animation and message; only showEmptyState toggles it.
     */
    private var emptyLayout: LinearLayout? = null
    private var errorText: TextView? = null
    /**
     * Set by readArguments from the "name" argument and read when choosing the loader, the adapter
     * layout, which dialog fields show and whether "Semua" heads the partner list. If the
     * arguments are null it stays uninitialized, and the first read throws.
     */
    private lateinit var viewType: String
    private var fabFilter: FloatingActionButton? = null
    private var fabFilter2: FloatingActionButton? = null
    private var pullLoadMore: PullLoadMoreRecyclerView? = null
    private var recyclerView: RecyclerView? = null
    private var tvCount: TextView? = null
    /**
     * This field and the four below point into the filter dialog's custom view. They are looked up
     * again each time the dialog opens and stay null until it opens for the first time.
     */
    private var edtHp: EditText? = null
    private var tvStatus: TextView? = null
    private var btnTanggal: Button? = null
    private var btnStatus: Button? = null
    private var btnOperator: Button? = null
    /**
     * Created in onCreateView over the same items list that the loaders append to, so
     * notifyDataSetChanged is enough to show new rows.
     */
    private var adapter: ListAdapter? = null
    /**
     * One-based page number sent as the page field of every list request. onLoadMore raises it,
     * each failure callback lowers it again so the next attempt asks for the same page, and
     * resetData and the apply button set it back to 1.
     */
    private var page: Int = 1
    private var pageStart: String? = "1"
    /**
     * Kept as text because it is copied from the response's pageCount with toString. A missing
     * body gives "null", which onLoadMore parses to 0, so every later load-more then reports that
     * there is no more data.
     */
    private var totalPages: String = "0"
    /**
     * Row count from the last response, shown in tvCount.
     */
    private var rowCount: String = "0"
    /**
     * Phone text from the filter dialog; only the transaction request sends it.
     */
    private var phoneQuery: String? = ""
    /**
     * Sent as the operator field of the transaction request; in this class it is only assigned by
     * its initializer.
     */
    private var operatorFilter: String? = "semua"
    /**
     * Label picked in the status list. The loaders turn it into a code: "Sukses" to "1", "Gagal"
     * to "0", "Tunggu" to "2", and anything else to "semua".
     */
    private var statusFilter: String = "semua"
    /**
     * Both ends of the date range start at today's date, which getJakartaDate gives in the form the
     * requests expect.
     */
    private var startDate: String? = getJakartaDate()
    private var endDate: String? = getJakartaDate()
    private var defaultLabel: String? = "semua"
    /**
     * Month number from the range picker, moved from the picker's 0-based month to 1-based before
     * padding.
     */
    private var startMonth: Int = 0
    private var endMonth: Int = 0
    private var startIndex: Int = 0
    private var initialPage: Int = 1
    /**
     * Partner entries in the form "code | name", filled by loadOperators. The apply button keeps
     * only the part before " | " of the chosen entry.
     */
    private val operatorNames: ArrayList<String> = ArrayList()
    /**
     * Holds mixed row types (reseller, transaction or deposit rows), so the element type is Any.
     * It is shared with the adapter.
     */
    private val items: ArrayList<Any> = ArrayList()
    private var tokenValue: String = "PILIH"
    /**
     * Partner code sent in every list request. It starts as "semua" for the "List" kind and as
     * "--PILIH--" for the others, and later takes the first " | " segment of the partner button
     * text.
     */
    private var filterValue: String = "semua"
    /**
     * Built again each time the filter dialog opens, over operatorNames as it is at that moment.
     */
    private var partnerDialog: OperatorDialog? = null

    /**
     * This override and the next two only forward to the ItemListener defaults.
     */
    override fun onPriceSelected(item: PriceListItem) {
        super.onPriceSelected(item)
    }

    override fun onPaymentSelected(item: DownlineTransactionHistory) {
        super.onPaymentSelected(item)
    }

    override fun onHistorySelected(item: ResellerDownloadList) {
        super.onHistorySelected(item)
    }

    /**
     * Tapping a transaction row shows its target phone in a long toast.
     */
    override fun onProductSelected(item: TransactionHistory) {
        showToast(activity!!, item.targetPhone)
    }

    override fun onDepositSelected(item: DepositListItem) {
        showToast(activity!!, item.ket)
    }

    /**
     * Builds a fresh fragment whose "name" argument carries viewName. It reads nothing from the
     * instance it is called on.
     */
    fun newInstance(viewName: String): PartnerHistoryFragment {
        val args: Bundle = Bundle()
        args.putString("name", viewName)
        val fragment: PartnerHistoryFragment = PartnerHistoryFragment()
        fragment.setArguments(args)
        return fragment
    }

    /**
     * A null bundle leaves viewType untouched; getString returning null gives the text "null"
     * through toString, which matches no kind and so falls through to loadOtherDeposits.
     */
    private fun readArguments(args: Bundle?) {
        if (args != null) {
            viewType = args.getString("name").toString()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_uif_history_tdm, container, false)
        fabFilter = rootView.findViewById<FloatingActionButton>(R.id.fabFilter)
        fabFilter2 = rootView.findViewById<FloatingActionButton>(R.id.fabFilter2)
        emptyLayout = rootView.findViewById<LinearLayout>(R.id.lyKosong)
        errorText = rootView.findViewById<TextView>(R.id.tvError)
        tvCount = rootView.findViewById<TextView>(R.id.tvJumah)
        val context: Context = inflater.getContext()
        pullLoadMore = rootView.findViewById<PullLoadMoreRecyclerView>(R.id.pullLoadMoreRecyclerView)
        // The inner RecyclerView is taken from the pull-to-refresh wrapper, which owns scrolling
        // and the footer.
        recyclerView = pullLoadMore!!.getRecyclerView()
        recyclerView!!.setVerticalScrollBarEnabled(true)
        // Shows the refresh spinner before any data exists. The first load is started from
        // onResume through refresh.
        pullLoadMore!!.setRefreshing(true)
        pullLoadMore!!.setFooterViewText("loading")
        pullLoadMore!!.setLinearLayout()
        pullLoadMore!!.setOnPullLoadMoreListener(this)
        // Must come before the viewType checks just below and before the adapter is built, because
        // viewType is lateinit.
        readArguments(getArguments())
        if ((viewType == "List")) {
            filterValue = "semua"
        } else {
            filterValue = "--PILIH--"
        }
        // The adapter gets viewType so it can lay out the row type that this kind's loader adds.
        this.adapter = ListAdapter(viewType, items, context, this)
        pullLoadMore!!.setAdapter(this.adapter)
        // Fetches the partner list once, asynchronously, when the view is created, so it is ready
        // before the filter dialog is usually opened.
        loadOperators(activity!!)
        fabFilter2!!.setVisibility(View.VISIBLE)
        // The second button opens the RegDownline screen.
        fabFilter2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent(context, RegDownline::class.java)
                startActivity(intent)
            }
        })
        // A new filter dialog is built on every tap, and its fields are filled from the current
        // filter state.
        fabFilter!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                run {
                    val ctx: Context = activity!!
                    val dialog: MaterialDialog = MaterialDialog.Builder(ctx)
                        .title(("Filter " + viewType))
                        .customView(R.layout.dialog_filter_history_transaksi, true)
                        .positiveText("Terapkan")
                        .negativeText(android.R.string.cancel)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {

                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // With a null edtHp the safe call yields null, and toString turns
                                // that into the text "null".
                                phoneQuery = edtHp?.getText().toString()
                                val dateRange: String? = btnTanggal?.getText()!!.toString()
                                // The date button text is "start To end", as written by the
                                // prefill and by the range picker, so index 0 is the start and
                                // index 1 is the end. For example, "A To B" gives startDate A and
                                // endDate B.
                                val startEnd: Array<String> = dateRange!!.split(" To ").toTypedArray()
                                startDate = startEnd.get(0)
                                endDate = startEnd.get(1)
                                val op: String = btnOperator!!.getText().toString()
                                // A partner entry "CODE | NAME" gives "CODE". The single "Semua"
                                // entry, or the untouched initial text, is kept whole.
                                val opParts: Array<String> = op.split(" | ").toTypedArray()
                                filterValue = opParts.get(0)
                                // Paging is reset and the list is emptied before loadData, so page
                                // 1 under the new filter is not appended to rows from the old
                                // filter.
                                pullLoadMore!!.setRefreshing(true)
                                startIndex = 1
                                pageStart = "1"
                                page = 1
                                refreshAdapter()
                                resetData()
                                loadData()
                                }
                            })
                        .build()
                    // The custom view exists once the dialog is built, so the lookups below find
                    // its children after show.
                    dialog.show()

                    // Initialize dialog views via dialog.customView custom view
                    edtHp = (dialog.customView?.findViewById<EditText>(R.id.edtHPDialog))
                    btnTanggal = (dialog.customView?.findViewById<Button>(R.id.btnTanggalDialog))
                    btnStatus = (dialog.customView?.findViewById<Button>(R.id.btnStatusDialog))
                    btnOperator = (dialog.customView?.findViewById<Button>(R.id.btnOperatorDialog))
                    tvStatus = (dialog.customView?.findViewById<TextView>(R.id.tvStatusDialog))
                    // Label of the date row; it is hidden together with the date button for the
                    // "List" kind.
                    val dropdown: TextView = dialog.customView?.findViewById<TextView>(R.id.tvTanggalDialog)!!
                    val statusLabel: TextView = dialog.customView?.findViewById<TextView>(R.id.tvMintraDialog)!!
                    if (btnTanggal != null) {
                        // Restores the filter values last applied, or the defaults, into the new
                        // dialog's fields.
                        btnTanggal!!.setText(startDate + " To " + endDate)
                    }
                    if (edtHp != null) {
                        edtHp!!.setText(phoneQuery)
                    }
                    if (btnStatus != null) {
                        btnStatus!!.setText(statusFilter)
                    }
                    if (btnOperator != null) {
                        btnOperator!!.setText(filterValue)
                    }
                    if (btnTanggal != null) {
                        btnTanggal!!.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The chosen range is written only to the button text; startDate
                                // and endDate change only when the dialog is applied.
                                val rangePicker: DateRangePicker = DateRangePicker.newInstance(
                                    object : DateRangePicker.DateRangeCallback {

                                            override fun onDateRangeSet(
                                                view: DateRangePicker,
                                                yearStart: Int,
                                                monthStart: Int,
                                                dayStart: Int,
                                                yearEnd: Int,
                                                monthEnd: Int,
                                                dayEnd: Int
                                            ) {
                                                // The picker's month is 0-based. For example
                                                // monthStart 0 with dayStart 5 becomes "01" and
                                                // "05", giving year-01-05 as the start part.
                                                startMonth = monthStart + 1
                                                endMonth = monthEnd + 1
                                                var startMonthStr: String? = startMonth.toString()
                                                var endMonthStr: String? = endMonth.toString()
                                                if ((startMonthStr!!.length == 1)) {
                                                    startMonthStr = ("0$startMonthStr")
                                                }
                                                if ((endMonthStr!!.length == 1)) {
                                                    endMonthStr = ("0$endMonthStr")
                                                }
                                                val range: String = (yearStart.toString() + "-" + startMonthStr
                                                        + "-" + dayStart.toString().padStart(2, '0') + " To "
                                                        + yearEnd + "-" + endMonthStr + "-" + dayEnd.toString().padStart(2, '0'))
                                                if (btnTanggal != null) {
                                                    btnTanggal!!.setText(range)
                                                }
                                            }
                                        })
                                // The picker is shown through the activity's platform fragment
                                // manager, not the support one.
                                rangePicker.show(activity?.getFragmentManager(), "smoothDateRangePicker")
                            }
                        })
                    }
                    statusLabel.setVisibility(View.VISIBLE)
                    btnOperator!!.setVisibility(View.VISIBLE)
                    // Built over the current operatorNames each time the filter dialog opens.
                    partnerDialog = OperatorDialog(
                        activity!!, operatorNames, "Pilih Mitra", R.style.DialogAnimations_SmileWindow, "Tutup"
                    )
                    partnerDialog!!.setOnOperatorSelectedListener(object : OnOperatorSelectedListener {
                        // The chosen entry only goes into the button text; it is split into a code
                        // when the dialog is applied.
                        override fun onSelected(name: String, testObject: Int) {
                            btnOperator!!.setText(name)
                        }
                    })
                    btnOperator!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            partnerDialog!!.show()
                        }
                    })
                    if (btnStatus != null) {
                        btnStatus!!.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // Picking a status sets statusFilter at once, so the choice stays
                                // even if the filter dialog is then cancelled.
                                MaterialDialog.Builder(context)
                                    .title("Pilih Status")
                                    .items((getStatusFilterLabels().toList()))
                                    .itemsCallback(object : MaterialDialog.ListCallback {

                                            override fun onSelection(dialog: MaterialDialog, view: View, which: Int, text: CharSequence) {
                                            statusFilter = text.toString()
                                            if (btnStatus != null) {
                                                btnStatus!!.setText(statusFilter)
                                            }
                                            }
                                        })
                                    .negativeText(android.R.string.cancel)
                                    .show()
                            }
                        })
                    }
                    // Fields are hidden to match what each loader sends. Transactions send phone,
                    // status and dates. The list request sends none of them. The two deposit kinds
                    // send dates but not phone or status.
                    when (viewType) {
                        "Transaksi" -> {}
                        "List" -> {
                            edtHp!!.setVisibility(View.GONE)
                            tvStatus!!.setVisibility(View.GONE)
                            btnStatus!!.setVisibility(View.GONE)
                            btnTanggal!!.setVisibility(View.GONE)
                            dropdown.setVisibility(View.GONE)
                        }
                        else -> {
                            tvStatus!!.setVisibility(View.GONE)
                            btnStatus!!.setVisibility(View.GONE)
                            edtHp!!.setVisibility(View.GONE)
                        }
                    }
                }
            }
        })
        return rootView
    }

    /**
     * All loads, whether first, refresh, filter or next page, go through here to the loader for
     * viewType.
     */
    private fun loadData() {
        loadForViewType(activity!!)
    }

    /**
     * Clears the adapter's own contents and redraws; items itself is cleared in resetData.
     */
    fun refreshAdapter() {
        adapter!!.clear()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Empties both the shared list and the adapter, then rewinds paging, so the next load starts a
     * fresh list.
     */
    private fun resetData() {
        items.clear()
        adapter!!.clear()
        adapter!!.notifyDataSetChanged()
        pageStart = "1"
        page = 1
    }

    /**
     * Runs when the user pulls down. onResume also asks the view to refresh each time the fragment
     * resumes.
     */
    override fun onRefresh() {
        Log.e("wxl", "onRefresh")
        resetData()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        pullLoadMore!!.refresh()
    }

    /**
     * For example, with totalPages "3" and page 3 the increment gives 4, which is greater than 3.
     * The footer then shows the end text and the footer is closed after 2 s instead of a request
     * being sent. page stays above the count, so later calls also stop here.
     */
    override fun onLoadMore() {
        Log.e("wxl", "onLoadMore")
        page += 1
        if ((page > (totalPages.toIntOrNull() ?: 0))) {
            pullLoadMore!!.setFooterViewText("Sudah tak ada Data")
            object : CountDownTimer(2000, 1000) {

                // Only onFinish matters; the ticks do nothing.
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    pullLoadMore!!.setPullLoadMoreCompleted()
                }
            }.start()
        } else {
            loadData()
        }
    }

    /**
     * type 0 loads the empty animation and type 1 the no-connection animation; any other value
     * keeps the animation that is already set. Every exception is swallowed, for example when view
     * is null because the view has been destroyed before a late callback arrives.
     */
    fun showEmptyState(show: Boolean, message: String, type: Int) {
        try {
            if (show) {
                emptyLayout!!.setVisibility(View.VISIBLE)
            } else {
                emptyLayout!!.setVisibility(View.GONE)
            }

            val animationView: LottieAnimationView = view!!.findViewById<LottieAnimationView>(R.id.LottieAnim)
            when (type) {
                0 -> animationView.setAnimation("empty.json")
                1 -> animationView.setAnimation("no_internet_connection.json")
                else -> {}
            }
            animationView.playAnimation()
            animationView.loop(true)
            // The message is set even when the layout is hidden, which is why callers pass a text
            // with show set to false.
            errorText!!.setText(message)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * "Transaksi", "List" and "Deposit" choose their own loaders; every other kind uses the
     * mutation request.
     */
    fun loadForViewType(ctx: Context) {
        when (viewType) {
            "Transaksi" -> {
                loadTransactions(ctx)
            }
            "List" -> {
                loadList(ctx)
            }
            "Deposit" -> {
                loadDeposits(ctx)
            }
            else -> {
                loadOtherDeposits(ctx)
            }
        }
    }

    /**
     * Plain text is path + device tokens + time + "~filterValue~page~10", so pages hold 10 rows.
     * For example, page 2 for partner CODE ends with "~CODE~2~10".
     */
    fun loadList(ctx: Context) {
        val token: String = buildDeviceTokens(ctx)
        val encrypted: String? = encrypt((ApiEndpoints.downlinePath + token
                + getJakartaDateTime() + "~" + filterValue + "~"
                + page + "~" + 10))
        RetrofitProvider().getApiService().getPaymentOptions(encrypted!!)
            .enqueue(object : ApiCallback<ResellerListResponse> {
                override fun onFailure(call: ApiCall<ResellerListResponse>, t: Throwable) {
                    // Failures show the no-connection state but keep the rows already loaded. The
                    // next load-more asks for the failed page again.
                    showEmptyState(true, "Gagal menghubungi Server", 1)
                    pullLoadMore!!.setPullLoadMoreCompleted()
                    page--
                }

                override fun onResponse(
                    call: ApiCall<ResellerListResponse>,
                    response: ApiResponse<ResellerListResponse>?
                ) {
                    // A null response or body leaves dataArray null, which shows the empty state,
                    // and turns totalPages into "null".
                    val body: ResellerListResponse? = response?.body()
                    val dataArray: List<ResellerListResponse.Reseller>? = body?.items

                    totalPages = body?.pageCount.toString()
                    rowCount = body?.dataCount.toString()
                    tvCount!!.setText(("Jumlah Baris : " + rowCount))
                    if ((dataArray != null)) {
                        for (ds in dataArray) {
                            items.add(
                                ResellerDownloadList(
                                    ds.serialNo.toString(),
                                    ds.resellerCode.toString(),
                                    ds.resellerName.toString(),
                                    ds.deposit.toString(),
                                    ds.rebate.toString(),
                                    ds.debt.toString(),
                                    ds.points.toString(),
                                    ds.downlineCount.toString()
                                )
                            )
                        }
                        // Rows are appended after any rows from earlier pages rather than
                        // replacing them.
                        adapter!!.notifyDataSetChanged()
                        // Any data, even an empty list, hides the empty layout.
                        showEmptyState(false, "Gagal menghubungi Server", 0)
                    } else {
                        showEmptyState(true, "Data Kosong Boss", 0)
                    }
                    // Closes the refresh spinner or footer in both branches, so the next pull or
                    // load-more can fire.
                    pullLoadMore!!.setPullLoadMoreCompleted()
                }
            })
    }

    /**
     * Sends the most fields of any loader: partner, operator, status code, date range, phone, page
     * and page size 10, in that order after the path, tokens and time.
     */
    fun loadTransactions(ctx: Context) {
        val token: String = buildDeviceTokens(ctx)
        var status: String = "semua"

        val tmp: String = statusFilter
        if ((tmp == "Sukses")) {
            status = "1"
        } else if ((tmp == "Gagal")) {
            status = "0"
        } else if ((tmp == "Tunggu")) {
            status = "2"
        } else {
            status = "semua"
        }
        var plainText: String? = ApiEndpoints.downlineTrxPath
        plainText = plainText + token +
                getJakartaDateTime() + "~" + filterValue + "~" +
                operatorFilter + "~" + status + "~" +
                startDate + "~" + endDate + "~" + phoneQuery + "~" +
                page + "~" + 10
        val encrypted: String? = encrypt(plainText!!)
        // The response is mapped into DownlineTransactionHistory rows, which the adapter shows for
        // this kind.
        RetrofitProvider().getApiService().getDepositList(encrypted!!)
            .enqueue(object : ApiCallback<DepositListResponse> {
                override fun onFailure(call: ApiCall<DepositListResponse>, t: Throwable) {
                    showEmptyState(true, "Gagal menghubungi Server", 1)
                    pullLoadMore!!.setPullLoadMoreCompleted()
                    // Lowered so that the next load-more asks for the page that failed.
                    page--
                }

                override fun onResponse(
                    call: ApiCall<DepositListResponse>,
                    response: ApiResponse<DepositListResponse>?
                ) {
                    val body: DepositListResponse? = response?.body()
                    val dataArray: List<DepositListResponse.Item>? = body?.items

                    totalPages = body?.pageCount.toString()
                    rowCount = body?.dataCount.toString()
                    tvCount!!.setText(("Jumlah Baris : " + rowCount))
                    if ((dataArray != null)) {
                        for (ds in dataArray) {
                            items.add(
                                DownlineTransactionHistory(
                                    ds.sequenceNumber.toString(),
                                    ds.resellerCode.toString(),
                                    ds.status.toString(),
                                    ds.transactionDateTime.toString(),
                                    ds.resellerName.toString(),
                                    ds.note.toString(),
                                    ds.productCode.toString(),
                                    ds.targetPhone.toString(),
                                    ds.price.toString(),
                                    ds.openingBalance.toString(),
                                    ds.closingBalance.toString(),
                                    ds.serialNumber.toString()
                                )
                            )
                        }
                        adapter!!.notifyDataSetChanged()
                        showEmptyState(false, "Gagal menghubungi Server", 0)
                    } else {
                        showEmptyState(true, "Data Kosong Boss", 0)
                    }
                    pullLoadMore!!.setPullLoadMoreCompleted()
                }
            })
    }

    /**
     * Keeps the second "~"-separated field of the device token in tokenValue, so the token must
     * contain at least one "~" or the indexing throws.
     */
    fun loadDeposits(ctx: Context) {
        var deviceToken: String = buildDeviceTokens(ctx)
        tokenValue = deviceToken.split("~").toTypedArray()[1]
        var status: String = "semua"

        // The status is mapped here but not sent with this request.
        val tmp: String = statusFilter
        if ((tmp == "Sukses")) {
            status = "1"
        } else if ((tmp == "Gagal")) {
            status = "0"
        } else if ((tmp == "Tunggu")) {
            status = "2"
        } else {
            status = "semua"
        }
        // Sends partner, date range, page and page size 10; the phone and status fields are left
        // out.
        deviceToken = (ApiEndpoints.downlineDepositPath + deviceToken
                + getJakartaDateTime() + "~" + filterValue + "~" + startDate
                + "~" + endDate + "~" + page + "~" + 10)
        val encrypted: String? = encrypt(deviceToken)
        RetrofitProvider().getApiService().getTransactionList(encrypted!!)
            .enqueue(object : ApiCallback<TransactionHistoryResponse> {
                override fun onFailure(call: ApiCall<TransactionHistoryResponse>, t: Throwable) {
                    showEmptyState(true, "Gagal menghubungi Server", 1)
                    pullLoadMore!!.setPullLoadMoreCompleted()
                    // Rolls the page back after a failure so the next load-more asks for the same
                    // page.
                    page--
                }

                override fun onResponse(
                    call: ApiCall<TransactionHistoryResponse>,
                    response: ApiResponse<TransactionHistoryResponse>?
                ) {
                    val body: TransactionHistoryResponse? = response?.body()
                    val dataArray: List<TransactionHistoryResponse.TransactionItem>? = body?.items

                    totalPages = body?.pageCount.toString()
                    rowCount = body?.dataCount.toString()
                    tvCount!!.setText(("Jumlah Baris : " + rowCount))
                    if ((dataArray != null)) {
                        for (th in dataArray) {
                            // Each transaction item is mapped into a DepositListItem row, the type
                            // this kind's adapter shows.
                            items.add(
                                DepositListItem(
                                    th.sequenceNumber.toString(),
                                    th.resellerCode.toString(),
                                    th.resellerName.toString(),
                                    th.transactionDateTime.toString(),
                                    th.purchasePrice.toString(),
                                    th.openingBalance.toString(),
                                    th.closingBalance.toString(),
                                    th.note.toString()
                                )
                            )
                        }
                        adapter!!.notifyDataSetChanged()
                        showEmptyState(false, "Gagal menghubungi Server", 0)
                    } else {
                        showEmptyState(true, "Data Kosong Boss", 0)
                    }
                    pullLoadMore!!.setPullLoadMoreCompleted()
                }
            })
    }

    /**
     * Same as loadDeposits except for the mutation path, and it is reached for every kind that is
     * not named in loadForViewType.
     */
    fun loadOtherDeposits(ctx: Context) {
        var token: String = buildDeviceTokens(ctx)
        tokenValue = token.split("~").toTypedArray()[1]
        var status: String = "semua"

        // The status is mapped here but not sent with this request.
        val tmp: String = statusFilter
        if ((tmp == "Sukses")) {
            status = "1"
        } else if ((tmp == "Gagal")) {
            status = "0"
        } else if ((tmp == "Tunggu")) {
            status = "2"
        } else {
            status = "semua"
        }
        token = ApiEndpoints.downlineMutationPath + token +
                getJakartaDateTime() + "~" + filterValue + "~" +
                startDate + "~" + endDate + "~" + page + "~" + 10
        val encrypted: String? = encrypt(token)
        RetrofitProvider().getApiService().getTransactionList(encrypted!!)
            .enqueue(object : ApiCallback<TransactionHistoryResponse> {
                override fun onFailure(call: ApiCall<TransactionHistoryResponse>, t: Throwable) {
                    showEmptyState(true, "Gagal menghubungi Server", 1)
                    pullLoadMore!!.setPullLoadMoreCompleted()
                    // Rolls the page back after a failure so the next load-more asks for the same
                    // page.
                    page--
                }

                override fun onResponse(
                    call: ApiCall<TransactionHistoryResponse>,
                    response: ApiResponse<TransactionHistoryResponse>?
                ) {
                    val body: TransactionHistoryResponse? = response?.body()
                    val dataArray: List<TransactionHistoryResponse.TransactionItem>? = body?.items

                    totalPages = body?.pageCount.toString()
                    rowCount = body?.dataCount.toString()
                    tvCount!!.setText(("Jumlah Baris : " + rowCount))
                    if ((dataArray != null)) {
                        for (th in dataArray) {
                            items.add(
                                DepositListItem(
                                    th.sequenceNumber.toString(),
                                    th.resellerCode.toString(),
                                    th.resellerName.toString(),
                                    th.transactionDateTime.toString(),
                                    th.purchasePrice.toString(),
                                    th.openingBalance.toString(),
                                    th.closingBalance.toString(),
                                    th.note.toString()
                                )
                            )
                        }
                        adapter!!.notifyDataSetChanged()
                        showEmptyState(false, "Gagal menghubungi Server", 0)
                    } else {
                        showEmptyState(true, "Data Kosong Boss", 0)
                    }
                    pullLoadMore!!.setPullLoadMoreCompleted()
                }
            })
    }

    /**
     * Shows the message in a long toast using the given context.
     */
    fun showToast(ctx: Context, message: String) {
        val text: String? = message
        val toast: Toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
        toast.show()
    }

    /**
     * Asks once for page 1 with filter "semua" and size 5000, to get every partner for the picker
     * in one response.
     */
    private fun loadOperators(ctx: Context) {
        val token: String = buildDeviceTokens(ctx)
        val encrypted: String? = encrypt((ApiEndpoints.downlinePath + token
                + getJakartaDateTime() + "~semua~1~5000"))
        RetrofitProvider().getApiService().getPaymentOptions(encrypted!!)
            .enqueue(object : ApiCallback<ResellerListResponse> {
                override fun onFailure(call: ApiCall<ResellerListResponse>, t: Throwable) {
                    // A failure only shows a toast, and operatorNames keeps whatever it already
                    // held.
                    Toast.makeText(
                        getContext(),
                        "Internet tak tersedia \n Gagal mengambil data",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onResponse(
                    call: ApiCall<ResellerListResponse>,
                    response: ApiResponse<ResellerListResponse>?
                ) {
                    val body: ResellerListResponse? = response?.body()
                    val data: List<ResellerListResponse.Reseller>? = body?.items
                    if ((data != null)) {
                        // Cleared before filling, so a repeated success does not duplicate
                        // entries. A null item list leaves the old entries in place.
                        operatorNames.clear()
                        if ((viewType == "List")) {
                            // Only the "List" kind gets a leading "Semua" entry, which applies as
                            // the partner filter "Semua".
                            operatorNames.add("Semua")
                        }
                        for (`object` in data) {
                            operatorNames.add(`object`.resellerCode + " | " + `object`.resellerName)
                        }
                    }
                }
            })
    }

    /**
     * Only calls the superclass; the view fields still hold their references afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
