/*
 * Collects a downline code, an amount and a payment kind, asks for the PIN in a dialog, and sends
 * a templated transfer message, offering an SMS compose screen when sending does not return 1.
 * onCreate starts an asynchronous downline fetch that fills the items list in place, and that same
 * list is given to the picker dialog. The send button writes the chosen payment code into the
 * payment field, and submitTransfer later puts it into the template. Between onResume and onPause,
 * a receiver shows any broadcast message body in an info dialog.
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
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiResponse
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.DialogHelper
import unnamed.MessageBroadcaster
import unnamed.RetrofitProvider
import unnamed.ResellerListResponse
import unnamed.attachTerbilangWatcher
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime
import unnamed.OperatorDialog
import unnamed.OnOperatorSelectedListener

class uiTransfer : AppCompatActivity() {
    private lateinit var edtNomorTS: EditText
    private lateinit var edtJumlah: EditText
    private lateinit var tvTerbilang: TextView
    private lateinit var btnKirim: Button
    private lateinit var mBtnKirimD: Button
    private lateinit var mBtnBatalD: Button
    private lateinit var mEdtPinD: EditText
    private lateinit var mEdtIndexD: EditText
    private lateinit var downlinePicker: OperatorDialog

    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Holds entries in "code | name" form. fetchDownlines clears and refills it, and the picker
     * listener splits each entry back on the same separator.
     */
    private val items = ArrayList<String>()
    /**
     * Code that replaces [payment]: empty for cash, "H", "B", or "Nihil" when no radio button is
     * checked. Every press of the send button sets it again.
     */
    private var payment: String = ""
    private var requestId = ""
    /**
     * Template read from config row "3". It is a field, so a lookup that returns no rows leaves
     * the previous value in place, which starts as empty.
     */
    private var smsContent = ""
    private var paymentMeth = ""
    /**
     * submitTransfer counts a sendMessage result of exactly 1 as delivered and any other value as
     * a failed connection.
     */
    private val actionBroadcaster = MessageBroadcaster()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_transfer)
        val actionBar = supportActionBar!!
        val titles = arrayOf(getString(R.string.override_name), "Transfer Saldo")

        actionBar.title = titles[0]
        actionBar.subtitle = titles[1]
        actionBar.setDisplayHomeAsUpEnabled(true)

        val iBtnKontakTS: ImageButton = findViewById(Ids.iBtnKontakTS)
        edtNomorTS = findViewById(Ids.edtNomorTS)
        edtJumlah = findViewById(Ids.edtJumlah)
        tvTerbilang = findViewById(Ids.tvTerbilang)
        val mTvNamaAgen: TextView = findViewById(Ids.tvNamaAgen)
        val mRdCashe: RadioButton = findViewById(Ids.rdCash)
        val mRdHutang: RadioButton = findViewById(Ids.rdHutang)
        val mRdBayar: RadioButton = findViewById(Ids.rdBayar)

        attachTerbilangWatcher(edtJumlah, tvTerbilang)

        btnKirim = findViewById(Ids.btnKirim)
        // The request finishes later, so the picker lists only the entries that have arrived by
        // the time it is opened.
        fetchDownlines(this@uiTransfer)
        downlinePicker = OperatorDialog(this, items, "Pilih Downline", "List Agen anda")

        downlinePicker = OperatorDialog(this@uiTransfer, items, "Pilih Downline", R.style.DialogAnimations_SmileWindow, "Tutup")

        downlinePicker.setOnOperatorSelectedListener(object : OnOperatorSelectedListener {
            override fun onSelected(item: String, position: Int) {

                // The entry is split on the separator that fetchDownlines uses: m[0] fills the ID
                // field and m[1] the name label. An entry without " | " would have no m[1] and
                // would throw.
                val m = item.split(" | ")
                edtNomorTS.setText(m[0])
                mTvNamaAgen.setText(m[1])

            }
        })

        iBtnKontakTS.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                downlinePicker.show()
            }

        })

        btnKirim.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                val tokens = buildDeviceTokens(this@uiTransfer).split("~")
                // The first checked radio button wins. For example, with Hutang checked, payment
                // becomes "H" and paymentMeth becomes "Hutang". With none checked, payment becomes
                // "Nihil", and the check below rejects it.
                when {
                    mRdCashe.isChecked -> {
                        payment = ""
                        paymentMeth = "Case"
                    }
                    mRdHutang.isChecked -> {
                        payment = "H"
                        paymentMeth = "Hutang"
                    }
                    mRdBayar.isChecked -> {
                        payment = "B"
                        paymentMeth = "Bayar"
                    }
                    mRdCashe.isChecked -> {
                    }
                    mRdHutang.isChecked -> {
                    }
                    mRdBayar.isChecked -> {
                    }
                    else -> payment = "Nihil"
                }


                // The checks run in order: empty agent ID, then no payment kind, then empty
                // amount. Only the first failing check shows its toast, and the PIN dialog opens
                // only when all three pass.
                if (edtNomorTS.text.toString() == "") {

                    val toast = Toast.makeText(this@uiTransfer, " ID Agen Masih Kosong", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    when {
                        payment == "Nihil" -> {
                            val toast = Toast.makeText(this@uiTransfer, "Pilih Cash / Hutang", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        edtJumlah.text.toString() == "" -> {
                            val toast = Toast.makeText(this@uiTransfer, "Jumlah Transfer Masih Kosong", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        else -> {
                            // The soft keyboard is forced open so the PIN can be typed straight
                            // away. Both dialog buttons hide it again before dismissing.
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                            imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0)
                            val dialog = MaterialDialog.Builder(this@uiTransfer)
                                    .customView(R.layout.dialog_pin, true)
                                    .cancelable(false)
                                    .backgroundColorRes(R.color.transparant)
                                    .build()

                            dialog.show()
                            // These views come from the dialog's custom view after show(). The
                            // lateinit fields are assigned again each time a new dialog is built.
                            mBtnKirimD = dialog.customView!!.findViewById(R.id.btnKirimD)
                            mBtnBatalD = dialog.customView!!.findViewById(R.id.btnBatalD)
                            mEdtPinD = dialog.customView!!.findViewById(R.id.edtPinD)
                            mEdtIndexD = dialog.customView!!.findViewById(R.id.edtIndexD)
                            val tvIndexD = dialog.customView!!.findViewById<TextView>(R.id.tvIndexD)

                            // The index field and its label are hidden, so the PIN is the only
                            // input this dialog uses.
                            mEdtIndexD.visibility = View.GONE
                            tvIndexD.visibility = View.GONE
                            mBtnBatalD.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(p0: View?) {
                                    this@uiTransfer.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                                    imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)
                                    dialog.dismiss()
                                }
                            })
                            mBtnKirimD.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(p0: View?) {
                                    this@uiTransfer.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                                    imm.hideSoftInputFromWindow(mEdtPinD.windowToken, 0)
                                    dialog.dismiss()
                                    // The PIN dialog is dismissed first because submitTransfer
                                    // opens its own result dialogs.
                                    submitTransfer(this@uiTransfer, mEdtPinD.text.toString())
                                }
                            })

                        }
                    }
                }
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Both home IDs close the activity and return true. Any other item goes to the superclass.
        when (item.itemId) {
            android.R.id.home ->

                finish()
            R.id.home ->

                finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        finish()

        super.onBackPressed()
    }

    /**
     * Used for the Batal button, which does nothing more than close the failure dialog.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {}
    }

    /**
     * Checks the PIN against the device tokens, fills the config template, and sends the result
     * through actionBroadcaster. The outcome is a success dialog that closes the activity, or a
     * failure dialog with retry and SMS options.
     */
    fun submitTransfer(ctx: Context, PinNya: String) {
        val tokens = buildDeviceTokens(ctx).split("~")
        val dbHandling = ArsSatuDbHelper(ctx)
        // The PIN must equal the fourth "~"-separated token. For example, the tokens "a~b~c~1234"
        // accept only "1234". A mismatch shows an error and returns before anything is sent.
        if (tokens[3] != PinNya) {
            val dialog = DialogHelper.alert(this, "Pin yang kamu masukan salah", null) {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) { }
            }.show()
            dialog.setCancelable(false)
            return
        }

        // After the loop, smsContent holds the operator value of the last returned row, or "" when
        // that value is empty.
        for (mPay in dbHandling.getConfigById("3")) {
            if (mPay.operator == "")
                smsContent = ""
            else
                smsContent = mPay.operator.toString()
        }

        // Example: code "R01", payment "H" and amount "1.500.000" fill [kodereseller] with "R01"
        // and [payment] with "H". [nominal] becomes "1500000" because commas and dots are removed,
        // and [pin] gets the entered PIN.
        val template = smsContent.toString()
                .replace("[kodereseller]", edtNomorTS.text.toString())
                .replace("[payment]", payment)
        val message = template.replace("[nominal]",
                edtJumlah.text.toString().replace(",", "").replace(".", "")
        ).replace("[pin]", PinNya)
        val delivered = actionBroadcaster.sendMessage(ctx, message)
        if (delivered == 1) {
            val adb = android.support.v7.app.AlertDialog.Builder(this)
            adb.setTitle("SUKSES")
            adb.setMessage("Transaksi Anda Kami Terima")
            adb.setCancelable(false)
            adb.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })

            adb.create().show()

        }
        else {
            val adb = android.support.v7.app.AlertDialog.Builder(this)
            adb.setCancelable(false)
            adb.setTitle("Koneksi Gagal")
            adb.setMessage("Sambungan ke server terputus, transaksi via online tak dapat diproses.\nSilahkan klik Coba lagi jika ingin mencoba atau klik Trx Via SMS jika Internet anda bermasalah")

            adb.setNeutralButton("Batal", NoOpClickListener)

            adb.setPositiveButton("Coba Lagi", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // A retry runs the whole method again with the same PIN, so the tokens and
                    // template are read afresh.
                    submitTransfer(this@uiTransfer, PinNya)

                }
            })

            adb.setNegativeButton("Trx Via SMS", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                        val smsDbHelper = ArsSatuDbHelper(ctx)

                        // The third "~"-separated device token is used as the phone number for the
                        // operator lookup.
                        val phone = tokens[2]
                        // Maps the phone token to its local four-character prefix: a leading "+62"
                        // or "62" becomes "0", so "+6281..." and "6281..." give "0812", and
                        // "0812..." stays as it is.
                        val phoneCode = phone.replace(" ", "").replace("-", "").replaceFirst(Regex("^\\+?62"), "0").take(4)
                    var operator = ""
                    // As with the template, the last matching row wins, and operator stays "" when
                    // there are no rows.
                    for (mOperate in smsDbHelper.getOperatorByHlr(phoneCode)) {
                        if (mOperate.operator == "")
                            operator = ""
                        else
                            operator = mOperate.operator.toString()
                    }

                    var smsCenter = ""
                    // The SMS destination is read from the operator field of the center row for
                    // the operator found above.
                    for(cCenter in smsDbHelper.getCenterByOpr(operator)){
                        if (cCenter.operator == "")
                            smsCenter= ""
                        else
                            smsCenter = cCenter.operator.toString()
                    }

                        // Opens an SMS app addressed to smsCenter with the message already filled
                        // in. The activity then finishes whether or not the user sends it.
                        val sms = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsCenter, null))

                        sms.putExtra("sms_body", message)
                        startActivity(sms)
                    finish()
                }
            })

            adb.show()
        }

    }



    /**
     * The request token encrypts the downline path, the raw device token string, the current
     * timestamp and a fixed "~semua~1~5000" suffix. The call runs asynchronously, and a failure
     * only shows a toast.
     */
    fun fetchDownlines(ctx: Context) {
        val tokens = buildDeviceTokens(ctx)
        val timestamp = getJakartaDateTime()
        val token = encrypt(ApiEndpoints.downlinePath + tokens + timestamp + "~semua~1~5000")

        val service = RetrofitProvider().getApiService()
        val call = service.getPaymentOptions(token)

        call.enqueue(object : ApiCallback<ResellerListResponse?> {

            override fun onFailure(call: ApiCall<ResellerListResponse?>, t: Throwable) {
                Toast.makeText(ctx, "Internet tak tersedia \n Gagal mengambil data", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: ApiCall<ResellerListResponse?>, response: ApiResponse<ResellerListResponse?>?) {
                // When the body or its items are null, the list is left as it is. A non-null list,
                // even an empty one, clears the entries first.
                if (response != null) {

                    val mItems = response.body()?.items
                    mItems?.let {
                        items.clear()
                        for (mDownline in mItems) {
                            items.add(mDownline.resellerCode + " | " + mDownline.resellerName)
                        }
                    }
                }
            }
        })
    }

    /**
     * This pairs with the registration in onResume, so the receiver is active only while the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }


    override fun onResume() {
        super.onResume()
        // A new receiver is created on every resume, replacing the one that onPause unregistered.
        broadcastReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == RoosterConnectionService.action()) {
                    val body = intent.getStringExtra(RoosterConnectionService.bodyExtra())

                    DialogHelper.alert(this@uiTransfer, body, null) {
                        setTitle("Info")
                        setPositiveButton(android.R.string.yes) { }
                    }.show()

                }
            }

        }

        val filter = IntentFilter(RoosterConnectionService.action())
        // On Android 13 and later the export flag is passed, and RECEIVER_NOT_EXPORTED stops
        // broadcasts from other apps reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver,filter)
        }
    }
}
