/*
 * Copies a receipt's fields from the launching Intent into the default preferences, shows them as
 * preformatted HTML in a WebView, and prints or shares them. The fields must be stored before
 * BluetoothPrintService is built. Printing takes two steps: the button asks for a connection, and
 * the handler writes the print command once the connected state arrives.
 */
package com.zendelin.apkservpul.btprint4

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import com.zendelin.uctronik2.R
import unnamed.ArsSatuDbHelper
import unnamed.BluetoothPrintService
import unnamed.PrinterCommands
import unnamed.ScreenshotShare
import unnamed.formatRupiah

/**
 * Shows the receipt that HistoryListAdapter hands over as Intent extras, prints it on a paired
 * Bluetooth printer through BluetoothPrintService and shares it as an image.
 */
class BtPrint4 : AppCompatActivity() {

    private lateinit var printService: BluetoothPrintService
    /**
     * Bonded devices in the same order as the spinner's names, so a spinner position indexes this
     * list.
     */
    private var devices = listOf<BluetoothDevice>()

    // BluetoothPrintService reports by message code: 1 state (in arg1), 4 device name, 5 toast
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Reaching the connected state writes the print command, which finishes a print
                // that the button began with connect.
                1 -> if (msg.arg1 == BluetoothPrintService.STATE_CONNECTED) printService.write(PrinterCommands.feedDots)
                4 -> Toast.makeText(this@BtPrint4, "Terhubung ke " + msg.data.getString("device_name"), Toast.LENGTH_SHORT).show()
                5 -> Toast.makeText(this@BtPrint4, msg.data.getString("toast"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bt_print4)
        supportActionBar!!.title = "Cetak Struk"
        // BluetoothPrintService reads the receipt from the default preferences when it is created
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        for (key in arrayOf("tgltrx", "notrx", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9", "v10", "tag", "adm", "ttag", "title", "footer", "reff"))
            // A missing extra is null, and putString with null removes the key, so receiptHtml
            // uses that key's default rather than a value left from an earlier receipt.
            editor.putString(key, intent.getStringExtra(key))
        // commit writes synchronously, so the values are stored before the service is constructed
        // on the next line.
        editor.commit()
        printService = BluetoothPrintService(this, handler)

        val wvStruk = findViewById<WebView>(R.id.wvStruk)
        wvStruk.loadDataWithBaseURL(null, receiptHtml(prefs), "text/html", "utf-8", null)

        devices = BluetoothAdapter.getDefaultAdapter().bondedDevices.toList()
        val spPrinter = findViewById<Spinner>(R.id.spPrinter)
        spPrinter.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, devices.map { it.name })
        findViewById<Button>(R.id.btnCetak).setOnClickListener {
            if (devices.isEmpty())
                Toast.makeText(this, "Belum ada printer Bluetooth yang dipasangkan", Toast.LENGTH_SHORT).show()
            else if (printService.state == BluetoothPrintService.STATE_CONNECTED)
                // When already connected it prints at once; otherwise it connects to the device at
                // the spinner position and lets the handler print.
                printService.write(PrinterCommands.feedDots)
            else
                printService.connect(devices[spPrinter.selectedItemPosition])
        }
        findViewById<Button>(R.id.btnShare).setOnClickListener {
            ScreenshotShare.saveWebViewScreenshot(this, wvStruk)
        }
    }

    override fun onDestroy() {
        printService.stop()
        super.onDestroy()
    }

    // The lines BluetoothPrintService prints, as a block LeKer characters wide
    private fun receiptHtml(p: SharedPreferences): String {
        fun s(key: String, def: String) = p.getString(key, def)!!
        // Splits a "label~value" field and drops trailing empties, so "Pulsa~10000~" gives [Pulsa,
        // 10000]; a missing key gives ["-"], a single part, which both loops skip.
        fun parts(key: String) = s(key, "-").split("~").dropLastWhile { it.isEmpty() }
        // Pads the label to 13 columns so the colons line up: "NO  TRANS" gets four spaces before
        // " : ".
        fun row(label: String, value: String) = label.padEnd(13) + " : " + value
        val address = ArsSatuDbHelper(this).getResellersFull().lastOrNull()?.alamat ?: ""
        val lines = mutableListOf(s("NamaOutlet", getString(R.string.override_name)), s("Alamat", address), s("HP", "-"), "",
                s("title", "-"), row("NO  TRANS", s("notrx", "0000")), row("TGL BAYAR", s("tgltrx", "")), "")
        // A v-field prints only when both parts are present and differ, so "Admin~Admin" is
        // skipped.
        for (i in 1..10) parts("v$i").let { if (it.size > 1 && it[0] != it[1]) lines += row(it[0], it[1]) }
        // Amounts go through formatRupiah, so a "ttag" of "1500000" prints "Rp 1.500.000" and a
        // non-digit amount prints "Rp 0".
        for (key in arrayOf("tag", "adm", "ttag")) parts(key).let { if (it.size > 1) lines += row(it[0], "Rp " + formatRupiah(it[1])) }
        lines += listOf("", "SN/REFF/TOKEN:", s("reff", "-"), "", s("footer", "-"), "",
                s("Baris1", "Terimakasih"), s("Baris2", "Pengisian Pulsa dan PPOB"), s("Baris3", "Kritik Dan saran : "))
        // Lines are HTML-escaped and kept in a pre block LeKer ch wide, 42 by default; pre-wrap
        // wraps any longer line.
        return "<pre style=\"width:${s("LeKer", "42")}ch;white-space:pre-wrap\">" + TextUtils.htmlEncode(lines.joinToString("\n")) + "</pre>"
    }
}
