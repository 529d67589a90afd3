/*
 * Robolectric tests for BtPrint4 and Setting_Kertas. They cover paper settings that are saved,
 * shown again and applied to the HTML receipt preview, the bytes written to a paired Bluetooth
 * printer, sharing the receipt as a JPEG, and the toasts shown when no printer is paired or the
 * connection fails. Every BtPrint4 is opened with the same extras from historyIntent.
 * InsecureRfcommShadow is active for the whole class, while RenderedWebViewShadow is added only
 * for the share test. Printed output is captured by draining the socket's output sink on a
 * background thread while idleUntil pumps the main looper.
 */
package com.zendelin.apkservpul.btprint4

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.zendelin.uctronik2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Robolectric shadows only the secure RFCOMM call; the insecure one BluetoothPrintService makes gets the same socket,
 * or fails as the system does when the socket cannot be made ([refused]).
 */
@Implements(BluetoothDevice::class)
class InsecureRfcommShadow : ShadowBluetoothDevice() {
    /**
     * Without refused, this hands back whatever the shadowed secure call makes, so the print test
     * can read from that socket's sink. With refused set, it throws the IOException that a failed
     * socket creation would.
     */
    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        if (refused) throw IOException("socket not created") else createRfcommSocketToServiceRecord(uuid)

    /**
     * This flag is static, so it outlives a single test. The test that sets it clears it in a
     * finally block.
     */
    companion object { var refused = false }
}

/** Robolectric's WebView renders nothing and keeps no frame; this one reports a rendered page's height (the test sets its width). */
@Implements(WebView::class)
class RenderedWebViewShadow : ShadowWebView() {
    /**
     * Returns a fixed 400, where Robolectric's WebView would report no height. getScale of 1
     * leaves that height unscaled.
     */
    @Implementation
    protected fun getContentHeight() = 400

    @Implementation
    protected fun getScale() = 1f
}

/**
 * Because InsecureRfcommShadow is registered here, every print in these tests goes through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InsecureRfcommShadow::class])
class ReceiptPrintTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is Robolectric's default adapter. Its bonded set stays empty until pairedPrinter fills
     * it, which the no-printer check relies on.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    // The extras as HistoryListAdapter's "Terapkan" builds them from a TransactionHistory row
    private fun historyIntent() = Intent(app, BtPrint4::class.java).putExtras(Bundle().apply {
        putString("tgltrx", "2026-01-05 10:20:30")
        putString("notrx", "T1234")
        // Each v entry has the form "label~value". The assertions expect "PRODUK~TSEL 10K" to come
        // out as the label, padding, " : " and then the value.
        putString("v1", "PRODUK~TSEL 10K")
        putString("v2", "NOMOR~081234567890")
        // v3 to v10 hold "-". Of the v rows, the expected output checks only PRODUK and NOMOR.
        for (i in 3..10) putString("v$i", "-")
        // The amounts are plain digits. The assertions expect dot thousands separators, so 100000
        // becomes "Rp 100.000".
        putString("ttag", "TOTAL~100000")
        putString("adm", "ADMIN~2000")
        putString("tag", "HARGA~98000")
        putString("title", "STRUK PEMBELIAN PULSA")
        putString("footer", "Simpan struk ini")
        putString("reff", "SN0099")
    })

    private fun pairedPrinter(): BluetoothSocket {
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The name set here is the one the "Terhubung ke" toast repeats.
        shadowOf(printer).setName("RPP02")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The returned socket's outputStreamSink is where the print test reads bytes. Closing the
        // socket instead makes the later connection attempt fail.
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
    }

    /**
     * Gives up after 10 s without failing; the assertions that follow report the failure. Sleeping
     * between idle calls lets other threads make progress.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun paperSettingsAreSavedShownAgainAndUsedByTheReceipt() {
        val first = Robolectric.buildActivity(Setting_Kertas::class.java).setup().get()
        val values = mapOf(R.id.edtNamaOutlet to "Toko Maju", R.id.edtAlamatOutlet to "Jl. Mawar 1", R.id.edtHPOutlet to "0811",
                R.id.edtBaris1 to "Salam", R.id.edtBaris2 to "Pulsa Murah", R.id.edtBaris3 to "WA 0812", R.id.edtLebarKertas to "32")
        values.forEach { (id, text) -> first.findViewById<EditText>(id).setText(text) }
        first.findViewById<RadioButton>(R.id.rd2).isChecked = true
        // A successful save shows an alert titled BERHASIL. The second activity must then show
        // every saved value again.
        first.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("BERHASIL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val again = Robolectric.buildActivity(Setting_Kertas::class.java).setup().get()
        values.forEach { (id, text) -> assertEquals(text, again.findViewById<EditText>(id).text.toString()) }
        assertTrue(again.findViewById<RadioButton>(R.id.rd2).isChecked)

        // Opened after the save, so it uses the stored settings. The width "32" becomes 32ch on
        // the pre block, and the outlet lines and the three extra lines appear joined by newlines.
        val struk = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
        val html = shadowOf(struk.findViewById<WebView>(R.id.wvStruk)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.startsWith("<pre style=\"width:32ch"))
        // Labels are padded to 13 characters and then followed by " :", so PRODUK, at 6
        // characters, gets eight spaces before the colon.
        listOf("Toko Maju\nJl. Mawar 1\n0811", "PRODUK        : TSEL 10K", "TOTAL         : Rp 100.000", "Salam\nPulsa Murah\nWA 0812")
                .forEach { assertTrue(it, html.contains(it)) }
    }

    @Test
    fun printsTheHandedOverReceiptOnThePairedPrinter() {
        val sink = shadowOf(pairedPrinter()).outputStreamSink
        val printed = ByteArrayOutputStream()
        // The thread is a daemon, so its endless blocking read does not keep the JVM alive. The
        // lock keeps its writes apart from reads in text().
        thread(isDaemon = true) {
            val buf = ByteArray(256)
            while (true) sink.read(buf).let { n -> synchronized(printed) { printed.write(buf, 0, n) } }
        }
        // ISO-8859-1 maps each byte to exactly one character, so control bytes survive for the
        // contains checks.
        fun text() = synchronized(printed) { printed.toString("ISO-8859-1") }
        val activity = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
        activity.findViewById<Button>(R.id.btnCetak).performClick()
        // Waits for the trailing byte sequence so that every expected line has been written before
        // the checks run.
        idleUntil { text().endsWith("\u001bJ@") }

        val esc0 = "\u001b!\u0000"
        val escFont = "\u001b!\u0008"
        // Amounts are right-aligned in ten characters with dots as fill: "....98.000" and
        // "...100.000" are both ten long. The HARGA line is preceded by an empty line.
        listOf("\u001b! \u001ba\u0001*Outlet Pulsa*\n",
                "${esc0}PRODUK       $esc0 : ${escFont}TSEL 10K\r\n",
                "${esc0}NOMOR        $esc0 : ${escFont}081234567890\r\n",
                "${esc0}\r\nHARGA        $esc0 : ${escFont}Rp ....98.000\r\n",
                "${esc0}TOTAL        $esc0 : ${escFont}Rp ...100.000\r\n")
                .forEach { assertTrue(it, text().contains(it)) }
        // The toast names the device that pairedPrinter set up.
        assertEquals("Terhubung ke RPP02", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [RenderedWebViewShadow::class])
    fun sharesTheReceiptAsAJpegImage() {
        // External storage is reported as mounted so that the JPEG file can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
        // mLeft stays 0, so setting mRight gives the WebView a width of 320 without a layout pass.
        // RenderedWebViewShadow supplies the height.
        ReflectionHelpers.setField(activity.findViewById<WebView>(R.id.wvStruk), "mRight", 320)
        activity.findViewById<Button>(R.id.btnShare).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The image is sent through the chooser's inner send intent, and the stream Uri's path
        // names the written file.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        val image = File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertTrue(image.name.endsWith(".jpg") && image.length() > 0)
    }

    @Test
    fun tellsWhenNoPrinterIsPairedOrTheConnectionFails() {
        // No devices are bonded yet, so printing stops at the no-printer toast.
        val unpaired = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
        unpaired.findViewById<Button>(R.id.btnCetak).performClick()
        assertEquals("Belum ada printer Bluetooth yang dipasangkan", ShadowToast.getTextOfLatestToast())

        // Closing the socket before BtPrint4 connects makes its connection attempt end in the
        // connectionFailed toast.
        pairedPrinter().close()
        val activity = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
        activity.findViewById<Button>(R.id.btnCetak).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Toast: connectionFailed" }
        assertEquals("Toast: connectionFailed", ShadowToast.getTextOfLatestToast())

        // the socket cannot even be made: the same failure is told
        ShadowToast.reset()
        // ShadowToast was reset just above so that the earlier connectionFailed toast cannot
        // satisfy the wait. refused makes socket creation itself throw.
        InsecureRfcommShadow.refused = true
        try {
            val refused = Robolectric.buildActivity(BtPrint4::class.java, historyIntent()).setup().get()
            refused.findViewById<Button>(R.id.btnCetak).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == "Toast: connectionFailed" }
            assertEquals("Toast: connectionFailed", ShadowToast.getTextOfLatestToast())
        } finally {
            // The flag is cleared even when an assertion fails, so later tests get working sockets
            // again.
            InsecureRfcommShadow.refused = false
        }
    }
}
