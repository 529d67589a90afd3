/*
 * Shows the stored reseller account as an address and offers two ways to verify it: an SMS whose
 * text comes from a stored template, or a typed code sent through two network calls. loadAccount
 * fills accountName, phoneNumber and pin first, and the SMS number, the address and the requests
 * are all built from them. The code typed in the dialog is stored in the deviceId field before
 * verifyAccount runs, because registerDevice later reads it from there. Only when the first call
 * returns status "benar" is the second call made. Its "regada" or "regnew" reply saves the
 * returned password and moves on to uisx.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.zendelin.uctronik2.R

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.BaseResponse
import unnamed.LottieDialog
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.RetrofitProvider

import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime

class uiJID : AppCompatActivity() {
    /**
     * These three are set by loadAccount from the last row returned by getResellers, and stay
     * empty if there is none.
     */
    private var accountName: String = ""
    private var phoneNumber: String = ""
    private var pin: String = ""

    private val database = ArsSatuDbHelper(this@uiJID)

    private lateinit var mBtnParalel : Button
    private lateinit var mBtnVerifikasiAndroid : Button
    private lateinit var mTvJid : TextView
    /**
     * Holds the code typed in the dialog; registerDevice sends it, so it must be set before
     * verifyAccount starts.
     */
    private var deviceId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_jid)
        supportActionBar!!.apply {
            title = getString(R.string.override_name)
            subtitle = "Verifikasi Akun"
            setDisplayHomeAsUpEnabled(true)
        }
        // This must come before the address text and the prefix lookup below, since both read the
        // fields it fills.
        loadAccount(this)

        mBtnParalel    = findViewById(R.id.btnParalel)
        mBtnVerifikasiAndroid = findViewById(R.id.btnVerifikasiAndroid)
        mTvJid         = findViewById(R.id.tvJID)
        mTvJid.text    = accountName.lowercase()+"@"+ "j011" +".chat.example"

        var smsNumber = ""
        // The prefix is the number's first four characters once a leading "+62" or "62" is turned
        // into "0": "0812-3456-789" and "+62812..." both give "0812".
        val hlr = phoneNumber.replace(" ", "").replace("-", "").replaceFirst(Regex("^\\+?62"), "0").take(4)
        var pcode = ""
        // Each lookup keeps only its last matching row. If no operator matches, pcode stays "" and
        // the center lookup runs with "", so smsNumber may end up empty.
        database.getOperatorByHlr(hlr).forEach { pcode = if (it.operator == "") "" else it.operator.toString() }
        database.getCenterByOpr(pcode).forEach { smsNumber = if (it.operator == "") "" else it.operator.toString() }

        mBtnParalel.setOnClickListener {
            // Both placeholders in the stored template are filled; if the config row is missing,
            // the message is empty.
            val pesan = loadDeviceId().replace("[hpresellerbaru]", mTvJid.text.toString()).replace("[pin]", pin)
            val mIntent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsNumber, null))
            mIntent.putExtra("sms_body", pesan)
            startActivity(mIntent)
        }

        mBtnVerifikasiAndroid.setOnClickListener {
            // The code must be 4 to 10 characters. The dialog cannot be cancelled, so it is closed
            // by confirming the input, which starts verification.
            MaterialDialog.Builder(this@uiJID).title("Kode Keamanan Ganda ")
                .content("Kode").inputType(8289).inputRange(4, 10).positiveText("LANJUT")
                .input("Isi Kode Min 4 / Max 10 Karakter", "", true) { dialog, s ->
                    deviceId = s.toString()
                    verifyAccount(this, mTvJid.text.toString())
                }.show().setCancelable(false)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home, R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadAccount(context: Context){
        val messageStore = ArsSatuDbHelper(context).getResellers()
        messageStore.forEach {
            accountName= it.accountCode.toString()
            phoneNumber = it.phoneNumber.toString()
            pin = it.pin.toString()
        }
    }
    /**
     * Returns the operator column of the last config row with id "16", or "" if there is none. Its
     * local deviceId is separate from the field of the same name.
     */
    private fun loadDeviceId():String{
        var deviceId = ""
        val messageStore = ArsSatuDbHelper(this).getConfigById("16")
        messageStore.forEach {
            deviceId = if (it.operator == "") ""
            else it.operator!!.toString()
        }
        return deviceId
    }



    /**
     * The request is the device tokens, the time stamp, "~" and oprku joined in that order,
     * prefixed with the endpoint path and encrypted as one string. The loader is dismissed on
     * every callback path.
     */
    fun verifyAccount(ctx: Context, oprku : String) {
        //-----proses generate loader------->
        val lottieDialog = LottieDialog().withAnimation("loader.json", true)
        lottieDialog.isCancelable = false
        lottieDialog.show(fragmentManager, "lottieDialog2")
        val url = buildDeviceTokens(ctx)
        val stamp = getJakartaDateTime()
        val salt = "~"
        val linkrequest = url + stamp + salt + oprku

        val myservice = RetrofitProvider().getApiService()
        val bungkusklient = encrypt(ApiEndpoints.unregistered2Path + linkrequest)
        val call = myservice.getRefresh(bungkusklient)
        call.enqueue(object : ApiCallback<BaseResponse> {
            override fun onFailure(apiCall: ApiCall<BaseResponse>?, t: Throwable?) {
                lottieDialog.dismiss()
                Toast.makeText(this@uiJID,  "Gagal Menghubungi Server 1, Atau Ulang beberapa saat lagi", Toast.LENGTH_SHORT).show()
                Log.e("CEKERROR",t.toString())
            }

            override fun onResponse(apiCall: ApiCall<BaseResponse>?, response: ApiResponse<BaseResponse>?) {
                lottieDialog.dismiss()
                // A response with no body (an error status) is a failed request.
                val value = response?.body() ?: return onFailure(apiCall, Throwable("HTTP ${response?.code()}"))
                val ok = value.status.toString()

                // Only the exact status "benar" goes on to registration; any other value,
                // including a null status, only shows a toast.
                if(ok == "benar") registerDevice(ctx)
                else Toast.makeText(this@uiJID,"ID Takditemukan Pastikan ID Android kamu telah terparalelkan dengan benar", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Sends the lowercased account name twice, along with the address and the code typed in the
     * dialog, to the backup service.
     */
    fun registerDevice(ctx : Context) {
        val messageStore = ArsSatuDbHelper(ctx)
        val lottieDialog = LottieDialog().withAnimation("loader.json", true)
        lottieDialog.isCancelable = false
        lottieDialog.show(fragmentManager, "lottieDialog2")

        val service = RetrofitProvider().getBackupApiService()
        val call = service.postLoveMom(accountName.toString().lowercase(), accountName.toString().lowercase(), "j011", mTvJid.text.toString(), "sampleshop", deviceId)
        call.enqueue(object: ApiCallback<BaseResponse> {
            override fun onFailure(apiCall: ApiCall<BaseResponse>?, t: Throwable?) {
                lottieDialog.dismiss()
                Toast.makeText(this@uiJID,  "Gagal Menghubungi Server 2, Atau Ulang beberapa saat lagi", Toast.LENGTH_SHORT).show()
                Log.e("CEKERROR",t.toString())
            }
            override fun onResponse(apiCall: ApiCall<BaseResponse>?, response: ApiResponse<BaseResponse>?) {
                // A missing body goes to onFailure, which dismisses the loader itself, so the
                // dismiss at the end is not reached on that path.
                val value = response?.body() ?: return onFailure(apiCall, Throwable("HTTP ${response?.code()}"))
                // "regada" and "regnew" are handled the same way: the address, account and
                // returned password are saved, uisx opens and this screen closes. "regfiled" only
                // shows a toast, and any other value does nothing except dismiss the loader.
                when(value.regStatus.toString()) {
                    "regada"    -> {
                        messageStore.updateJabber(mTvJid.text.toString(), accountName, value.jabberPassword.toString())
                        val bukaHome = Intent(this@uiJID, uisx::class.java)
                        startActivity(bukaHome)
                        finish()
                    }
                    "regnew"    -> {
                        messageStore.updateJabber(mTvJid.text.toString(), accountName, value.jabberPassword.toString())

                        val bukaHome = Intent(this@uiJID, uisx::class.java)
                        startActivity(bukaHome)
                        finish()
                    }
                    "regfiled"  -> Toast.makeText(this@uiJID, "Silahkan Hubungi CS Kami untuk mengatasi Masalah ini, Atau Ulang beberapa saat lagi", Toast.LENGTH_SHORT).show()
                }
                lottieDialog.dismiss()
            }
        })
    }
}
