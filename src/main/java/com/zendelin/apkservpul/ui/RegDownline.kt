/*
 * Collects a new reseller's details in a form, asks for a PIN in a custom dialog, and sends a
 * filled-in registration message to the server. The send handler in onCreate checks the five
 * fields in order, then builds the PIN dialog and assigns the dialog's views to the lateinit
 * fields. Only after that does it call submitRegistration, which reads pinField.
 * submitRegistration checks the PIN against a "~"-separated token string and substitutes the form
 * values into a stored template before sending. If sending fails, the user can retry or hand the
 * same text to an SMS app, addressed to a number looked up from the device phone prefix.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.uctronik2.R
import unnamed.ArsSatuDbHelper
import unnamed.DialogBuilder
import unnamed.DialogHelper
import unnamed.MessageBroadcaster
import unnamed.OperatorInfo
import unnamed.OperatorModel
import unnamed.buildDeviceTokens
import unnamed.getPrimaryAccountSuffix
import unnamed.getValueForId

/**
 * RegDownline: Form registrasi reseller baru
 */
class RegDownline : AppCompatActivity() {

    /**
     * sendButton, cancelButton, pinField and indexField are assigned only when the PIN dialog is
     * built, so they must not be read before the first successful validation.
     */
    private lateinit var sendButton: Button
    private lateinit var cancelButton: Button
    private lateinit var pinField: EditText
    private lateinit var indexField: EditText
    private lateinit var idField: EditText
    private lateinit var nameField: EditText
    private lateinit var addressField: EditText
    private lateinit var phoneField: EditText
    private lateinit var differenceField: EditText
    private var pendingPin = ""
    private var pendingId = ""
    private val client = MessageBroadcaster()

    /**
     * Dialog Builder Helper untuk fitur Gagal PIN
     */
    private object PinFailureDialog {

        // Passed as a function reference to DialogHelper.alert; it sets the title and an OK button
        // that only closes the alert.
        fun showFailure(builder: DialogBuilder<DialogInterface>) {
            builder.apply {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) {
                }
            }
        }
    }

    /**
     * Used as the neutral "Batal" button; a dialog button closes its dialog by itself, so no
     * handler body is needed.
     */
    private object EmptyClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_reg_downline)
        getPrimaryAccountSuffix(this).split("~")
        // The title always comes from the override_name string, because index 0 of the array is
        // that resource.
        supportActionBar!!.setTitle(
            arrayOf(getString(R.string.override_name), "Daftar Reseller Baru")[0],
        )
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        idField = findViewById(R.id.edtRegdID)
        nameField = findViewById(R.id.edtRegdNama)
        addressField = findViewById(R.id.edtRegdAlamat)
        phoneField = findViewById(R.id.edtRegdHP)
        differenceField = findViewById(R.id.edtRegdSelisih)
        findViewById<Button>(R.id.btnBatal).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnKirim).setOnClickListener {
            // Fields are checked in the order name, address, ID, phone, difference. Only the first
            // empty one is reported, in an alert that cannot be cancelled and whose OK moves focus
            // back to that field. Text made only of spaces is not empty, so it passes.
            if (nameField.text.toString() == "") {
                DialogHelper.alert(this, "Nama masih kosong \n saran : \n Isi dengan nama anda atau nama Outlet yang anda inginkan", null) {
                    setTitle("Isian Kosong")
                    setPositiveButton(android.R.string.yes) {
                        nameField.requestFocus()
                    }
                }.show().setCancelable(false)
            } else if (addressField.text.toString() == "") {
                DialogHelper.alert(this, "Alamat masih kosong", null) {
                    setTitle("Isian Kosong")
                    setPositiveButton(android.R.string.yes) {
                        addressField.requestFocus()
                    }
                }.show().setCancelable(false)
            } else if (idField.text.toString() == "") {
                DialogHelper.alert(this, "ID masih kosong", null) {
                    setTitle("Isian Kosong")
                    setPositiveButton(android.R.string.yes) {
                        idField.requestFocus()
                    }
                }.show().setCancelable(false)
            } else if (phoneField.text.toString() == "") {
                DialogHelper.alert(this, "HP masih kosong", null) {
                    setTitle("Isian Kosong")
                    setPositiveButton(android.R.string.yes) {
                        phoneField.requestFocus()
                    }
                }.show().setCancelable(false)
            } else if (differenceField.text.toString() == "") {
                DialogHelper.alert(this, "Selisih masih kosong", null) {
                    setTitle("Isian Kosong")
                    setPositiveButton(android.R.string.yes) {
                        differenceField.requestFocus()
                    }
                }.show().setCancelable(false)
            } else {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    0,
                )
                // By this point the keyboard has been forced open for PIN entry. The dialog cannot
                // be cancelled, so the user must leave through its Kirim or Batal button.
                val dialogInstance = MaterialDialog.Builder(this)
                    .customView(R.layout.dialog_pin, true)
                    .cancelable(false)
                    .backgroundColorRes(R.color.transparant)
                    .build()
                dialogInstance.show()
                this.sendButton = dialogInstance.customView!!.findViewById(R.id.btnKirimD)
                this.cancelButton = dialogInstance.customView!!.findViewById(R.id.btnBatalD)
                this.pinField = dialogInstance.customView!!.findViewById(R.id.edtPinD)
                this.indexField = dialogInstance.customView!!.findViewById(R.id.edtIndexD)
                val tvIndexD: TextView = dialogInstance.customView!!.findViewById(R.id.tvIndexD)
                // This form has no index field, so the index input and its label are hidden.
                indexField.visibility = View.GONE
                tvIndexD.visibility = View.GONE
                this.cancelButton.setOnClickListener {
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,)
                    dialogInstance.dismiss()
                }
                this.sendButton.setOnClickListener {
                    // The keyboard is hidden and the dialog dismissed before submitting, so any
                    // result alert appears over the activity rather than over the PIN dialog.
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,)
                    dialogInstance.dismiss()
                    submitRegistration(this, pinField.text.toString(),)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Both the platform home id and the app's own home id close the screen.
        if (id == android.R.id.home || id == R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Mengirim data registrasi baru ke server.
     */
    fun submitRegistration(ctx: Context, pin: String) {
        // The token string is split on "~". Field 3 is compared with the PIN and field 2 is used
        // as the phone number, so at least four fields are expected.
        val info = buildDeviceTokens(ctx)
        val items = info.split("~")
        if (items[3] != pin) {
            DialogHelper.alert(this, "Pin yang kamu masukan salah", null, PinFailureDialog::showFailure)
                .show()
                .setCancelable(false)
        } else {
        // Template 5 holds placeholders. String.replace swaps every occurrence of each placeholder
        // with the matching field's current text.
        val msg: String = getValueForId("5", this).toString()
        var messageout = msg.replace("[koderesellerbaru]", idField.text.toString(),)
        messageout = messageout.replace("[namaresellerbaru]", nameField.text.toString(),)
        messageout = messageout.replace("[alamat]", addressField.text.toString(),)
        messageout = messageout.replace("[hpresellerbaru]", phoneField.text.toString(),)
        messageout = messageout.replace("[selisih]", differenceField.text.toString(),)
        // pinField holds the text that was passed in as pin, including when "Coba Lagi" calls this
        // method again.
        messageout = messageout.replace("[pin]", pinField.text.toString(),)
        // Only a result of 1 counts as success; any other value opens the connection-failure
        // alert.
        val result: Int = client.sendMessage(ctx, messageout)
            if (result == 1) {
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("SUKSES")
                builder.setMessage("Transaksi Anda Kami Terima")
                // Closing the screen only after OK keeps the success message visible.
                builder.setPositiveButton("Ok") { dialog, which ->
                    finish()
                }
                val dialog = builder.create()
                dialog.show()
            } else {
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("Koneksi Gagal")
                builder.setMessage("Sambungan ke server terputus, transaksi via online tak dapat diproses.\nSilahkan klik Coba lagi jika ingin mencoba atau klik Trx Via SMS jika Internet anda bermasalah")
                builder.setNeutralButton("Batal", EmptyClickListener)
                // Retrying runs the whole method again, including the PIN check and a fresh send.
                builder.setPositiveButton("Coba Lagi") { dialog, which ->
                    submitRegistration(this, pin)
                }
                builder.setNegativeButton("Trx Via SMS") { dialog, which ->
                    val manager = ArsSatuDbHelper(ctx)
                // Cari nomor tujuan SMS dari prefix nomor HP
                val hlrName = items[2].replace(" ", "").replace("-", "").replaceFirst(Regex("^\\+?62"), "0").take(4)
                val hlrList: List<OperatorInfo?> = manager.getOperatorByHlr(hlrName)
                    var operatorName = ""
                    // When the lookup returns several rows, the last one decides the name. An
                    // empty list leaves the name as "".
                    for (item in hlrList) {
                        operatorName = if (item!!.operator == "") "" else item.operator.toString()
                    }
                val centerList: List<OperatorModel?> = manager.getCenterByOpr(operatorName)
                    var centerNumber = ""
                    // Like the operator loop, the last centre row wins. If nothing matches, the
                    // SMS opens with no recipient.
                    for (item in centerList) {
                        centerNumber = if (item!!.operator == "") "" else item.operator.toString()
                    }
                    // An sms: URI with ACTION_VIEW opens the messaging app with the recipient and
                    // body prefilled, so the user still has to send it there.
                    val smsMsg = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", centerNumber, null))
                    smsMsg.putExtra("sms_body", messageout)
                    startActivity(smsMsg)
                    finish()
                    // After handing off to the SMS app, finishAffinity closes this activity and
                    // the ones below it in the task.
                    finishAffinity()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }
}
