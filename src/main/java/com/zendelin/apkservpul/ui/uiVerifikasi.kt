/*
 * Runs the six-box verification code screen: it loads the stored account from the local database,
 * asks the server to send a code, then checks the code the user types. Both server calls join
 * their fields with "~", encrypt the string and send it through the same getAccountInfo call, with
 * a non-cancelable loader shown until the reply. A three-minute CountDownTimer, restarted after
 * each sent code, decides which of the two buttons is usable, and the attempts counter caps code
 * requests at three. A blocked account has its local tables wiped, and a verified code saves the
 * device identifier and opens uisx.
 */
package com.zendelin.apkservpul.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zendelin.uctronik2.R
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.BaseResponse
import unnamed.DialogHelper
import unnamed.LottieDialog
import unnamed.RegistrationInfo
import unnamed.RetrofitProvider
import com.zendelin.uctronik2.R as ViewIds
import unnamed.attachPasscodeWatchers
import unnamed.encrypt
import unnamed.getJakartaDateTime

class uiVerifikasi : AppCompatActivity(){
    /**
     * Six one-character boxes, read left to right to form the code.
     */
    private lateinit var edit1: EditText
    private lateinit var edit2: EditText
    private lateinit var edit3: EditText
    private lateinit var edit4: EditText
    private lateinit var edit5: EditText
    private lateinit var edit6: EditText
    private lateinit var requestButton: Button
    private lateinit var continueButton: Button
    private lateinit var timerText: TextView

    /**
     * Counts code requests the server answered without a block; once it passes 2, meaning three
     * requests, any further request ends the app.
     */
    private var attempts = 0

    private lateinit var countDownTimer : CountDownTimer
    /**
     * The six box values joined, so boxes 1,2,3,4,5,6 give "123456"; it is set just before
     * verifyCode reads it.
     */
    private var token = ""

    private var secondsLeft = 180 // Count down from 180 seconds
    private var phone = ""
    private var accountId = ""
    private var pin = ""
    private var imei = ""
    /**
     * Used by the server callbacks for the block wipe and for the identifier update.
     */
    private val database = ArsSatuDbHelper(this)
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_verifikasi)

        edit1 = findViewById<EditText>(ViewIds.id.edt1)
        edit2 = findViewById<EditText>(ViewIds.id.edt2)
        edit3 = findViewById<EditText>(ViewIds.id.edt3)
        edit4 = findViewById<EditText>(ViewIds.id.edt4)
        edit5 = findViewById<EditText>(ViewIds.id.edt5)
        edit6 = findViewById<EditText>(ViewIds.id.edt6)
        timerText = findViewById<TextView>(ViewIds.id.tvTmer)
        continueButton = findViewById<Button>(ViewIds.id.btnLanjut)
        requestButton = findViewById<Button>(ViewIds.id.btnMinta)
        loadAccountData()

        // Each box is passed with the box after it and the box before it; the first box uses
        // itself as the previous box and the last uses itself as the next box.
        attachPasscodeWatchers(this,edit1,edit2,edit1)
        attachPasscodeWatchers(this,edit2,edit3,edit1)
        attachPasscodeWatchers(this,edit3,edit4,edit2)
        attachPasscodeWatchers(this,edit4,edit5,edit3)
        attachPasscodeWatchers(this,edit5,edit6,edit4)
        attachPasscodeWatchers(this,edit6,edit6,edit5)

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // API 26 and later use imei. Older versions use deviceId. Both need phone-state
        // permission (without it the value stays ""), and this value is sent to the server and
        // saved on success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = try { telephonyManager.imei } catch (e: SecurityException) { null } ?: ""
        } else {
            imei = try { telephonyManager.deviceId } catch (e: SecurityException) { null } ?: ""
        }
        requestButton.setTextColor(getResources().getColor(R.color.textdisabled))

        attempts = 0
        if (attempts==0){
            val extras = intent
            // If the "login" extra is missing, getString gives null and toString turns it into
            // "null", which is not "on", so a code is requested.
            val restart = extras.extras.getString("login").toString();
            if (restart != "on"){
                requestVerificationCode(accountId,phone,pin)
                requestButton.setTextColor(getResources().getColor(R.color.textdisabled))
                continueButton.setTextColor(getResources().getColor(R.color.textenabled))
            }else{
                // With login set to "on" no code is requested here; only the timer starts.
                startCountdown()
            }

        }else{
            startCountdown()
        }

        requestButton.setOnClickListener {
            // After three answered requests attempts is 3, so this branch shows the limit alert,
            // and its yes button ends the process.
            if (attempts > 2) {
                (DialogHelper.alert(this, "Maaf anda sudah 3 kali salah untuk Verifikasi") {
                    setPositiveButton(android.R.string.yes) {
                        System.exit(1)
                    }
                }.show() as AlertDialog).setCancelable(true)
            } else {
                requestVerificationCode(accountId,phone,pin)
                requestButton.setTextColor(getResources().getColor(R.color.textdisabled))
                continueButton.setTextColor(getResources().getColor(R.color.textenabled))
            }

        }

        continueButton.setOnClickListener {
            // Only emptiness is checked, so every box must hold something before the parts are
            // joined.
            if (edit1.text.toString() != "" && edit2.text.toString() != "" && edit3.text.toString() != "" && edit4.text.toString() != "" && edit5.text.toString() != "" && edit6.text.toString() != "") {
                token = edit1.text.toString() + edit2.text.toString() + edit3.text.toString() + edit4.text.toString() + edit5.text.toString() + edit6.text.toString()
                verifyCode()
            }else{
                Toast.makeText(this, "Harap Lengkapi Kode", Toast.LENGTH_SHORT).show()
            }

        }
    }
    fun startCountdown() {
        // A countdown still running from an earlier code stops, so only one counts down.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        countDownTimer = object : CountDownTimer(180000, 1000) { // 3 minutes (180 seconds)
            override fun onTick(millisUntilFinished: Long) {
                // CountDownTimer delivers its first tick right at start, so when secondsLeft
                // begins at 180 the display starts at 179.
                secondsLeft--
                timerText.text = "$secondsLeft Detik Lagi"

                Log.v("MULAI","$secondsLeft")
            }

            @SuppressLint("ResourceAsColor")
            override fun onFinish() {
                // Reset so that the next countdown starts from 180 again.
                secondsLeft = 180;
                timerText.text = "Waktu Habis\nSilahkan Klik Minta Lagi"
                Toast.makeText(this@uiVerifikasi, "Waktu Habis\nSilahkan Klik Minta Lagi", Toast.LENGTH_SHORT).show()
                // When time runs out, requesting becomes possible again and continuing is blocked
                // until a new code is sent.
                requestButton.isEnabled = true
                requestButton.setTextColor(getResources().getColor(R.color.textenabled))
                continueButton.setTextColor(getResources().getColor(R.color.textdisabled))
                continueButton.isEnabled=false
            }
        }

        countDownTimer.start()
    }



    /**
     * Fills accountId, phone and pin from the stored reseller records and shows the masked number;
     * with several records the last one wins, and with none the fields stay empty.
     */
    private fun loadAccountData(){
        val dbHelper = ArsSatuDbHelper(this)
        val nmr = findViewById<TextView>(ViewIds.id.tvNomor)
        val records: List<RegistrationInfo> = dbHelper.getResellers()
        for (record in records) {
            // Keeps the first five and last three characters, so 081234567890 shows as
            // 08123****890; a number shorter than five characters makes substring throw.
            nmr.text = record.phoneNumber.toString().substring(0,5) + "****" + record.phoneNumber.toString().substring(record.phoneNumber.toString().length-3)
            accountId = record.accountCode.toString()
            phone = record.phoneNumber.toString()
            pin = record.pin.toString()
        }

    }

    /**
     * Asks the server to send a new code; on any reply without a block it counts the attempt and
     * restarts the timer.
     */
    fun requestVerificationCode(xID : String,xHP : String,xPIN :String) {

        val testDialog = LottieDialog().withAnimation("loader.json", true)
        testDialog.isCancelable = false
        testDialog.show(fragmentManager, "lottieDialog2")

        // Field order is resend path, account, phone, pin, device identifier, then Jakarta time,
        // and the whole string is encrypted before sending.
        val datakirim = ApiEndpoints.resendPath+"~"+xID+"~"+xHP+"~"+xPIN+"~"+imei+"~"+getJakartaDateTime()
        val cryptKirim = encrypt(datakirim)

        val apiService = RetrofitProvider().getApiService()
        apiService.getAccountInfo(cryptKirim).enqueue(object : ApiCallback<BaseResponse> {
            // A network failure offers only an alert whose yes button ends the process.
            override fun onFailure(call: ApiCall<BaseResponse>, error: Throwable) {
                testDialog.dismiss()
                Log.e("ERRORKIRIMLAGI", error.toString())
                DialogHelper.alert(
                    this@uiVerifikasi,
                    "\nGagal menghubungi Server mohon masuk kembali beberapa saat"
                ) {
                    setTitle("Gagal")
                    setPositiveButton(android.R.string.yes) {
                        System.exit(1)
                    }
                }.show()

            }

            override fun onResponse(call: ApiCall<BaseResponse>, response: ApiResponse<BaseResponse>?) {
                testDialog.dismiss()
                val stts  = response?.body()?.message
                val status  = response?.body()?.status

                // toString makes a missing body compare as "null", so only an explicit blokir
                // status wipes the data; every other reply counts as a sent code.
                if (status.toString() == "blokir") {
                    database.deleteCenter()
                    database.deleteConfig()
                    database.deleteNotifikasi()
                    database.deleteOperator()
                    database.deletePembukuan()
                    database.deleteProduk()
                    // The block alert appears only if deleting the reseller rows did not return
                    // -1.
                    val resultr = database.deleteReseller()
                    if (resultr != -1) {
                        DialogHelper.alert(
                            this@uiVerifikasi,
                            "Anda Kami Blokir, Silahkan Hubungi CS Kami atau Reset Blokir di Webreport"
                        ){
                            setCancelable(false)
                            setPositiveButton(android.R.string.yes) {
                                System.exit(1)
                            }
                        }.show()
                    }
                }else{
                    // Counted only here, so failed network calls and blocks use up no attempt.
                    attempts = attempts+1;
                    // Requesting stays disabled until the countdown finishes.
                    requestButton.isEnabled=false
                    continueButton.isEnabled=true
                    startCountdown()
                    Toast.makeText(this@uiVerifikasi, "Silahkan Cek SMS", Toast.LENGTH_SHORT).show()
                    Toast.makeText(this@uiVerifikasi, "$attempts -> $stts", Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    fun verifyCode() {
        val testDialog = LottieDialog().withAnimation("loader.json", true)
        testDialog.isCancelable = false
        testDialog.show(fragmentManager, "lottieDialog2")

        // The entered token comes second to last, after the Jakarta time; the other fields are
        // fixed literals sent exactly as written.
        val datakirim = ApiEndpoints.verifyPath+"~"+"1"+"~"+"2"+"~"+"3"+"~"+"4"+"~"+getJakartaDateTime()+"~"+token+"~"+"TOKE"
        val cryptKirim = encrypt(datakirim)

        val apiService = RetrofitProvider().getApiService()
        apiService.getAccountInfo(cryptKirim).enqueue(object : ApiCallback<BaseResponse> {
            override fun onFailure(call: ApiCall<BaseResponse>, error: Throwable) {
                testDialog.dismiss()
                DialogHelper.alert(this@uiVerifikasi, "$error\nGagal menghubungi Server mohon masuk kembali beberapa saat") {
                    setTitle("Gagal")
                    // This runs while the alert is being built, so the countdown stops before the
                    // user answers.
                    countDownTimer.cancel()
                    setPositiveButton(android.R.string.yes) {
                        System.exit(1)
                    }
                }.show()
            }

            override fun onResponse(call: ApiCall<BaseResponse>, response: ApiResponse<BaseResponse>?) {
                val stts  = response?.body()?.message
                val status  = response?.body()?.status
                testDialog.dismiss()
                // Statuses other than vergagal and verberhasil, including a missing body, only
                // dismiss the loader and leave the screen as it is.
                if (status == "vergagal") {
                    DialogHelper.alert(this@uiVerifikasi, "$stts") {
                        setTitle("Gagal")
                        setPositiveButton(android.R.string.yes) {
                            // Three answered requests end the app; otherwise a new code is
                            // requested, and attempts rises once the server answers.
                            if (attempts > 2) {
                                DialogHelper.alert(this@uiVerifikasi, "Maaf anda sudah 3 kali salah untuk Verifikasi") {
                                    countDownTimer.cancel()
                                    setPositiveButton(android.R.string.yes) {
                                        System.exit(1)
                                    }
                                }.show()
                            } else {
                                requestVerificationCode(accountId,phone,pin)
                            }
                        }
                        // Declining a new code ends the process.
                        setNegativeButton(android.R.string.no) {
                            System.exit(1)
                        }
                    }.show()

                } else if (status == "verberhasil") {
                    // Saves the device identifier for the account; a -1 from the helper is
                    // reported as not added, but the screen still moves on.
                    val resultb = database.updateImei(accountId, imei)
                    val result : String;
                    result = when (resultb) {
                        -1 -> "Data not added"
                        else -> "Data added successfully"
                    }
                    // Stopping the timer here keeps its onFinish from changing the buttons after
                    // the next screen opens.
                    countDownTimer.cancel()
                    Toast.makeText(this@uiVerifikasi, result, Toast.LENGTH_SHORT).show()
                    testDialog.dismiss()
                    Toast.makeText(this@uiVerifikasi, "$stts", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@uiVerifikasi, uisx::class.java)
                    startActivity(intent)
                    finish()
                    return
                }

            }
        })
    }
}
