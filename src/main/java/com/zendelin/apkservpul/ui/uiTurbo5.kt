/*
 * Runs a bill-check-then-pay screen. The user picks a product from the ';'-separated list in the
 * intent and enters a destination, plus an amount when the check template asks for one, then
 * confirms with a PIN. submitPin fills the check template and sends it through MessageBroadcaster,
 * then shows a 30-second countdown while waiting. The receiver registered in onResume reacts to
 * replies: a success reply calls requestCheck, which posts an encrypted request and shows the
 * returned HTML. It also relabels btnCek to "Lanjutkan", so the next press sends the payment
 * template. cekCode, productCode, nominal, timeout and countDownTimer are shared across these
 * steps, and the dialog fields edtPinD and edtIndexD exist only after showPinDialog has run once.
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
import com.zendelin.uctronik2.R.id as Ids

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.BaseResponse
import unnamed.DialogHelper
import unnamed.MessageBroadcaster
import unnamed.OnOperatorSelectedListener
import unnamed.OperatorDialog
import unnamed.RetrofitProvider
import unnamed.attachRupiahFormatter
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime

class uiTurbo5 : AppCompatActivity() {

    /**
     * sendMessage returns an Int, and both callers treat 1 as sent and any other value as failure.
     */
    private var transactionSender = MessageBroadcaster()
    /**
     * A new receiver is built on every onResume and unregistered in onPause, so registrations stay
     * paired with the lifecycle.
     */
    private var smsReceiver: BroadcastReceiver? = null
    private lateinit var webView: WebView
    private lateinit var btnByrLangsung: Button
    private lateinit var lottieRead: LottieAnimationView
    private var cekTemplate=""
    private var detailText=""
    /**
     * Raw templates from the intent, with placeholders [kode], [tujuan], [pin], [nominal] and [n]
     * that submitPin and the payment confirmation fill in.
     */
    private var kodeCekRaw: String? = ""
    private var kodeBayarRaw: String? = ""
    private var lastStatus:Int?=0
    private var lastMessage=""
    private var lastCode=""
    private var cekMode:Int?=0
    private var cekCount:Int?=0
    /**
     * Set to "CEK" plus the chosen product code when a product is picked. submitPin overwrites it
     * with the first '.'-separated part of the filled template, and the success reply passes that
     * value to requestCheck.
     */
    private var cekCode=""

    /**
     * Text of the amount returned by requestCheck. It fills [nominal] in the payment template, and
     * the values "0" or "null" send the button back to check mode.
     */
    private var nominal=""
    private var countDownTimer:CountDownTimer? = null
    /**
     * Seconds shown in the waiting label. Each tick lowers it, and finishing, a failure reply, a
     * failed request or a response each reset it to 30.
     */
    private var timeout=30


    private lateinit var timerText:TextView

    /**
     * Entries of oprs split on ';', shown by productDialog in the same order.
     */
    private val products = ArrayList<String>()
    private var productDialog:OperatorDialog? = null
    private lateinit var btnOpr:Button
    /**
     * The part of the chosen entry before " (", used as [kode] in the payment template.
     */
    private var productCode=""
    private lateinit var edtNomor:EditText
    private lateinit var edtNomor2:EditText
    private lateinit var lyNoPelanggan:LinearLayout

    private lateinit var tvHapus:TextView
    private lateinit var tvKontak:TextView
    private lateinit var tvKarakter:TextView
    private var productId:Int?=0
    private var productName: String? = ""
    private var status:Int?=0
    private var type:Int?=0
    private var kodeCek: String? = ""
    private var kodeBayar: String? = ""
    private var icon: String? = ""
    private var url: String? = ""
    private var urut:Int?=0
    private var opr: String? = ""
    private var oprs: String? = ""
    private var idKelompok:Int?=0
    private var nmKelompok: String? = ""
    private var statusKelompok:Int?=0
    private var urutKelompok:Int?=0

    /**
     * Bound inside showPinDialog, so reading them before a PIN dialog has been shown throws; the
     * payment step reads edtPinD from the last dialog.
     */
    private lateinit var btnKirimD:Button
    private lateinit var btnBatalD:Button
    private lateinit var edtPinD:EditText
    private lateinit var edtIndexD:EditText
    private lateinit var btnCek: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ui_turbo5)

        val actionBar = supportActionBar

        val bundle = intent.extras



        // getInt gives 0 for a missing key and getString gives null; oprs, opr and kodeCek are
        // later dereferenced with !!, so they must be present.
        if (bundle != null) {
            productId = bundle.getInt("id")
            productName = bundle.getString("nama")
            status = bundle.getInt("status")
            type = bundle.getInt("type")
            kodeCek = bundle.getString("kode_cek")
            kodeBayar = bundle.getString("kode_bayar")
            icon = bundle.getString("icon")
            url = bundle.getString("url")
            urut = bundle.getInt("urut")
            opr = bundle.getString("opr")
            oprs = bundle.getString("oprs")
            idKelompok = bundle.getInt("id_kelompok")
            nmKelompok = bundle.getString("nm_kelompok")
            statusKelompok = bundle.getInt("status_kelompok")
            urutKelompok = bundle.getInt("urut_kelompok")
            kodeCekRaw=bundle.getString("kode_cek")
            kodeBayarRaw=bundle.getString("kode_bayar")
        }


        tvHapus=findViewById(Ids.tvHapus)
        tvKontak=findViewById(Ids.tvKontak)
        tvKarakter=findViewById(Ids.tvKarakter)
        edtNomor=findViewById(Ids.edtNomor)
        edtNomor2=findViewById(Ids.edtNomor2)
        lyNoPelanggan=findViewById(Ids.lyNoPelanggan)
        btnCek=findViewById(Ids.btnCek)
        btnByrLangsung=findViewById(Ids.btnByrLangsung)
        lottieRead=findViewById(Ids.lottieAnim)
        webView=findViewById(Ids.wvCek)
        timerText=findViewById(Ids.tvTimer)
        btnOpr=findViewById(Ids.btnOpr)

        // Example: oprs "A1 (x);B2 (y)" gives two entries, while an empty oprs gives one empty
        // entry.
        val jml=oprs!!.split(";")
        val prd=oprs!!.split(";")
        products.clear()
        for(x in 0 until jml.size){
            products.add(prd[x])
        }

        productDialog = OperatorDialog(this, products,"Pilih Produk",R.style.DialogAnimations_SmileWindow,"Tutup" )
        productDialog!!.setOnOperatorSelectedListener(object : OnOperatorSelectedListener {
            // Example: picking "A1 (x)" sets productCode "A1" and cekCode "CEKA1". An entry
            // without " (" is used whole.
            override fun onSelected(product: String, position: Int) {

                btnOpr.text = product

                val pro=btnOpr.text.toString().split(" (")
                cekCode="CEK"+pro[0]
                productCode=pro[0]

            }

        })

        btnOpr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                productDialog!!.show()
            }
        })


        // An opr longer than five characters shows the direct-pay button beside a "Cek" label;
        // otherwise the check button alone takes the full width.
        if(opr!!.length>5)
        {
            btnByrLangsung.visibility= View.VISIBLE
            btnCek.text="Cek"

        }
        else{
            btnCek.layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT
        }


        edtNomor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable) {


            }

            // Clearing the destination hides the delete link and the result view and resets the
            // label to "Cek Tagihan", so a cleared number needs a new check before paying.
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                tvKarakter.text=p0.length.toString()+" Karakter"

                if(p0.toString()=="")
                {
                    tvHapus.visibility=View.GONE
                    btnCek.text="Cek Tagihan"
                    webView.visibility=View.GONE
                }

                else{
                    tvHapus.visibility=View.VISIBLE
                }

            }
        })


        // Only a check template containing [nominal] shows the amount field; showPinDialog uses
        // the same test to hide the index field.
        if(kodeCek!!.contains("[nominal]"))
        {
            lyNoPelanggan.visibility=View.VISIBLE
        }


        tvHapus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                edtNomor.setText("")
                tvHapus.visibility=View.GONE

            }
        })

        tvKontak.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // The picked contact comes back in onActivityResult, which does not compare the
                // request code and handles any result that carries data.
                val i = Intent(Intent.ACTION_PICK,  ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                startActivityForResult(i, 10)

            }
        })


        val titles = arrayOf(getString(R.string.override_name),productName)

        actionBar!!.title = titles[0]

        actionBar!!.subtitle = titles[1]

        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Dispatch depends on the button label: "Cek" or "Cek Tagihan" validates input and opens
        // the PIN dialog, and any other label, such as "Lanjutkan" set by requestCheck, goes to
        // payment confirmation.
        btnCek.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(btnCek.text.toString()=="Cek"||btnCek.text.toString()=="Cek Tagihan"){
                    // A label still reading "--PILIH--" means no product was chosen in
                    // productDialog.
                    if(btnOpr.text.toString()=="--PILIH--"){
                        val toast= Toast.makeText(this@uiTurbo5,"Pilih dulu",Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    else if(edtNomor.text.toString()=="")
                    {
                        val toast=Toast.makeText(this@uiTurbo5,"Tujuan belum diisi",Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    else if(edtNomor.text.length<9){
                        val toast=Toast.makeText(this@uiTurbo5,"Nomor Kurang Tepat",Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    else if(lyNoPelanggan.visibility== View.VISIBLE)
                    {
                        if(edtNomor2.text.toString()=="")
                        {
                            val toast=Toast.makeText(this@uiTurbo5,"Nominal  belum diisi",Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        else{
                            showPinDialog()
                        }
                    }
                    else{
                        showPinDialog()
                    }
                }
                else{
                    DialogHelper.alert(this@uiTurbo5,"Lanjutkan ? ") {
                        this.setTitle("Konfirmasi")
                        this.setCancelable(false)
                        this.setPositiveButton(android.R.string.yes,{

                            // Example: template "[kode].[tujuan].[pin].[nominal]" with product
                            // "A1", destination "081234567890", PIN "1234" and nominal "50000"
                            // gives "A1.081234567890.1234.50000".
                            val payMessage = kodeBayarRaw.toString()
                                .replace("[kode]", productCode)
                                .replace("[tujuan]", edtNomor.text.toString())
                                .replace("[pin]", edtPinD.text.toString())
                                .replace("[nominal]", nominal.toString())

                            val result = transactionSender.sendMessage(this@uiTurbo5, payMessage)
                            // On success, the acknowledgement dialog cannot be cancelled, and its
                            // button closes the activity.
                            if(result==1){
                                DialogHelper.alert(this@uiTurbo5,"Terkirim dan Sedang kami Proses") {
                                    this.setTitle("Informasi")
                                    this.setCancelable(false)
                                    this.setPositiveButton(android.R.string.yes,{
                                        finish()


                                    })
                                }.show()
                            }
                            else{
                                val toast=Toast.makeText(this@uiTurbo5,"Gagal Bayar Silahkan ulangi atau Refrash Aplikasi",Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        })
                        this.setNegativeButton(android.R.string.no, {})
                    }.show()

                }
            }
        })


        // submitPin strips ',' and '.' from this field before putting it into [nominal], so
        // grouping separators never reach the message.
        attachRupiahFormatter(edtNomor2)


    }

    /**
     * Forces the soft keyboard open, shows a non-cancelable PIN dialog and rebinds the dialog
     * fields on each call; cancel only dismisses, and send dismisses and then calls submitPin.
     */
    private fun showPinDialog(){

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_pin,true)
            .cancelable(false)
            .backgroundColorRes(R.color.transparant)
            .build()



        dialog.show()

        // Views are looked up after show(), and each new dialog replaces the previous bindings.
        btnKirimD=dialog.customView!!.findViewById(R.id.btnKirimD)
        btnBatalD=dialog.customView!!.findViewById(R.id.btnBatalD)
        edtPinD=dialog.customView!!.findViewById(R.id.edtPinD)
        edtIndexD=dialog.customView!!.findViewById(R.id.edtIndexD)
        val tvIndexD=dialog.customView!!.findViewById<View>(R.id.tvIndexD) as TextView


        if(kodeCek!!.contains("[nominal]"))
        {
            edtIndexD.visibility=View.GONE
            tvIndexD.visibility=View.GONE

        }


        btnBatalD.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Setting the window's soft input mode to hidden undoes the forced keyboard from
                // the start of this method.
                this@uiTurbo5.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

                dialog.dismiss()

            }
        })


        btnKirimD.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                this@uiTurbo5.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)


                // The dialog is dismissed first, but its EditTexts keep their text, which
                // submitPin and the later payment step still read.
                dialog.dismiss()
                submitPin(this@uiTurbo5,edtPinD.text.toString())
            }
        })



    }

    /**
     * Both the platform and app home ids close the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home, R.id.home -> {

                finish()

                return true

            }

            else -> return super.onOptionsItemSelected(item)

        }

    }

    /**
     * Loads the picked contact's number, removes spaces and dashes, and turns a leading country
     * code into a leading 0 before placing it in edtNomor with the cursor at the end.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        if (data != null) {

            val contactData = data.data
            if (contactData != null) {
                // The last path segment of the returned URI is matched against the contact _ID
                // column.
                val c = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?", arrayOf(contactData.lastPathSegment), null)!!
                val cursor = c

                val numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val Name = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                if (cursor.moveToFirst()) {

                    val number = cursor.getString(numberColumn)
                    var fixedNumber = number.replace(" ", "").replace("-", "")

                    // Both prefixes are taken before any replacement. Example: "+62 812-345"
                    // becomes "+62812345" and then "0812345"; ss was "+6", so the second branch
                    // does not fire. "62812345" becomes "0812345" through ss.
                    val s = fixedNumber.take(3)
                    val ss = fixedNumber.take(2)

                    // Replace the +62 / 62 country prefix with a leading 0
                    val length = fixedNumber.length
                    var newNumber = ""
                    if (s == "+62") {
                        newNumber = "0" + fixedNumber.substring(3, length)
                        fixedNumber = newNumber
                    }

                    if (ss == "62") {
                        newNumber = "0" + fixedNumber.substring(2, length)
                        fixedNumber = newNumber
                    }

                    edtNomor.setText(fixedNumber)

                    edtNomor.setSelection(fixedNumber.length)

                }
                cursor.close()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This undoes the registration made in onResume.
        unregisterReceiver(smsReceiver)
    }
    override fun onResume() {
        super.onResume()

        // Replies are matched by substring. A message containing both a success word and a failure
        // word runs both branches, starting a check and also showing the failure dialog and
        // clearing the waiting state.
        smsReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {

                    if (intent.action == RoosterConnectionService.action()) {
                        val sender =
                            intent.getStringExtra(RoosterConnectionService.senderExtra())
                        val message =
                            intent.getStringExtra(RoosterConnectionService.bodyExtra())


                        val isSuccess =
                            Regex("BERHASIL|SUKSES|SUKSES.|BERHASIL.").containsMatchIn(message)
                        val isFailure = Regex("GAGAL|GAGAL.|SALAH|SALAH.").containsMatchIn(message)

                        if (isSuccess)
                        {
                            var toast=Toast.makeText(this@uiTurbo5,"Sukses",Toast.LENGTH_SHORT)
                            toast.show()

                            webView.visibility=View.VISIBLE

                            // The destination is read again at reply time, so it uses whatever
                            // edtNomor holds by then.
                            requestCheck(this@uiTurbo5,cekCode,edtNomor.text.toString())
                        }



                        if (isFailure) {


                                    DialogHelper.alert(this@uiTurbo5, message) {
                                        this.setTitle("Gagal")
                                        this.setPositiveButton(android.R.string.yes, {

                                        })
                                    }.show()

                            // A failure reply stops the countdown and hides the animation, result
                            // view and timer.
                            lottieRead.visibility = View.GONE
                            webView.visibility = View.GONE
                            timerText.visibility = View.GONE
                            countDownTimer?.cancel()
                            timeout = 30

                        }

                    }
                }
            }

        val filter = IntentFilter(RoosterConnectionService.action())
        // From Tiramisu on, registration needs an export flag, and RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(smsReceiver, filter)
        }
    }

    /**
     * The fourth '~'-separated field of buildDeviceTokens is compared with the entered PIN, so
     * that string needs at least four fields. Example: "a~b~c~1234" accepts only "1234". On a
     * match, the check template is filled, sent, and the countdown starts.
     */
    fun submitPin(ctx: Context, PinNya: String) {

        val text = buildDeviceTokens(ctx)

        val parts = text.split("~")

        if (parts[3] != PinNya) {
            val dialog = DialogHelper.alert(this, "Pin yang kamu masukan salah") {
                this.setTitle("Gagal")
                this.setPositiveButton(android.R.string.yes, {

                })

            }.show() as AlertDialog

            // Made non-cancelable after show(), so only its button closes it.
            dialog.setCancelable(false)

        } else {

            // An empty index field puts "1" in [n]. Example: an amount typed as "50.000" becomes
            // "50000" in [nominal].
            val template=if(edtIndexD.text.toString()=="") {
                kodeCekRaw.toString().replace("[kode]", cekCode)
                    .replace("[tujuan]", edtNomor.text.toString())
                    .replace("[pin]", edtPinD.text.toString())
                    .replace(
                        "[nominal]",
                        edtNomor2.text.toString().replace(",", "").replace(".", ""))
                    .replace("[n]","1")
            } else {
                kodeCekRaw.toString().replace("[kode]", cekCode)
                    .replace("[tujuan]", edtNomor.text.toString())
                    .replace("[pin]", edtPinD.text.toString())
                    .replace(
                        "[nominal]",
                        edtNomor2.text.toString().replace(",", "").replace(".", ""))
                    .replace("[n]", edtIndexD.text.toString())
            }

            // Example: the filled text "CEKA1.0812345.1234" sets cekCode to "CEKA1", which the
            // success reply then sends to requestCheck.
            cekCode=template.split(".")[0]

            val result = transactionSender.sendMessage(ctx, template)

            // Only a send result of 1 starts the waiting animation and countdown; any other result
            // just shows a toast.
            if(result==1){
                lottieRead.visibility=View.VISIBLE
                // This counts 30000 ms in 1000 ms ticks. Each tick lowers timeout before showing
                // it, so the first tick shows 29.
                // A countdown still running from an earlier check stops, so only one counts down.
                countDownTimer?.cancel()
                countDownTimer=object : CountDownTimer(30000,1000){
                    // Expiry without a reply hides the waiting UI and resets timeout, but leaves
                    // the button in check mode.
                    override fun onFinish() {
                        lottieRead.visibility=View.GONE
                        timerText.visibility=View.GONE
                        timeout=30

                        val toast= Toast.makeText(this@uiTurbo5,"Waktu Habis Silahkan Cek Ulang beberapa saat lagi.",
                            Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        timerText.visibility=View.VISIBLE
                        timeout--
                        timerText.text="Menunggu Sampai $timeout Detik Lagi"

                        Log.v("CountDown",timeout.toString())
                    }
                }
                countDownTimer?.start()
            }
            else{
                var toast=Toast.makeText(this,"Tak dapat terhubung ke Server",Toast.LENGTH_SHORT)
                toast.show()
            }


        }
    }


    /**
     * Builds the plaintext from the check path, the device tokens and the Jakarta time, followed
     * by "~code~destination~", with no separator between the path and the tokens. It encrypts the
     * result and sends it as the single argument of getBalance.
     */
    fun requestCheck(ctx: Context, mKodeProduk: String, mTujuan: String) {



        val text = buildDeviceTokens(ctx)


        val base = ApiEndpoints.checkAllPath


        val clean = base+text + getJakartaDateTime() + "~" + mKodeProduk + "~" + mTujuan + "~"


        val ciphertext = encrypt(clean)


        val call = RetrofitProvider().getApiService().getBalance(ciphertext)



        call.enqueue(object : ApiCallback<BaseResponse> {


            // A failed call clears the waiting UI and the result view and resets the countdown
            // state, so the user stays in check mode.
            override fun onFailure(call: ApiCall<BaseResponse>?, error: Throwable?) {


                lottieRead.visibility=View.GONE
                webView.visibility=View.GONE
                timerText.visibility=View.GONE
                countDownTimer?.cancel()
                timerText.text="Menunggu Sampai 0 Lagi"
                timeout=30


            }

            @SuppressLint("SetJavaScriptEnabled")
            override fun onResponse(call: ApiCall<BaseResponse>?, response: ApiResponse<BaseResponse>?) {


                lottieRead.visibility=View.GONE


                // A response without a body goes through onFailure with the HTTP code, getting the
                // same reset.
                val body=response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))

                nominal=body.amount.toString()




                // JavaScript and DOM storage are on for the returned HTML, while file access and
                // caching are off.
                val webSetting = webView.settings
                webSetting.javaScriptEnabled = true
                webSetting.domStorageEnabled = true
                webSetting.allowFileAccess = false
                webSetting.allowFileAccessFromFileURLs = false
                webSetting.allowUniversalAccessFromFileURLs = false
                webSetting.blockNetworkImage = false
                webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
                webSetting.setSupportZoom(false)
                webView.requestFocusFromTouch()
                webView.isDrawingCacheEnabled=true



                // The HTML is loaded from memory with a base URL pointing at the app's asset
                // folder.
                webView.loadDataWithBaseURL("file:android_asset/", body.html.toString(), "text/html", "utf-8", null);


                // Switching the label to "Lanjutkan" routes the next btnCek press to payment
                // confirmation.
                btnByrLangsung.visibility=View.GONE
                btnCek.text="Lanjutkan"
                btnCek.layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT

                timerText.visibility=View.GONE
                countDownTimer?.cancel()
                timerText.text="Menunggu Sampai 0 Lagi"
                timeout=30

                // A zero or "null" amount puts the label back to "Cek Tagihan", so the next press
                // runs a new check instead of paying.
                if(nominal=="0" || nominal=="null"){
                    btnCek.text="Cek Tagihan"
                }


            }


        })


    }

}
