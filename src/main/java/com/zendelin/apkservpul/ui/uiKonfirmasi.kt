/*
 * Shows a confirmation screen for one purchase, built from intent extras, and sends it once the
 * user enters a PIN. onCreate binds the views, copies the extras into labels and fields, starts
 * the operator logo load and requests the balance from the server, falling back to the local
 * database. The send button opens a PIN dialog and binds its fields, and only after that does
 * send() read them. send() checks the PIN against the device tokens, fills the format_cek template
 * and hands it to MessageBroadcaster. If that does not report 1, the user can retry or send the
 * same text by SMS to a center number looked up locally.
 */
package com.zendelin.apkservpul.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.engine.GlideException

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.BannerResponse
import unnamed.DialogHelper
import unnamed.LocalServerItem
import unnamed.MessageBroadcaster
import unnamed.OperatorInfo
import unnamed.OperatorModel
import unnamed.RetrofitProvider
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.formatRupiah
import unnamed.getJakartaDateTime
import unnamed.getLogoDrawable

/**
 * Activity holding the confirmation flow; views are lateinit and are bound in onCreate or, for the
 * dialog fields, on each click of the send button.
 */
class uiKonfirmasi : AppCompatActivity() {

    private lateinit var mTvSaldo: TextView
    private lateinit var mImgOpr: ImageView
    private lateinit var mTvOpr: TextView
    private lateinit var mTvKet: TextView
    private lateinit var tvLDenom: TextView
    private lateinit var mTvDenom: TextView
    private lateinit var mTvHarga: TextView
    private lateinit var mTvLHarga: TextView
    private lateinit var mTvNomor: TextView
    private lateinit var mBtnKirim: Button
    private lateinit var mLtiRead: LottieAnimationView

    /**
     * Bound each time the PIN dialog opens, so send(), which reads mEdtPinD and mEdtIndexD, must
     * only run after the dialog has been shown at least once.
     */
    private lateinit var mBtnKirimD: Button
    private lateinit var mBtnBatalD: Button
    private lateinit var mEdtPinD: EditText
    private lateinit var mEdtIndexD: EditText


    /**
     * Appended to the encrypted account-info payload in token(), separated by "~".
     */
    private var vCode = 221
    private var vName = "3.0.1"
    private var messageSender = MessageBroadcaster()

    private var logo: String? = ""
    private var logUrl: String? = ""

    /**
     * format_cek is the message template whose placeholders send() fills; the other values are
     * filled from the same bundle.
     */
    private var format_cek: String? = ""
    private var format_bayar: String? = ""
    private var format_type: Int? = 0
    private var nopelanggan: String? = ""
    private var nominal: String? = ""

    private var mIdnya: Int? = 0
    /**
     * Passed to loadIcon as its starting flag; Bundle.getInt yields 0 for a missing key, so the !!
     * in onCreate never meets null.
     */
    private var mType: Int? = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_konfirmasi)

        val lbls = arrayOf(getString(R.string.override_name), "Konfirmasi")

        val actionBar = supportActionBar!!
        actionBar.title = lbls[0]
        actionBar.subtitle = lbls[1]
        actionBar.setDisplayHomeAsUpEnabled(true)

        mTvSaldo = findViewById(Ids.tvSaldo)
        mImgOpr = findViewById(Ids.imgOpr)
        mTvOpr = findViewById(Ids.tvOpr)
        mTvKet = findViewById(Ids.tvKet)
        tvLDenom = findViewById(Ids.tvLDenom)
        mTvDenom = findViewById(Ids.tvDenom)
        mTvHarga = findViewById(Ids.tvHarga)
        mTvLHarga = findViewById(Ids.tvLHarga)
        mTvNomor = findViewById(Ids.tvNomor)
        mBtnKirim = findViewById(Ids.btnKirim)
        mLtiRead = findViewById(Ids.ltiRead)


        // Without extras every label keeps its layout text and format_cek stays "", so no index
        // field is hidden by the dialog check below.
        val uGet = this.intent
        val uBundle = uGet.extras
        if (uBundle != null) {
            mTvOpr.text = uBundle.getString("Operator")
            mTvKet.text = uBundle.getString("Ket")
            mTvNomor.text = uBundle.getString("Nomor")
            mTvDenom.text = uBundle.getString("Denom")
            mTvHarga.text = uBundle.getString("Harga")
            // Reformats the raw price extra as Rupiah in place, reading it back from the view.
            mTvHarga.text = formatRupiah(mTvHarga.text.toString())
            format_cek = uBundle.getString("format_cek")
            format_bayar = uBundle.getString("format_bayar")
            format_type = uBundle.getInt("format_type")
            mIdnya = uBundle.getInt("idnya")
            mType = uBundle.getInt("type")
            nopelanggan = uBundle.getString("nopelanggan")
            nominal = uBundle.getString("nominal")
            logo = uBundle.getString("icon")
            logUrl = uBundle.getString("url")

            // Pulse-nominal items relabel the price row, while "Kode Khusus" items replace the
            // price with a notice instead of a figure.
            if (Regex("PULSA NOMINAL").containsMatchIn(mTvKet.text.toString())){
                mTvLHarga.text = "Nominal"
            }else if (Regex("Kode Khusus").containsMatchIn(mTvKet.text.toString())){
                mTvHarga.text = "Pastikan anda sudah tahu."
            }
        }

        // Runs after the extras are read because it needs the operator name and URL; toString()
        // turns a null URL into the text "null".
        loadIcon(this, mTvOpr.text.toString(), logUrl.toString(), mType!!)



        // Fills mTvSaldo asynchronously; the screen stays usable while the request is pending.
        token(this)

        mBtnKirim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Forces the soft keyboard up so the PIN can be typed at once; both dialog buttons
                // hide it again.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                // Not cancelable, so the dialog closes only through the two buttons below.
                val dialog = MaterialDialog.Builder(this@uiKonfirmasi)
                    .customView(R.layout.dialog_pin, true)
                    .cancelable(false)
                    .backgroundColorRes(R.color.transparant)
                    .build()
                dialog.show()

                mBtnKirimD = dialog.customView!!.findViewById(R.id.btnKirimD)
                mBtnBatalD = dialog.customView!!.findViewById(R.id.btnBatalD)
                mEdtPinD = dialog.customView!!.findViewById(R.id.edtPinD)
                mEdtIndexD = dialog.customView!!.findViewById(R.id.edtIndexD)
                val tvIndex = dialog.customView!!.findViewById<View>(R.id.tvIndexD) as TextView

                // The index field is only needed when the format has an [n] placeholder
                if (!format_cek!!.contains("[n]")) {
                    mEdtIndexD.visibility = View.GONE
                    tvIndex.visibility = View.GONE
                }

                mBtnBatalD.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)
                        dialog.dismiss()
                    }
                })
                // Dismisses the dialog and hides the keyboard before sending, so the result
                // dialogs from send() appear on a clean screen.
                mBtnKirimD.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)
                        dialog.dismiss()
                        send(this@uiKonfirmasi, mEdtPinD.text.toString())
                    }
                })
            }
        })

    }

    /**
     * Both the app's own home id and the platform's up-button id close the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.home, android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Local fallback for the balance: every reseller row overwrites mTvSaldo in turn, so the last
     * row decides, a row with an empty kodeReseller shows "0" and an empty list leaves the text
     * unchanged.
     */
    fun loadSaldo(ctx: Context) {
        val libs = ArsSatuDbHelper(ctx)
        val cr: List<LocalServerItem> = libs.getResellersFull()
        for (mt: LocalServerItem in cr) {
            if (mt.kodeReseller == "") {
                mTvSaldo.setText("0")
            } else {
                mTvSaldo.setText(formatRupiah(mt.deposit.toString()))
            }
        }
    }

    // Fetches the saldo from the server and falls back to the local database on failure
    fun token(ctx: Context) {
        // The payload is the account-info path, the device tokens, the Jakarta date-time, vCode
        // and vName concatenated, then passed through encrypt().
        val tokens = buildDeviceTokens(ctx)
        val payload = encrypt(ApiEndpoints.accountInfoPath + tokens + getJakartaDateTime() + "~" + vCode + "~" + vName)
        val callerLogin: ApiCall<BannerResponse> = RetrofitProvider().getApiService().getProfile(payload)
        callerLogin.enqueue(object : ApiCallback<BannerResponse> {
            // A null body or null items leaves the balance text as it was; with several items the
            // last deposit is shown.
            override fun onResponse(call: ApiCall<BannerResponse>?, response: ApiResponse<BannerResponse>?) {
                val items = response?.body()?.items
                if (items != null) {
                    for (item in items) {
                        mTvSaldo.setText(formatRupiah(item.deposit.toString()))
                    }
                }
            }

            override fun onFailure(call: ApiCall<BannerResponse>?, t: Throwable?) {
                loadSaldo(ctx)
            }

        })
    }

    fun send(ctx: Context, PinNya: String) {
        // "~"-separated device data: index 2 holds the phone number, index 3 the PIN
        val tokens = buildDeviceTokens(ctx).split("~")

        // A wrong PIN only shows an error dialog; nothing is sent and the user can open the PIN
        // dialog again.
        if (tokens[3] != PinNya) {
            val alert = DialogHelper.alert(
                this,
                "Pin yang kamu masukan salah",
                null){
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes){

                }
            }.show() as AlertDialog
            alert.setCancelable(false)
        } else {
            // Fills placeholders in order. For example "[kode].[tujuan].[pin].[n]" with denom S10,
            // number 08123, PIN 1234 and an empty index field becomes "S10.08123.1234.1".
            var fcek = format_cek.toString().replace("[kode]", mTvDenom.text.toString())
            fcek = fcek.replace("[tujuan]", mTvNomor.text.toString())
            // An empty index field, including one hidden because the template has no [n], makes
            // [n] default to "1".
            if (mEdtIndexD.text.toString() == "") {
                fcek = fcek.replace("[pin]", mEdtPinD.text.toString())
                    .replace("[nopelanggan]", nopelanggan.toString())
                    .replace("[n]", "1")
            } else {
                fcek = fcek.replace("[pin]", mEdtPinD.text.toString())
                    .replace("[nopelanggan]", nopelanggan.toString())
                    .replace("[n]", mEdtIndexD.text.toString())
            }

            // Only a status of 1 counts as success; any other value takes the failure branch.
            val sendStatus = messageSender.sendMessage(ctx, fcek)

            if (sendStatus == 1){
                val dialog = android.support.v7.app.AlertDialog.Builder(this)
                dialog.setCancelable(false)
                dialog.setTitle("SUKSES")
                dialog.setMessage("Transaksi Anda Kami Terima")

                dialog.setPositiveButton("Ok"
                ) { dialogInterface, i ->
                    val data = Intent()
                    // Tells the calling screen through the result intent that the transaction was
                    // accepted before this screen closes.
                    data.putExtra("finish1", 1)
                    setResult(RESULT_OK, data)
                    finish()
                }
                dialog.create().show()
            }else{
                // Failure dialog with three choices: do nothing, retry the same send with the same
                // PIN, or fall back to SMS.
                val dialog = android.support.v7.app.AlertDialog.Builder(this)
                dialog.setCancelable(false)
                dialog.setTitle("Koneksi Gagal")
                dialog.setMessage("Sambungan ke server terputus, transaksi via online tak dapat diproses.\nSilahkan klik Coba lagi jika ingin mencoba atau klik Trx Via SMS jika Internet anda bermasalah")
                dialog.setNeutralButton("Batal"
                ) { _, _ -> }
                dialog.setPositiveButton("Coba Lagi"
                ) { dialogInterface, i ->
                    send(this, PinNya)
                }
                dialog.setNegativeButton("Trx Via SMS"
                ) { dialogInterface, i ->
                    val db = ArsSatuDbHelper(ctx)
                    // Normalised number prefix used to look up the operator
                    val numberPrefix = tokens[2].replace(" ", "").replace("-", "").replaceFirst(Regex("^\\+?62"), "0").take(4)
                    var opList: List<OperatorInfo> = db.getOperatorByHlr(numberPrefix)
                    var operatorName = ""
                    // The last matching operator wins, and an empty result leaves operatorName as "".
                    for (mx: OperatorInfo in opList) {
                        if (mx.operator == "") {
                            operatorName = ""
                        } else {
                            operatorName = mx.operator.toString()
                        }
                    }
                    // An empty operatorName from the previous loop is still passed to the lookup,
                    // whatever it returns.
                    var opCent: List<OperatorModel> = db.getCenterByOpr(operatorName)
                    var centerNumber = ""
                    // The last center number wins. With no match, centerNumber is "" and the SMS opens with
                    // no recipient.
                    for (mq: OperatorModel in opCent) {
                        if (mq.operator == "") {
                            centerNumber = ""
                        } else {
                            centerNumber = mq.operator.toString()
                        }
                    }
                    // The main menu is started before the SMS app, so it is in place when the user
                    // returns from messaging.
                    val backIntent = Intent(this, uiMenuUtama::class.java)
                    // The three flags are combined, as the notification screen does.
                    backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(backIntent)
                    val smsIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.fromParts("sms", centerNumber, null)
                    )
                    // The SMS body is the same filled template that the online send used.
                    smsIntent.putExtra("sms_body", fcek)
                    startActivity(smsIntent)
                    // finishAffinity also closes the activities below this one in the task that
                    // share its affinity.
                    finish()
                    finishAffinity()
                }
                dialog.create().show()
            }
        }
    }
    /**
     * Decides between a bundled operator logo and a remote icon and loads the result into mImgOpr
     * through Glide.
     */
    fun loadIcon(ctx: Context, mIcon: String, mUrl: String, mType: Int) {
        // flag keeps mType for the six named operators and is set to 0 for any other name;
        // onLoadFailed uses it.
        var flag = mType
        try {
            val randNum = System.currentTimeMillis()
            // The timestamp query parameter makes every request URL unique, so Glide's cache is
            // bypassed for the remote icon.
            var csweb = "$mUrl?hallo=$randNum"
            Log.i("CEKURL", csweb)
            // Known operators use the bundled logo and skip the remote icon
            val drw = when (mIcon) {
                "INDOSAT" -> {
                    // Blanking the URL makes the Glide load fail, so the error drawable drw, the
                    // bundled logo, is what gets shown.
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_indosat)
                }
                "TELKOMSEL" -> {
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_telkomsel)
                }
                "XL" -> {
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_xl)
                }
                "AXIS" -> {
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_axis)
                }
                "THREE" -> {
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_three)
                }
                "SMARTFREN" -> {
                    csweb = ""
                    ctx.resources.getDrawable(R.drawable.opr_smartfren)
                }
                else -> {
                    // Unknown names keep the remote URL and use a blank icon as the error image;
                    // flag 0 also makes a failed load swap the image for the Lottie view.
                    flag = 0
                    ctx.resources.getDrawable(R.drawable.ic_blank_icon)
                }

            }
            val timg = Glide.with(ctx).load(csweb).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Runs for every unknown operator, and for a known one when mType is 0, since
                    // its load of "" always fails.
                    if (flag == 0) {
                        mImgOpr.visibility = View.GONE
                        mLtiRead.visibility = View.VISIBLE
                    }
                    // Returning false lets Glide go on and apply the error drawable to the target.
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
                .apply(
                    RequestOptions().centerCrop().dontAnimate().error(drw).placeholder(getLogoDrawable(ctx))
                        .priority(Priority.HIGH)
                )
            // Exceptions thrown while the request is built or started are caught and ignored,
            // leaving the image view as it was.
            timg.into(mImgOpr)
        } catch (e: Exception) {

        }
    }
}
