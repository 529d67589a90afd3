/*
 * Runs a top-up screen. The user enters a deposit amount, which must be at least 50000. A PIN
 * dialog checks the PIN against the fourth "~" field of buildDeviceTokens. On a match, a stored
 * template gets [nominal] and [pin] filled in and is sent through MessageBroadcaster; if sending
 * fails, the user can retry or fall back to a prefilled SMS. The same activity shows a paged list
 * of deposit tickets: onRefresh and onLoadMore move the shared page counter, and loadTopupList
 * appends each returned page to the items list that the adapter reads. While resumed, broadcasts
 * from RoosterConnectionService are shown as alerts.
 */
package com.zendelin.apkservpul.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R as ViewIds
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiResponse
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.DialogHelper
import unnamed.HistoryAdapter
import unnamed.MessageBroadcaster
import unnamed.OperatorInfo
import unnamed.OperatorModel
import unnamed.RetrofitProvider
import unnamed.TicketItem
import unnamed.TicketListResponse
import unnamed.attachTerbilangWatcher
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime
import unnamed.getJakartaDateTimeText

class uiTopup : AppCompatActivity(), PullLoadMoreRecyclerView.PullLoadMoreListener {

    private var code = ""
    /**
     * sendMessage on this object returns 1 when the message was accepted; submitWithPin treats
     * every other value as a connection failure.
     */
    private var transaksi = MessageBroadcaster()
    private var hargaText = ""
    // =========================
    // === STATE ===
    // =========================

    private var template = ""
    private var minId: Int? = 0
    private var maxId: Int? = 0
    private var countOld: Int? = 0
    /**
     * One-based page number sent in the request key. onLoadMore raises it before loading, a failed
     * call lowers it again, and resetList sets it back to 1.
     */
    private var page = 1
    private var startPage = "1"
    /**
     * Holds pageCount from the last response as text. A missing body stores "null", which
     * toIntOrNull in onLoadMore reads as 0, so no further pages are requested.
     */
    private var totalPages = "0"
    /**
     * dataCount from the last response as text, shown in mTvJumlah.
     */
    private var jumlahBaris = "0"

    /**
     * This list is handed to HistoryAdapter, so adding rows here and notifying the adapter is how
     * new pages appear; refresh empties it.
     */
    private val items = ArrayList<TicketItem>()

    // =========================
    // === VIEWS ===
    // =========================

    private lateinit var mEdtNomor: EditText
    private lateinit var mBtnKirim: Button
    private lateinit var mTvTerbilang: TextView
    private lateinit var mTvHapus: TextView
    private lateinit var mTvJumlah: TextView

    private lateinit var mLyKosong: LinearLayout
    private lateinit var mTvError: TextView

    private var recyclerView: RecyclerView? = null
    /**
     * Owns the inner RecyclerView and raises the onRefresh and onLoadMore callbacks implemented
     * here.
     */
    private var pullLoadMoreView: PullLoadMoreRecyclerView? = null
    private lateinit var adapter: HistoryAdapter

    // Dialog Views
    private lateinit var mEdtPinD: EditText
    private lateinit var mEdtIndexD: EditText
    private lateinit var mBtnKirimD: Button
    private lateinit var mBtnBatalD: Button

    /**
     * A new receiver is built in each onResume and unregistered in onPause, so one is registered
     * only while the screen is in front.
     */
    private var receiver: BroadcastReceiver? = null
    // =========================
    // === LIFECYCLE ===
    // =========================

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_topup)

        // initViews must come before initWatcher and initButton because both use the lateinit
        // views; the adapter is attached here before onResume triggers the first refresh.
        initToolbar()
        initViews()
        initWatcher()
        initButton()
        initRecyclerView()

    }

    // =========================
    // === SETUP ===
    // =========================

    private fun initToolbar() {
        // The `!!` throws if the theme provides no action bar.
        supportActionBar!!.apply {
            title = getString(R.string.override_name)
            subtitle = "Topup"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    // =========================
    // === VIEW INITIALIZE ===
    // =========================

    private fun initViews() {

        mEdtNomor = findViewById(ViewIds.id.edtNomor)
        mBtnKirim = findViewById(ViewIds.id.btnKirim)
        mTvTerbilang = findViewById(ViewIds.id.tvTerbilang)
        mTvHapus = findViewById(ViewIds.id.tvHapus)
        mTvJumlah = findViewById(ViewIds.id.tvJumah)

        mLyKosong = findViewById(ViewIds.id.lyKosong)
        mTvError = findViewById(ViewIds.id.tvError)
    }

    // =========================
    // === HAPUS TEXT WATCHER ===
    // =========================

    private fun initWatcher() {

        attachTerbilangWatcher(mEdtNomor, mTvTerbilang)
        // Shows the clear link tvHapus only while the amount field has text.
        mEdtNomor.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if (s.toString() == "") {
                    mTvHapus.visibility = View.GONE
                } else {
                    mTvHapus.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {}

        })

        mTvHapus.setOnClickListener {

            // Clearing the text also fires the watcher above, which hides the link; the next line
            // hides it directly as well.
            mEdtNomor.setText("")
            mTvHapus.visibility = View.GONE

        }
    }

    // =========================
    // === KIRIM ===
    // =========================

    private fun initButton() {

        mBtnKirim.setOnClickListener {
            // Strips "," and "." separators before checking, so "50.000" is read as 50000. The
            // empty check comes first so toInt is never given an empty string.
            if (mEdtNomor.text.toString().replace(",", "").replace(".", "") =="" ){
                Toast.makeText(this@uiTopup, "Mohon isi Nominal", Toast.LENGTH_SHORT).show()
            } else if(mEdtNomor.text.toString().replace(",", "").replace(".", "").toInt()<50000){
                Toast.makeText(this@uiTopup, "Minimal Deposit Rp.50.000", Toast.LENGTH_SHORT).show()
            }else {
                // Because the dialog is not cancelable, only the Batal and Kirim buttons close it.
                val dialog = MaterialDialog.Builder(this@uiTopup)
                        .customView(R.layout.dialog_pin, true)
                        .cancelable(false)
                        .backgroundColorRes(R.color.transparant)
                        .build()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Toggle software keyboard
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                dialog.show()

                // The dialog's PIN field is kept in a field because submitWithPin reads it again
                // when building the message.
                mBtnKirimD = dialog.customView!!.findViewById(R.id.btnKirimD)
                mBtnBatalD = dialog.customView!!.findViewById(R.id.btnBatalD)
                mEdtPinD = dialog.customView!!.findViewById(R.id.edtPinD)
                mEdtIndexD = dialog.customView!!.findViewById(R.id.edtIndexD)
                val tvIndexD = dialog.customView!!.findViewById<TextView>(R.id.tvIndexD)

                // Only the PIN is asked for; the index input and its label are hidden.
                mEdtIndexD.visibility = View.GONE
                tvIndexD.visibility = View.GONE

                mBtnBatalD.setOnClickListener{
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)

                    dialog.dismiss()
                }

                // Hides the keyboard and closes the dialog before submitting, so any result dialog
                // appears over the activity itself.
                mBtnKirimD.setOnClickListener{
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)
                    dialog.dismiss()
                    submitWithPin(this@uiTopup, mEdtPinD.text.toString())
                }

            }
        }

    }

    // =========================
    // === RECYCLERVIEW ===
    // =========================

    private fun initRecyclerView() {

        pullLoadMoreView = findViewById(ViewIds.id.pullLoadMoreRecyclerView)

        recyclerView = pullLoadMoreView!!.recyclerView
        recyclerView!!.isVerticalScrollBarEnabled = true

        // Shows the refreshing indicator until a load calls setPullLoadMoreCompleted.
        pullLoadMoreView!!.setRefreshing(true)
        pullLoadMoreView!!.setFooterViewText("loading")
        pullLoadMoreView!!.setLinearLayout()

        // Registers this activity as the listener, so pull and scroll gestures reach onRefresh and
        // onLoadMore.
        pullLoadMoreView!!.setOnPullLoadMoreListener(this)

        adapter = HistoryAdapter(items)
        pullLoadMoreView!!.setAdapter(adapter)
    }

    // =========================
    // === OPTIONS MENU ===
    // =========================

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // Either home id closes the screen.
            android.R.id.home,
            R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
    // =========================
    // === DIALOG PIN ===/
    // =========================

    fun submitWithPin(ctx: Context, PinNya:String){
        // The device token string is split on "~". Index 3 is compared with the entered PIN, and
        // index 2 is used later as a phone number for the SMS route.
        val helper: String = buildDeviceTokens(ctx);
        val parts: List<String> = helper.split("~");
        var configs: List<OperatorInfo>
        val dbHelper = ArsSatuDbHelper(ctx)

        // On a wrong PIN a non-cancelable alert is shown and nothing is sent.
        if (parts[3] != PinNya){
            DialogHelper.alert(this, "Pin yang kamu masukan salah", null) {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) { }
            }.show().setCancelable(false)
        }else {
            // Reads config row "2". The loop keeps the operator value of the last row as the
            // template; an empty result leaves template as it was, which starts as "".
            configs = dbHelper.getConfigById("2")
            for (config in configs) {
                if (config.operator == ""){
                    template = ""
                }else{
                    template = config.operator.toString()
                }
            }

            // Fills [nominal] with the amount without separators; for example "100.000" becomes
            // "100000".
            var pesan = template.replace("[nominal]",mEdtNomor.text.toString().replace(",","").replace(".",""))
            // Takes the PIN from the dialog field, which holds the same value as PinNya on the
            // first attempt and on retries.
            pesan = pesan.replace("[pin]", mEdtPinD.text.toString())
            // Tarik Topup
            val isSend = transaksi.sendMessage(ctx, pesan)
            // A return value of 1 counts as accepted; any other value opens the failure dialog
            // with three choices.
            if(isSend == 1){
//                informasi
                var alert = android.support.v7.app.AlertDialog.Builder(this)
                alert.setTitle("SUKSES")
                alert.setMessage("Transaksi Anda Kami Terima")
                // Pressing Ok closes the top-up screen.
                alert.setPositiveButton("Ok") { dialog: DialogInterface, id: Int ->  finish()}

                alert.create().show()
            } else {
                android.support.v7.app.AlertDialog.Builder(this).apply {
                    setCancelable(false)
                    setTitle("Koneksi Gagal")
                    setMessage("Sambungan ke server terputus, transaksi via online tak dapat diproses.\nSilahkan klik Coba lagi jika ingin mencoba atau klik Trx Via SMS jika Internet anda bermasalah")
                    // Batal closes the dialog and does nothing else, using the shared no-op
                    // listener.
                    setNeutralButton("Batal", NoOpClickListener);
                    // Retry runs the whole flow again with the same PIN, so the PIN check and
                    // message building are repeated.
                    setPositiveButton("Coba Lagi") { _, _ ->
                        submitWithPin(this@uiTopup,PinNya);
                    }
                    setNegativeButton("Trx Via SMS") { _, _ ->
                        val smsDbHelper = ArsSatuDbHelper(ctx)
                        var operator = ""
                        var blastNum = ""
                        // Normalises the number to its local four-character prefix: a leading
                        // "+62" or "62" becomes "0", so "+6281..." and "6281..." give "0812".
                        val strHlr = parts[2].replace(" ", "").replace("-", "").replaceFirst(Regex("^\\+?62"), "0").take(4)
                        // If several rows match the prefix, the last one wins; if none match,
                        // operator stays "".
                        val operators: List<OperatorInfo> = smsDbHelper.getOperatorByHlr(strHlr)
                        for (operatorRow in operators) {
                            if (operatorRow.operator == ""){
                                operator = ""
                            }else{
                                operator = operatorRow.operator.toString()
                            }
                        }
                        // The operator field of the last center row becomes the SMS destination
                        // number.
                        val centers: List<OperatorModel> = smsDbHelper.getCenterByOpr(operator)
                        for (center in centers) {
                            if (center.operator == ""){
                                blastNum = ""
                            }else{
                                blastNum = center.operator.toString()
                            }
                        }
                        // Opens a messaging app with the destination and the same message
                        // prefilled; the user sends it there, and this screen closes.
                        val uri = Uri.fromParts("sms", blastNum, null);
                        val intent = Intent(Intent.ACTION_VIEW, uri);
                        intent.putExtra("sms_body", pesan);
                        startActivity(intent);
                        finish()
                    }
                }.create().show()
            }
        }
    }
    // =========================
    // === RECEIVER ===/
    // =========================
    public override fun onPause() {
        super.onPause()
        // Unregisters the receiver that the matching onResume registered.
        unregisterReceiver(receiver)
    }

    public override fun onResume() {
        super.onResume()
        // Reloads the list on every return to the screen.
        pullLoadMoreView!!.refresh()

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                    // Only broadcasts with the connection service's action are turned into an Info
                    // alert showing the body extra.
                    if (intent.action == RoosterConnectionService.action()) {
                        val body = intent.getStringExtra(RoosterConnectionService.bodyExtra())
                        DialogHelper.alert(this@uiTopup, body, null) {
                            setTitle("Info")
                            setPositiveButton(android.R.string.yes) { }
                        }.show()
                    }
            }
        }
        val filter = IntentFilter(RoosterConnectionService.action())
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // send it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }

    }

    // =========================
    // === LOAD TOPUP LIST ===
    // =========================

    fun loadTopupList(ctx: Context){
        // Builds the request key as path, device tokens, date and time fields separated by "~",
        // then the page number and a page size of 10. For example, page 2 ends in "~2~10". The key
        // is encrypted before being sent.
        val tokens = buildDeviceTokens(ctx);
        val requestKey: String = ApiEndpoints.depositTicketPath + tokens +
                (getJakartaDateTime()) + "~" + (getJakartaDateTimeText()) + "~" +
                (getJakartaDateTimeText()) + "~" + (page)+ "~" + (10);

        val api = RetrofitProvider().getApiService()

        val call = api.getSaldo(
            encrypt(requestKey)
        )
        call.enqueue(object : ApiCallback<TicketListResponse> {

            override fun onResponse(
                call: ApiCall<TicketListResponse>,
                response: ApiResponse<TicketListResponse>?
            ) {
                // A null response or body leaves entities null, which leads to the empty-state
                // branch.
                val body = response?.body()
                val entities = body?.items

                // With no body these become the text "null", so onLoadMore stops asking for more
                // pages.
                totalPages = body?.pageCount.toString()
                jumlahBaris = body?.dataCount.toString()
                mTvJumlah.text = "Jumlah Baris : $jumlahBaris"

                // Rows are appended to the rows already in the list; only a refresh clears them
                // first.
                if (entities != null) {
                    for (entity in entities) {
                        items.add(
                            TicketItem(
                                entity.serialNo.toString(),
                                entity.orderDate.toString(),
                                entity.confirmDate.toString(),
                                entity.msisdn.toString(),
                                entity.ticket.toString(),
                                entity.status.toString()
                            )
                        )
                    }

                    adapter.notifyDataSetChanged()
                    // A non-null list hides the empty-state view, even when it contains no rows.
                    setEmptyState(false, "Data Kosong Boss", 0)


                } else {
                    // 🔥 Kalau null → tampilkan empty state
                    setEmptyState(true, "Data Kosong Boss", 0)
                }

                // Both branches end the refresh or load-more indicator.
                pullLoadMoreView!!.setPullLoadMoreCompleted()
            }

            override fun onFailure(call: ApiCall<TicketListResponse>, t: Throwable) {
                // A failure shows the no-connection animation and message.
                setEmptyState(true, "Gagal menghubungi Server", 1)
                pullLoadMoreView!!.setPullLoadMoreCompleted()
                // The next load-more asks for the failed page again.
                page--
            }
        })
    }

    // =========================
    // === LOAD DATA FINAL ===
    // =========================

    private fun loadData() {
        // This is the single entry point through which both refresh and load-more start a request.
        loadTopupList(this)
    }

    // =========================
    // === RESET ===
    // =========================

    private fun resetList() {
        // Clears the rows and sets paging back to page 1 so the next load starts from the
        // beginning.
        items.clear()
        adapter.clear()
        adapter.notifyDataSetChanged()

        startPage = "1"
        page = 1
    }

    // =========================
    // === PULL LISTENERS ===
    // =========================

    override fun onRefresh() {
        Log.e("wxl", "onRefresh")
        resetList()
        loadData()
    }

    override fun onLoadMore() {
        Log.e("wxl", "onLoadMore")
        // The page number is raised before the check. For example, with totalPages "3" and page 3,
        // page becomes 4, which is greater than 3, so the end-of-data footer is shown instead of
        // loading.
        page++
        if (page > (totalPages.toIntOrNull() ?: 0)) {

            pullLoadMoreView!!.setFooterViewText("Sudah tak ada Data")

            // Keeps the "Sudah tak ada Data" footer on screen for 2000 ms, then ends the load.
            object : CountDownTimer(2000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    pullLoadMoreView!!.setPullLoadMoreCompleted()
                }
            }.start()

        } else {
            // Requests the page number that was just raised.
            loadData()
        }
    }

    // =========================
    // === EMPTY STATE ===
    // =========================

    fun setEmptyState(show: Boolean, Pesan: String, mode: Int) {
        // Any exception thrown while updating the views is caught and ignored, leaving the screen
        // as it was.
        try {
            if (show) {
                mLyKosong.visibility = View.VISIBLE
            } else {
                mLyKosong.visibility = View.GONE
            }
            val anim = findViewById<LottieAnimationView>(ViewIds.id.LottieAnim)

            // Mode 0 selects the empty-list animation and mode 1 the no-internet animation; any
            // other mode keeps whatever animation was set before.
            when (mode) {
                0 -> {
                    anim.setAnimation("empty.json")
                }

                1 -> {
                    anim.setAnimation("no_internet_connection.json")
                }
            }
            anim.playAnimation()
            anim.loop(true)
            mTvError.text = Pesan
        } catch (e: Exception) {
        }
    }

    /**
     * A single shared listener that only lets the dialog close, used by the Batal button.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

}
