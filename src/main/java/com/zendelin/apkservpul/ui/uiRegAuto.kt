/*
 * Registration screen that checks four text fields in turn and stops at the first problem, showing
 * an alert whose yes button puts focus back on that field. Once every field is filled and both
 * PINs match, it fills an SMS template from the default shared preferences and opens an SMS app
 * with the message ready. The cancel button shows a thanks alert built by ThanksDialog, so its yes
 * button ends the process.
 */
package com.zendelin.apkservpul.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import com.zendelin.uctronik2.R
import unnamed.DialogHelper
import com.zendelin.uctronik2.R.id as Ids

class uiRegAuto : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_reg_auto)

        val ss=arrayOf(getString(R.string.override_name),"Daftar Baru")
        // The !! throws if the activity has no support action bar.
        supportActionBar!!.title=ss[0]

        val mEdtNama:EditText=findViewById(Ids.edtRegNama)
        val mEdtAlamat:EditText=findViewById(Ids.edtRegAlamat)
        val mEdtPin:EditText=findViewById(Ids.edtRegPin)
        val mEdtPinKonfirmasi:EditText=findViewById(Ids.edtRegdPinKonfirm)
        findViewById<Button>(Ids.btnBatal).setOnClickListener{
            // setCancelable(false) is called on what show() returns, keeping this alert from being
            // dismissed without a button.
            DialogHelper.alert(this,"Kami tunggu utnuk Mendaftar kembail, setelah kamu siap untuk berbisnis bersama kami.",null,ThanksDialog)
                .show().setCancelable(false)
        }

        findViewById<Button>(Ids.btnKirim).setOnClickListener {
            // A field counts as empty only if its text is exactly the empty string, so a field
            // holding just spaces passes.
            if(mEdtNama.text.toString()=="") DialogHelper.alert(this,"Nama masih kosong \n saran : \n Isi dengan nama anda atau nama Outlet yang anda inginkan") {
                setTitle("Isian Kosong")
                setPositiveButton(android.R.string.yes) { mEdtNama.requestFocus() }
            }.show().setCancelable(false)
            else if(mEdtAlamat.text.toString()=="") DialogHelper.alert(this,"Alamat masih kosong") {
                setTitle("Isian Kosong")
                setPositiveButton(android.R.string.yes) { mEdtAlamat.requestFocus() }
            }.show().setCancelable(false)
            else if(mEdtPin.text.toString()=="") DialogHelper.alert(this,"Pin masih kosong") {
                setTitle("Isian Kosong")
                setPositiveButton(android.R.string.yes) {mEdtPin.requestFocus()}
            }.show().setCancelable(false)
            else if (mEdtPinKonfirmasi.text.toString()=="") DialogHelper.alert(this,"Pin Konfirmasi masih kosong") {
                setTitle("Isian Kosong")
                setPositiveButton(android.R.string.yes) { mEdtPinKonfirmasi.requestFocus() }
            }.show().setCancelable(false)
            else if(mEdtPin.text.toString()!=mEdtPinKonfirmasi.text.toString())DialogHelper.alert(this,"Pin Konfirmasi tidak sama dengan Pin utama masih kosong") {
                setTitle("Pin tidak sesuai")
                setPositiveButton(android.R.string.yes) { mEdtPinKonfirmasi.requestFocus() }
            }.show().setCancelable(false)
            else {
                // Fill the registration template from preferences and open the SMS app
                val prefs=PreferenceManager.getDefaultSharedPreferences(this)
                // If the key is missing, "-" becomes the recipient number.
                val to=prefs.getString("regNomor","-")
                // Every occurrence of each placeholder is replaced literally. For example, the
                // template "REG [namareseller].[pin]" with name A1 and PIN 1234 gives "REG
                // A1.1234". A missing template yields "-".
                val msg = prefs.getString("regFormat","-").toString().replace("[namareseller]",mEdtNama.text.toString()).replace("[alamat]",mEdtAlamat.text.toString()).replace("[pin]",mEdtPin.text.toString())
                // The number is the scheme-specific part of the sms: URI, and sms_body carries the
                // prefilled text.
                val intent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", to, null))
                intent.putExtra("sms_body", msg)
                startActivity(intent)
                // Finishing removes the form from the back stack, so returning from the SMS app
                // does not show it again.
                finish()
            }
        }
    }
}
