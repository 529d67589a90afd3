/*
 * Drives the login screen. A click checks three fields, joins them with device identity, a
 * timestamp and the app version into one '~' string, encrypts it and sends it through the Retrofit
 * service. The server's status string chooses a dialog: some lead to verification or the main
 * menu, and a block ends the process. Device ids are read once in onCreate, before any click can
 * build a payload. Startup also requests the registration format, whose callback can show the
 * register button; each request shows a loader that both callbacks dismiss.
 */
package com.zendelin.apkservpul.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.BaseResponse
import unnamed.DialogBuilder
import unnamed.DialogHelper
import unnamed.LottieDialog
import unnamed.MessageBroadcaster
import unnamed.RetrofitProvider
import com.zendelin.uctronik2.R as ViewIds
import unnamed.encrypt
import unnamed.getJakartaDateTime
import unnamed.setLogoImage

class uiLogin : AppCompatActivity() {

    /**
     * Set by readDeviceIds; it stays "" when the identifier can't be read, and is then sent empty.
     */
    private var imei: String = ""
    private var device_info: String = ""
    private var device_model: String = ""
    /**
     * versionCode and appVersion are the last two '~' fields of the login payload.
     */
    private var versionCode = 221
    private var appVersion = "3.0.1"
    /**
     * Built at field initialization with the activity as context; it is used only to store the
     * reseller on a "verifikasi" status.
     */
    private val database = ArsSatuDbHelper(this)

    private val helper = MessageBroadcaster()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_login)


        // Must run before any login click, because the payload reads imei, device_info and
        // device_model.
        readDeviceIds()

        val idReseller = findViewById<EditText>(ViewIds.id.edtIdReseller)
        val nomorHP = findViewById<EditText>(ViewIds.id.edtHP)
        val pinD = findViewById<EditText>(ViewIds.id.edtPinD)
        val btnMasuk = findViewById<Button>(ViewIds.id.btnMasuk)
        val webReport = findViewById<TextView>(ViewIds.id.tvWebReport)
        val btnDaftar = findViewById<Button>(ViewIds.id.btnDaftar)
        val logoImage = findViewById<ImageView>(ViewIds.id.imgLogo)

        setLogoImage(logoImage)

        btnMasuk.setOnClickListener {
            // The checks run in order and stop at the first blank field, so only one toast
            // appears; input made only of spaces counts as blank.
            if (idReseller.text.toString().trim() == "") {
                Toast.makeText(this@uiLogin, "ID Reseller Masih Kosong", Toast.LENGTH_SHORT).show()
            } else if (nomorHP.text.toString().trim() == "") {
                Toast.makeText(this@uiLogin, "Nomor HP Masih Kosong", Toast.LENGTH_SHORT).show()
            } else if (pinD.text.toString().trim() == "") {
                Toast.makeText(this@uiLogin, "PIN Masih Kosong", Toast.LENGTH_SHORT).show()
            } else {
                // The loader is not cancelable, so it covers the screen until a callback dismisses
                // it.
                val lottieDialog = LottieDialog().withAnimation("loader.json",true)
                lottieDialog.setCancelable(false)
                lottieDialog.show(fragmentManager, "lottieDialog2")
                val prefix = ApiEndpoints.loginPath + "~"
                // Only the reseller ID is uppercased, so "ab12" is sent as "AB12"; the phone and
                // PIN go in as typed, untrimmed.
                val idResellerValue = idReseller.text.toString().uppercase()
                // Login fields are joined with '~' and encrypted before sending
                val dataParamQO = "$prefix${idResellerValue}~${nomorHP.text}~${pinD.text}~${imei}~${getJakartaDateTime()}~${device_info}~${device_model}~${"belum berfugsi"}~$versionCode~$appVersion"

                val encOpDataP = encrypt(dataParamQO)

                val call = RetrofitProvider().getApiService().getAccountInfo(encOpDataP)
                call.enqueue(object : ApiCallback<BaseResponse> {
                    override fun onResponse(
                        call: ApiCall<BaseResponse>,
                        response: ApiResponse<BaseResponse>?
                    ) {
                        // A null response or body leaves both values null, so no branch matches
                        // and only the loader closes; when the message is null, message.toString()
                        // shows the text "null".
                        val message = response?.body()?.message
                        val status = response?.body()?.status
                        lottieDialog.dismiss()
                        // Each status string picks one dialog; a status not listed shows nothing.
                        if (status == "salahpin") {

                            DialogHelper.alert(this@uiLogin, message.toString()) {
                                setTitle("Salah ID dan Pin")
                                setPositiveButton(android.R.string.yes) {
                                    Toast.makeText(
                                        this@uiLogin,
                                        "Mohon periksa kembali",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }.show()
                        } else if (status == "salahhp") {
                            DialogHelper.alert(this@uiLogin, message.toString()) {
                                setTitle("Salah Hp")
                                setPositiveButton(android.R.string.yes) {
                                    Toast.makeText(
                                        this@uiLogin,
                                        "Mohon periksa kembali",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }.show()

                        } else if (status == "blokir") {
                            // BlockedDialog's OK ends the whole process.
                            DialogHelper.alert(this@uiLogin, message.toString(), function = BlockedDialog).show()
                        } else if (status == "imeiada") {
                            DialogHelper.alert(this@uiLogin, message.toString()) {
                                setTitle("Sudah Login")
                                setPositiveButton(android.R.string.yes) {
                                    Toast.makeText(
                                        this@uiLogin,
                                        "Mohon periksa kembali",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }.show()
                        } else if (status == "verifikasi") {
                            val idResellerV = idReseller.text.toString().uppercase()
                            val nomorHPV = nomorHP.text.toString()
                            val pinDV = pinD.text.toString()
                            // A result of -1 from insertReseller counts as failure; the fourth
                            // value is stored empty.
                            val mes = if (database.insertReseller(idResellerV, nomorHPV, pinDV, "").toInt() == -1) {
                                "Data not added"
                            } else {
                                "Data added successfully"
                            }
                            Toast.makeText(this@uiLogin, mes, Toast.LENGTH_SHORT).show()

                            // The dialog is made non-cancelable, so only OK leaves it; OK opens
                            // verification with the extra "login"="on" and closes the login
                            // screen.
                            val dialog = DialogHelper.alert(this@uiLogin, message.toString()) {
                                setTitle("Verifikasi")
                                setPositiveButton(android.R.string.yes) {
                                    val mIntent = Intent(this@uiLogin, uiVerifikasi::class.java)
                                    val mBundle = Bundle()
                                    mBundle.putString("login", "on")
                                    mIntent.putExtras(mBundle)
                                    startActivity(mIntent)
                                    finish()
                                }
                            }.show() as AlertDialog
                            dialog.setCancelable(false)

                        } else if (status == "loginverhasil") {
                            DialogHelper.alert(this@uiLogin, message.toString()) {
                                setTitle("Berhasil")
                                setPositiveButton(android.R.string.yes) {
                                    // finish() means Back does not return to the login screen
                                    // after success.
                                    val mIntent = Intent(this@uiLogin, uiMenuUtama::class.java)
                                    startActivity(mIntent)
                                    finish()
                                }
                            }.show()

                        }
                    }

                    override fun onFailure(call: ApiCall<BaseResponse>, t: Throwable) {
                        lottieDialog.dismiss()
                        // FailedDialog's OK ends the process instead of allowing a retry.
                        DialogHelper.alert(this@uiLogin, "Gagal menghubungi Server mohon masuk kembali beberapa saat", function = FailedDialog).show()
                    }
                })
            }
        }

        // Registration is opened without finish(), so Back returns here; the web report link below
        // closes this screen instead.
        btnDaftar.setOnClickListener {
            val intent = Intent(this@uiLogin, uiRegAuto::class.java)
            startActivity(intent)

        }

        webReport.setOnClickListener {
            val intent = Intent(this@uiLogin, uiWebView::class.java)
            startActivity(intent)
            finish()
        }

        // Runs on every creation and shows a second loader under the same tag as the login loader.
        this.fetchRegFormat(this)
    }

    /**
     * The prefix check is case-sensitive. For example, maker "maker" with model "X1" gives "Maker
     * X1", while model "maker X1" gives "Maker X1" with no repeated maker.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Null or empty input gives ""; only the first character changes, so "abc" becomes "Abc" and
     * "Abc" stays as it is.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    /**
     * The fields are static, so the Any() receiver is ignored; a field that can't be read keeps -1
     * and never matches. Example on SDK 28: "OS: android : 9 : P : sdk=28".
     */
    fun getOsInfo(): String {
        val sb = StringBuilder()
        sb.append("android : ").append(Build.VERSION.RELEASE)
        // Look up the codename whose constant matches the running SDK level
        for (field in Build.VERSION_CODES::class.java.fields) {
            val name = field.name
            var value = -1
            try {
                value = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            if (value == android.os.Build.VERSION.SDK_INT) {
                sb.append(" : ").append(name).append(" : ").append("sdk=").append(value)
            }
        }
        return "OS: $sb"
    }

    /**
     * The permission lint is suppressed: without READ_PHONE_STATE (or from Android 10 on, or
     * without telephony) the IMEI cannot be read and stays "".
     */
    @SuppressLint("MissingPermission")
    fun readDeviceIds() {
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // Both branches set device_info and device_model the same way; only the IMEI getter
        // differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A SecurityException and a null result both give "".
            imei = try { telephonyManager.imei } catch (e: SecurityException) { null } ?: ""
            device_info = getOsInfo()
            device_model = getDeviceName()
        } else {
            @Suppress("DEPRECATION")
            imei = try { telephonyManager.deviceId } catch (e: SecurityException) { null } ?: ""
            device_info = getOsInfo()
            device_model = getDeviceName()
        }

    }

    /**
     * Sends fixed filler fields plus the current time; RegFormatCallback saves the format and can
     * show btnDaftar.
     */
    fun fetchRegFormat(ctx: Context) {
        val lottieDialog = LottieDialog().withAnimation("loader.json",true)
        lottieDialog.setCancelable(false)
        lottieDialog.show(fragmentManager, "lottieDialog2")
        val btnRegister = findViewById<Button>(ViewIds.id.btnDaftar)
        val prefix = ApiEndpoints.registerPath + "~"
        val data = prefix + "Tiz~Tiz~Tiz~Tiz~" + getJakartaDateTime()
        val encData = encrypt(data)

        val call = RetrofitProvider().getApiService().getCategoryList(encData)
        call.enqueue(RegFormatCallback(lottieDialog, ctx, btnRegister))
    }
}

/**
 * Not cancelable, so Back can't dismiss it; OK ends the process with status 1.
 */
private val BlockedDialog: DialogBuilder<out DialogInterface>.() -> Unit = {
    setTitle("Blokir")
    setCancelable(false)
    setPositiveButton(android.R.string.yes, BlockedExitAction)

}

/**
 * Ends the whole process with status 1 rather than only finishing the activity.
 */
private val ExitOnOkAction: (DialogInterface) -> Unit = { _ ->
    System.exit(1)
}
private val BlockedExitAction: (DialogInterface) -> Unit = { _ ->
    System.exit(1)
}

/**
 * Unlike BlockedDialog, this one does not call setCancelable.
 */
private val FailedDialog: DialogBuilder<out DialogInterface>.() -> Unit = {
    setTitle("Gagal")
    setPositiveButton(android.R.string.yes, ExitOnOkAction)

}
