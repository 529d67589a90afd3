/*
 * Lock screen that compares the typed password with a field of the config tokens. A match opens
 * uiMenuUtama and closes the lock screen. A mismatch shows a dialog in which Yes ends the process
 * and No lets the user try again, while the cancel button shows a dialog whose only choice ends
 * the process.
 */
package com.zendelin.apkservpul.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R

import unnamed.alert
import unnamed.buildConfigTokens
import unnamed.setLogoImage

class uiLockc : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_lockc)
        this.supportActionBar?.hide()

        val mEdtPwdLock = findViewById<EditText>(R.id.edtPwdLock)
        val mBtnMasuk = findViewById<Button>(R.id.btnMasuk)
        val mBtnBatal = findViewById<Button>(R.id.btnBatal)

        mBtnMasuk.setOnClickListener{
            // The expected password is the text between the first and second "~", so for example
            // "a~pw~x" gives "pw".
            if(buildConfigTokens(this).split("~")[1] != mEdtPwdLock.text.toString()){
                (alert("Maaf Password anda salah \n Jika anda lupa password silahkan jangan sungkan hubungi CS Kami  Jika anda ingin mencoba lagi silahkan klik No/Batal \n Terimakasih"){
                    setTitle("Gagal Masuk")
                    setPositiveButton(android.R.string.yes) {
                        // This ends the whole process, not just this activity.
                        System.exit(1)
                    }
                    setNegativeButton(android.R.string.no) {
                        Toast.makeText(this@uiLockc, "Silahkan isi kembali", Toast.LENGTH_SHORT).show()
                    }
                }.show() as AlertDialog).setCancelable(false)
            }
            else{
                val bukaMenuUtama = Intent(this@uiLockc, uiMenuUtama::class.java)
                startActivity(bukaMenuUtama)
                finish()
            }
        }

        mBtnBatal.setOnClickListener{
            (alert("Anda telah membatalkan untuk masuk \n Jika anda lupa password silahkan jangan sungkan hubungi CS Kami \n Terimakasih"){
                setTitle("Batal Masuk")
                setPositiveButton(android.R.string.yes) {
                    System.exit(1)
                }
            }.show() as AlertDialog).setCancelable(false)
        }

        setLogoImage(findViewById(R.id.imageView6))
    }
}
