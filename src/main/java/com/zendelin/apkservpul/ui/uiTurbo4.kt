/*
 * Runs a bill-check and payment screen: a destination number, typed or picked from contacts, and a
 * PIN fill placeholder templates from the launching intent, which MessageBroadcaster sends. A
 * check records the filled template's first dot-separated field as transactionCode and starts a
 * 30-second countdown; a success broadcast from RoosterConnectionService then calls
 * requestBillInquiry, which shows the returned HTML and amount. The check button's label then
 * marks the pay stage, whose confirmation sends the pay template with that amount. When the
 * operator code is longer than five characters, a direct-pay button sends the filled operator-code
 * template without a check. The receiver is registered only while resumed.
 */
package com.zendelin.apkservpul.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.ContactsContract
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.uctronik2.R

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.BaseResponse
import unnamed.DialogHelper
import unnamed.MessageBroadcaster
import unnamed.RetrofitProvider
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime

/**
 * The check button's label doubles as the screen's stage: "Cek Dulu" or "Cek Tagihan" means check,
 * any other label means pay, and requestBillInquiry is the only place here that sets "Bayar
 * Tagihan".
 */
class uiTurbo4 : AppCompatActivity() {
    /**
     * Each getter calls findViewById on every access; onCreate copies them once into the lateinit
     * fields below, after setContentView has inflated the layout.
     */
    private val tvHapus get() = findViewById<TextView>(R.id.tvHapus)
    private val tvKontak get() = findViewById<TextView>(R.id.tvKontak)
    private val tvKarakter get() = findViewById<TextView>(R.id.tvKarakter)
    private val edtNomor get() = findViewById<EditText>(R.id.edtNomor)
    private val edtNomor2 get() = findViewById<EditText>(R.id.edtNomor2)
    private val lyNoPelanggan get() = findViewById<LinearLayout>(R.id.lyNoPelanggan)
    private val btnCek get() = findViewById<Button>(R.id.btnCek)
    private val btnByrLangsung get() = findViewById<Button>(R.id.btnByrLangsung)
    private val lottieAnim get() = findViewById<LottieAnimationView>(R.id.lottieAnim)
    private val wvCek get() = findViewById<WebView>(R.id.wvCek)
    private val tvTimer get() = findViewById<TextView>(R.id.tvTimer)

    private lateinit var mTvTimer: TextView
    private lateinit var mWebView: WebView
    private lateinit var mTvKontak: TextView
    private lateinit var mTvHapus: TextView
    /**
     * Rebound to the views of whichever PIN dialog was shown last, so the pay confirmation and
     * both template builders read the PIN and index typed there.
     */
    private lateinit var mEdtPinD: EditText
    private lateinit var mEdtIndexD: EditText
    private lateinit var mEdtNomor: EditText
    private lateinit var secondPhoneInput: EditText
    private lateinit var mBtnByrLangsung: Button
    private lateinit var mBtnCek: Button
    private lateinit var mBtnKirimD: Button
    private lateinit var mBtnBatalD: Button
    /**
     * A new receiver object is created and registered in each onResume and unregistered in
     * onPause.
     */
    private var resultReceiver: BroadcastReceiver? = null
    /**
     * At most one timer is kept: it is cancelled before a new one starts and whenever a check ends
     * in a response, a failed request or a failure broadcast.
     */
    private var countDownTimer: CountDownTimer? = null
    private lateinit var mTvKarakter: TextView
    private lateinit var mLtiRead: LottieAnimationView
    private lateinit var mLyNoPelanggan: LinearLayout

    /**
     * Copied from the launching intent's extras in onCreate; checkCode decides whether the
     * customer-number row shows, and operatorCode decides the direct-pay button and is its
     * template.
     */
    private var itemId = 0
    private var itemName: String? = ""
    private var itemStatus = 0
    private var itemType = 0
    private var checkCode: String? = ""
    private var payCode: String? = ""
    private var iconUrl: String? = ""
    private var pageUrl: String? = ""
    private var sortOrder = 0
    private var operatorCode: String? = ""
    private var operatorName: String? = ""
    private var groupId = 0
    private var groupName: String? = ""
    private var groupStatus = 0
    private var groupOrder = 0

    private var paymentSender = MessageBroadcaster()

    private var pendingCekCode = ""
    private var productCode = ""
    /**
     * Read from the same extras keys as checkCode and payCode; checkTemplate feeds
     * verifyPinAndInquire and payTemplate feeds the pay confirmation.
     */
    private var checkTemplate: String? = ""
    private var payTemplate: String? = ""
    private var retryCount = 0
    /**
     * Read fresh from the second input each time a template is built, so it holds whatever is
     * typed at send time.
     */
    private val customerNumber get() = secondPhoneInput.text.toString()
    private var lastResult = ""
    private var attemptCount = 0
    private var maxAttempts = 0
    /**
     * Empty until verifyPinAndInquire sends a check, and while empty the receiver ignores every
     * broadcast; afterwards it is passed to requestBillInquiry as the product code.
     */
    private var transactionCode = ""
    /**
     * Set from the inquiry response amount as text, so a null amount becomes "null"; it replaces
     * [nominal] in the pay message.
     */
    private var nominal = ""

    /**
     * Seconds shown in the timer label; decremented on each tick and set back to 30 whenever a
     * wait ends.
     */
    private var countdown = 30
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_turbo4)

        val actionBar = supportActionBar

        // A missing key leaves 0 for ints and null for strings; the !! on operatorCode and
        // checkCode below then throws, so the launching intent must supply "opr" and "kode_cek".
        intent.extras?.let { extras ->
            itemId = extras.getInt("id")
            itemName = extras.getString("nama")
            itemStatus = extras.getInt("status")
            itemType = extras.getInt("type")
            checkCode = extras.getString("kode_cek")
            payCode = extras.getString("kode_bayar")
            iconUrl = extras.getString("icon")
            pageUrl = extras.getString("url")
            sortOrder = extras.getInt("urut")
            operatorCode = extras.getString("opr")
            operatorName = extras.getString("oprs")
            groupId = extras.getInt("id_kelompok")
            groupName = extras.getString("nm_kelompok")
            groupStatus = extras.getInt("status_kelompok")
            groupOrder = extras.getInt("urut_kelompok")
            checkTemplate = extras.getString("kode_cek")
            payTemplate = extras.getString("kode_bayar")
        }

        mTvHapus = tvHapus
        mTvKontak = tvKontak
        mTvKarakter = tvKarakter
        mEdtNomor = edtNomor
        secondPhoneInput = edtNomor2
        mLyNoPelanggan = lyNoPelanggan
        mBtnCek = btnCek
        mBtnByrLangsung = btnByrLangsung
        mLtiRead = lottieAnim
        mWebView = wvCek
        mTvTimer = tvTimer

        // A six-character operator code shows the direct-pay button and relabels the check button
        // "Cek Dulu"; a code of five or fewer leaves the direct-pay button as the layout sets it
        // and widens the check button to full width.
        if (operatorCode!!.length > 5) {
            mBtnByrLangsung.visibility = View.VISIBLE
            mBtnCek.text = "Cek Dulu"
        } else {
            mBtnCek.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Updates the character count and, since the label is the stage, drops a shown bill back
        // to the check stage when the number changes.
        mEdtNomor.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mTvKarakter.text = "${s.length} Karakter"

                // Clearing the number also turns a "Cek Dulu" label into "Cek Tagihan"; the click
                // handler treats both as check.
                if (s.toString() == "") {
                    mTvHapus.visibility = View.GONE
                    mBtnCek.text = "Cek Tagihan"
                    mWebView.visibility = View.GONE
                } else {
                    mTvHapus.visibility = View.VISIBLE
                    // A checked bill belongs to the checked number; another number is checked again.
                    if (mBtnCek.text.toString() == "Bayar Tagihan") {
                        mBtnCek.text = "Cek Tagihan"
                        mWebView.visibility = View.GONE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // The customer-number row appears only when the check template has an [nopelanggan] slot.
        if (checkCode!!.contains("[nopelanggan]")) {
            mLyNoPelanggan.visibility = View.VISIBLE
        }

        mTvHapus.setOnClickListener {
            mEdtNomor.setText("")
            mTvHapus.visibility = View.GONE
        }

        // The picked phone row comes back in onActivityResult, which reads the returned data
        // without checking the request code.
        mTvKontak.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            startActivityForResult(intent, 10)
        }

        // The title comes from the override_name string and the subtitle from the "nama" extra,
        // which may be null.
        val titles = listOf(getString(R.string.override_name), itemName)
        actionBar!!.title = titles[0]
        actionBar.subtitle = titles[1]
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Refuses an empty number or one shorter than nine characters, e.g. "0812345", before any
        // PIN dialog opens.
        mBtnByrLangsung.setOnClickListener {
            if (mEdtNomor.text.toString() == "") {
                Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (mEdtNomor.text.length < 9) {
                Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)

            // Back presses and outside touches don't close the dialog; only its two buttons do.
            val dialog = MaterialDialog.Builder(this)
                .customView(R.layout.dialog_pin, true)
                .cancelable(false)
                .backgroundColorRes(R.color.transparant)
                .build()

            dialog.show()
            mBtnKirimD = dialog.customView!!.findViewById(R.id.btnKirimD)
            mBtnBatalD = dialog.customView!!.findViewById(R.id.btnBatalD)
            mEdtPinD = dialog.customView!!.findViewById(R.id.edtPinD)
            mEdtIndexD = dialog.customView!!.findViewById(R.id.edtIndexD)
            val indexLabel: TextView = dialog.customView!!.findViewById(R.id.tvIndexD)

            // The index field is offered only when the operator-code template has an [n] slot;
            // when hidden it stays empty, so the builder takes its default branch.
            if (!operatorCode!!.contains("[n]")) {
                mEdtIndexD.visibility = View.GONE
                indexLabel.visibility = View.GONE
            }

            mBtnBatalD.setOnClickListener {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                dialog.dismiss()
            }

            // The dialog closes before the PIN is checked, so after a wrong PIN the user presses
            // the button again to retry.
            mBtnKirimD.setOnClickListener {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                dialog.dismiss()
                verifyPinAndPayDirect(this, mEdtPinD.text.toString())
            }
        }

        mBtnCek.setOnClickListener {
            // Pay stage: no number checks run here because the number was checked when the bill
            // was fetched.
            if (mBtnCek.text.toString() != "Cek Dulu" && mBtnCek.text.toString() != "Cek Tagihan") {
                DialogHelper.alert(this, "Bayar Tagihan ? ", null) {
                    setTitle("Konfirmasi")
                    setCancelable(false)
                    setPositiveButton(android.R.string.yes) {
                        // Reuses the PIN typed in the last PIN dialog and the amount stored by
                        // requestBillInquiry; e.g. "BYR.[tujuan].[pin]" with 08123456789 and PIN
                        // 1234 becomes "BYR.08123456789.1234".
                        val payMessage = payTemplate.toString()
                            .replace("[tujuan]", mEdtNomor.text.toString())
                            .replace("[pin]", mEdtPinD.text.toString())
                            .replace("[nominal]", nominal.toString())

                        // A status of 1 counts as sent and closes the screen once the user
                        // acknowledges; any other value only shows a toast and keeps the pay
                        // stage.
                        val sendStatus = paymentSender.sendMessage(this@uiTurbo4, payMessage)
                        if (sendStatus == 1) {
                            DialogHelper.alert(this@uiTurbo4, "Bayar Terkirim dan Sedang kami Proses") {
                                setTitle("Informasi")
                                setCancelable(false)
                                setPositiveButton(android.R.string.yes) {
                                    finish()
                                }
                            }.show()
                        } else {
                            Toast.makeText(this@uiTurbo4, "Gagal Bayar Silahkan ulangi atau Refrash Aplikasi", Toast.LENGTH_SHORT).show()
                        }
                    }
                    setNegativeButton(android.R.string.no) {}
                }.show()
                return@setOnClickListener
            }

            // Check stage: same number rules as direct pay.
            if (mEdtNomor.text.toString() == "") {
                Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (mEdtNomor.text.length < 9) {
                Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)

            val dialog = MaterialDialog.Builder(this)
                .customView(R.layout.dialog_pin, true)
                .cancelable(false)
                .backgroundColorRes(R.color.transparant)
                .build()

            dialog.show()
            mBtnKirimD = dialog.customView!!.findViewById(R.id.btnKirimD)
            mBtnBatalD = dialog.customView!!.findViewById(R.id.btnBatalD)
            mEdtPinD = dialog.customView!!.findViewById(R.id.edtPinD)
            mEdtIndexD = dialog.customView!!.findViewById(R.id.edtIndexD)

            mBtnBatalD.setOnClickListener {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                dialog.dismiss()
            }

            mBtnKirimD.setOnClickListener {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                dialog.dismiss()
                // Unlike the direct-pay dialog, this one leaves the index field's visibility as
                // the layout has it.
                verifyPinAndInquire(this, mEdtPinD.text.toString())
            }
        }
    }

    /**
     * Both the framework and the app home ids close the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home, R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns no data, so the number field stays as it was.
        data?.data?.let { uri ->
            val contactId = uri.lastPathSegment
            // The !! requires the provider to return a cursor.
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone._ID + "=?",
                arrayOf(contactId),
                null
            )!!

            val numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)
            val nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)

            if (cursor.moveToFirst()) {
                val rawNumber = cursor.getString(numberColumn)
                var number = rawNumber.replace(" ", "")
                number = number.replace("-", "")
                // Both prefixes are taken before any rewrite, so a number changes at most once:
                // "+62 812-3456" becomes "+628123456", prefix3 "+62" gives "08123456", and prefix2
                // "+6" leaves it; "628123456" matches only prefix2 and also gives "08123456".
                val prefix3 = number.take(3)
                val prefix2 = number.take(2)
                val length = number.length

                // Convert the international +62 / 62 prefix to the local leading 0
                if (prefix3 == "+62") {
                    number = "0${number.substring(3, length)}"
                }

                if (prefix2 == "62") {
                    number = "0${number.substring(2, length)}"
                }

                // setText fires the text watcher, updating the count and dropping any shown bill;
                // the caret is then put at the end.
                mEdtNomor.setText(number)
                mEdtNomor.setSelection(number.length)
            }

            // When no row matches, the cursor is closed without touching the field.
            cursor.close()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the receiver that onResume created; onResume runs before any onPause, so the
        // field is set here.
        unregisterReceiver(resultReceiver)
    }

    override fun onResume() {
        super.onResume()
        resultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Handles only this service's action, and only after a check has set
                // transactionCode.
                if (intent.action != RoosterConnectionService.action() || transactionCode == "") return

                intent.getStringExtra(RoosterConnectionService.senderExtra())
                val body = intent.getStringExtra(RoosterConnectionService.bodyExtra())!!

                // Success and failure words are searched independently; a body containing both
                // runs both branches, the inquiry first.
                val isSuccess = Regex("BERHASIL|SUKSES").containsMatchIn(body)
                val isFailure = Regex("GAGAL").containsMatchIn(body)

                if (isSuccess) {
                    Toast.makeText(this@uiTurbo4, "Sukses", Toast.LENGTH_SHORT).show()
                    mWebView.visibility = View.VISIBLE
                    // The stored transactionCode, not the current template, goes out as product
                    // code, together with the number currently in the field.
                    requestBillInquiry(this@uiTurbo4, transactionCode, mEdtNomor.text.toString())
                }

                if (isFailure) {
                    DialogHelper.alert(this@uiTurbo4, body, null) {
                        setTitle("Gagal")
                        setPositiveButton(android.R.string.yes) {}
                    }.show()

                    // Failure ends the wait the same way a finished inquiry does: animation, page
                    // and timer hidden, timer cancelled, counter back to 30.
                    mLtiRead.visibility = View.GONE
                    mWebView.visibility = View.GONE
                    mTvTimer.visibility = View.GONE
                    countDownTimer?.cancel()
                    mTvTimer.text = "Menunggu Sampai 0 Lagi"
                    countdown = 30
                }
            }
        }

        val filter = IntentFilter(RoosterConnectionService.action())
        // From Android 13 the export flag can be passed; not exported means only this app's
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(resultReceiver, filter)
        }
    }

    /**
     * The fourth "~"-separated field of buildDeviceTokens is compared to the entered PIN; on a
     * mismatch only an alert shows and nothing is sent.
     */
    fun verifyPinAndInquire(ctx: Context, PinNya: String) {
        val token = buildDeviceTokens(ctx)
        val pinToken = token.split("~")[3]

        if (pinToken != PinNya) {
            (DialogHelper.alert(this, "Pin yang kamu masukan salah") {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) {}
            }.show() as AlertDialog).setCancelable(false)
            return
        }

        val template: String
        // An empty index fills [n] with "1"; otherwise the typed index is used as it is.
        if (mEdtIndexD.text.toString() == "") {
            template = checkTemplate.toString()
                .replace("[tujuan]", mEdtNomor.text.toString())
                .replace("[pin]", mEdtPinD.text.toString())
                .replace("[nopelanggan]", customerNumber)
                .replace("[n]", "1")
        } else {
            template = checkTemplate.toString()
                .replace("[tujuan]", mEdtNomor.text.toString())
                .replace("[pin]", mEdtPinD.text.toString())
                .replace("[nopelanggan]", customerNumber)
                .replace("[n]", mEdtIndexD.text.toString())
        }

        // E.g. a filled template "CEK.08123456789.1234" gives "CEK"; a template with no dot gives
        // the whole string.
        transactionCode = template.split(".")[0]
        val sendStatus = paymentSender.sendMessage(ctx, template)

        // The countdown only informs the user; when it finishes, transactionCode stays set, so a
        // later success broadcast still triggers an inquiry.
        if (sendStatus == 1) {
            mLtiRead.visibility = View.VISIBLE

            // A countdown still running from an earlier check stops, so only one counts down.
            countDownTimer?.cancel()
            // 30000 ms with 1000 ms ticks: countdown shows 29, 28 and so on as ticks arrive, and
            // onFinish puts it back to 30.
            countDownTimer = object : CountDownTimer(30000, 1000) {
                override fun onFinish() {
                    mLtiRead.visibility = View.GONE
                    mTvTimer.visibility = View.GONE
                    countdown = 30
                    Toast.makeText(this@uiTurbo4, "Waktu Habis Silahkan Cek Ulang beberapa saat lagi.", Toast.LENGTH_SHORT).show()
                }

                override fun onTick(millisUntilFinished: Long) {
                    mTvTimer.visibility = View.VISIBLE
                    countdown -= 1
                    mTvTimer.text = "Menunggu Sampai $countdown Detik Lagi"
                    Log.v("CountDown", countdown.toString())
                }
            }.start()
        } else {
            Toast.makeText(this@uiTurbo4, "Tak dapat terhubung ke Server", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same PIN check as verifyPinAndInquire, but the template is the operatorCode extra itself and
     * success ends the screen instead of waiting for a broadcast.
     */
    fun verifyPinAndPayDirect(ctx: Context, PinNya: String) {
        val token = buildDeviceTokens(ctx)
        val pinToken = token.split("~")[3]

        if (pinToken != PinNya) {
            (DialogHelper.alert(this, "Pin yang kamu masukan salah") {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) {}
            }.show() as AlertDialog).setCancelable(false)
            return
        }

        val template: String
        if (mEdtIndexD.text.toString() == "") {
            template = operatorCode.toString()
                .replace("[tujuan]", mEdtNomor.text.toString())
                .replace("[pin]", mEdtPinD.text.toString())
                .replace("[nopelanggan]", customerNumber)
                .replace("[n]", "1")
        } else {
            template = operatorCode.toString()
                .replace("[tujuan]", mEdtNomor.text.toString())
                .replace("[pin]", mEdtPinD.text.toString())
                .replace("[nopelanggan]", customerNumber)
                .replace("[n]", mEdtIndexD.text.toString())
        }

        // transactionCode is not set here, so the receiver keeps ignoring broadcasts unless a
        // check was sent earlier.
        val sendStatus = paymentSender.sendMessage(ctx, template)

        if (sendStatus == 1) {
            DialogHelper.alert(this, "Bayar Langsung Terkirim dan Sedang kami Proses") {
                setTitle("Informasi")
                setCancelable(false)
                setPositiveButton(android.R.string.yes) {
                    finish()
                }
            }.show()
        } else {
            Toast.makeText(this@uiTurbo4, "Tak dapat terhubung ke Server", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The plain token joins the checkAllPath prefix, device token and Jakarta time, then
     * "~code~destination~"; it is encrypted and sent through getBalance, and both callbacks end
     * the wait and reset the timer.
     */
    fun requestBillInquiry(ctx: Context, mKodeProduk: String, mTujuan: String) {
        val tokenId = buildDeviceTokens(ctx)
        val signature = ApiEndpoints.checkAllPath
        // Request token: prefix, device token and timestamp, followed by "~"-separated product code and destination
        val combinedToken = "${signature}${tokenId}${getJakartaDateTime()}~$mKodeProduk~$mTujuan~"
        val encryptedToken = encrypt(combinedToken)

        RetrofitProvider().getApiService().getBalance(encryptedToken)
            .enqueue(object : ApiCallback<BaseResponse> {
                override fun onFailure(call: ApiCall<BaseResponse>, throwable: Throwable) {
                    mLtiRead.visibility = View.GONE
                    mTvTimer.visibility = View.GONE
                    countDownTimer?.cancel()
                    mTvTimer.text = "Menunggu Sampai 0 Lagi"
                    countdown = 30
                }

                @SuppressLint("SetJavaScriptEnabled")
                override fun onResponse(call: ApiCall<BaseResponse>, response: ApiResponse<BaseResponse>?) {
                    mLtiRead.visibility = View.GONE
                    // A response without a body, e.g. an error code, runs onFailure so the wait UI
                    // still resets.
                    val data = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                    nominal = data.amount.toString()

                    val settings = mWebView.settings
                    // JavaScript and DOM storage are on for the server's HTML, while file and
                    // content access are off.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.blockNetworkImage = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.setSupportZoom(false)
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false

                    mWebView.requestFocusFromTouch()
                    mWebView.isDrawingCacheEnabled = true
                    // The HTML comes from the response body; relative links resolve against the
                    // app assets base.
                    mWebView.loadDataWithBaseURL(
                        "file:android_asset/",
                        data.html.toString(),
                        "text/html",
                        "utf-8",
                        null
                    )

                    // With the bill shown the screen moves to the pay stage: direct pay hides and
                    // the full-width check button becomes the pay button.
                    mBtnByrLangsung.visibility = View.GONE
                    mBtnCek.text = "Bayar Tagihan"
                    mBtnCek.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    mTvTimer.visibility = View.GONE
                    countDownTimer?.cancel()
                    mTvTimer.text = "Menunggu Sampai 0 Lagi"
                    countdown = 30

                    // No amount to pay, "0" or "null" from a null amount, puts the label back to
                    // check, so the next click checks again instead of paying.
                    if (nominal == "0" || nominal == "null") {
                        mBtnCek.text = "Cek Tagihan"
                    }
                }
            })
    }
}
