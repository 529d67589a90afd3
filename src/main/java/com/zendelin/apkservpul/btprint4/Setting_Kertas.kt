/*
 * Lets the user edit the receipt header and footer text, paper width and one of four paper format
 * options, all kept in the default SharedPreferences. onCreate reads each saved value, or a
 * fallback when the key is absent, into the form. The save button writes every field back under
 * the same keys and then shows a confirmation dialog. The up arrow closes the screen.
 */
package com.zendelin.apkservpul.btprint4

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.zendelin.uctronik2.R
import unnamed.ArsSatuDbHelper
import unnamed.DialogHelper

class Setting_Kertas : android.support.v7.app.AppCompatActivity() {

    /**
     * Holds the format index written as "FoKer" on save. If no radio button is checked when
     * saving, it keeps its last value, which starts at 0.
     */
    private var selectedIndex: Int? = 0

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.zendelin.uctronik2.R.layout.activity_setting__kertas)
        // Title and subtitle come from index 0 and index 1 of the same two-element array.
        supportActionBar!!.title = arrayOf("Pengaturan - Cetak", "Header and Footer")[0]
        supportActionBar!!.subtitle = arrayOf("Pengaturan - Cetak", "Header and Footer")[1]
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val btnSimpan = findViewById(R.id.btnSimpan) as Button
        var edtNamaOutlet = findViewById(R.id.edtNamaOutlet) as EditText
        val edtAlamatOutlet = findViewById(R.id.edtAlamatOutlet) as EditText
        var edtHPOutlet = findViewById(R.id.edtHPOutlet) as EditText
        var edtBaris1 = findViewById(R.id.edtBaris1) as EditText
        var edtBaris2 = findViewById(R.id.edtBaris2) as EditText
        var edtBaris3 = findViewById(R.id.edtBaris3) as EditText
        var edtLebarKertas = findViewById(R.id.edtLebarKertas) as EditText
        var rd0 = findViewById(R.id.rd0) as RadioButton
        var rd1 = findViewById(R.id.rd1) as RadioButton
        var rd2 = findViewById(R.id.rd2) as RadioButton
        var rd3 = findViewById(R.id.rd3) as RadioButton

        // Default address: the address of the last reseller that has a non-empty one
        val dbHelper = ArsSatuDbHelper(this)
        var defaultAddress = ""
        dbHelper.getResellersFull().forEach {
            if (it.alamat != "")
                defaultAddress = it.alamat.toString()

        }
        val prfs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Each default below applies only when the key has never been saved. A saved empty string
        // is shown as empty, not replaced by the default.
        val NamaOutlet = prfs.getString("NamaOutlet", getString(R.string.override_name))
        // The reseller address is only a fallback; once "Alamat" has been saved, the stored text wins
        // and the database value is ignored.
        val Alamat = prfs.getString("Alamat", defaultAddress)
        val HP = prfs.getString("HP", "-")
        val Baris1 = prfs.getString("Baris1", "Terimakasih")
        val Baris2 = prfs.getString("Baris2", "Pengisian Pulsa dan PPOB")
        val Baris3 = prfs.getString("Baris3", "Kritik Dan saran : ")
        // Paper width is stored and shown as text ("42" by default), not as an integer.
        val LeKer = prfs.getString("LeKer", "42")
        val FoKer = prfs.getInt("FoKer", 1)
        edtNamaOutlet.setText(NamaOutlet)
        edtAlamatOutlet.setText(Alamat)
        edtHPOutlet.setText(HP)
        edtBaris1.setText(Baris1)
        edtBaris2.setText(Baris2)
        edtBaris3.setText(Baris3)
        edtLebarKertas.setText(LeKer)
        // A stored value outside 0 to 3 checks none of the four buttons here.
        if (FoKer == 0) {
            rd0.isChecked = true
        } else if (FoKer == 1) {
            rd1.isChecked = true
        } else if (FoKer == 2) {
            rd2.isChecked = true
        } else if (FoKer == 3) {
            rd3.isChecked = true
        }
        btnSimpan.setOnClickListener {
            // Buttons are tested in order 0 to 3, so the first checked one decides the index.
            if (rd0.isChecked) selectedIndex = 0
            else if (rd1.isChecked) selectedIndex = 1
            else if (rd2.isChecked) selectedIndex = 2
            else if (rd3.isChecked) selectedIndex = 3
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            val editor: SharedPreferences.Editor = pref.edit()
            editor.putString("NamaOutlet", edtNamaOutlet.text.toString())
            editor.putString("Alamat", edtAlamatOutlet.text.toString())
            editor.putString("HP", edtHPOutlet.text.toString())
            editor.putString("Baris1", edtBaris1.text.toString())
            editor.putString("Baris2", edtBaris2.text.toString())
            editor.putString("Baris3", edtBaris3.text.toString())
            editor.putString("LeKer", edtLebarKertas.text.toString())
            // The `!!` cannot fail here, because the field starts at 0 and is only ever given
            // integer values.
            editor.putInt("FoKer", selectedIndex!!)
            // commit() writes to disk synchronously, so the values are stored before the dialog
            // appears. Its boolean result is ignored.
            editor.commit()

            DialogHelper.alert(this, "Pengaturan Kertas Print Out telah disimpan") {
                setTitle("BERHASIL")
                setPositiveButton(android.R.string.yes) {}
            }.show()
        }

    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {

        return when (item.itemId) {
            // Both the platform home id and the app's own home id finish the activity, returning
            // to the previous screen.
            android.R.id.home, com.zendelin.uctronik2.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
