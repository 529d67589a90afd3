/*
 * Drives the bill screens uiTurbo4 and uiTurbo5 through ScreenTest's helpers. Each test opens a
 * Home tile, types a customer number, taps the check or pay button and gives a PIN. It then
 * watches the button label, the bill WebView, the countdown timer and the dialogs change as the
 * center answers. The label shows the step: "Cek Dulu" or "Cek Tagihan" while a check is still
 * needed, "Bayar Tagihan" or "Lanjutkan" once a payable bill is shown. The tests also cover
 * failure replies, an error status from the check endpoint, a wrong PIN, a zero-amount bill and
 * the countdown running out.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.uctronik2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ApiEndpoints

/** Checking and paying bills on uiTurbo4 and uiTurbo5 through the center, as ScreenTest sets them up. */
@RunWith(RobolectricTestRunner::class)
class BillTest : ScreenTest() {

    /** Types the customer's [nomor], taps [button] and gives [pin]. */
    private fun check(turbo: Activity, nomor: String, button: String = "Cek Dulu", pin: String = "5678") {
        // The number is typed before the click because the button reads the field when it is
        // tapped.
        type(turbo, R.id.edtNomor, nomor)
        click(turbo.window.decorView, button)
        pin(pin)
    }

    /** The bill shown in the WebView. */
    private fun bill(turbo: Activity) = shadowOf(turbo.findViewById<WebView>(R.id.wvCek)).lastLoadDataWithBaseURL?.data.orEmpty()

    /**
     * Waits for a framework AlertDialog to show, taps its positive button and returns the message
     * it held.
     */
    private fun failure(): String {
        AppHost.settle { ShadowDialog.getLatestDialog() is AlertDialog }
        return answer(BUTTON_POSITIVE)
    }

    @Test
    fun checksAndPaysABill() {
        val turbo: uiTurbo4 = tile("PLN Meter") {
            // Adds a copy of menus[4] with id 7 and a kode_cek template whose bracketed fields the
            // screen fills: the customer number, edtNomor2 and the PIN give
            // CEKPLN.530000000001.123456789.5678.
            menus += menus[4] + mapOf("id" to "7", "nama" to "PLN Meter", "kode_cek" to "CEKPLN.[tujuan].[nopelanggan].[pin]")
        }
        type(turbo, R.id.edtNomor2, "123456789")
        check(turbo, "530000000001")
        // The last broadcast with the send action is the check that went to the chat service.
        val sent = shadowOf(app).broadcastIntents.last { it.action == RoosterConnectionService.sendMessageAction() }
        assertEquals("CEKPLN.530000000001.123456789.5678", sent.getStringExtra(RoosterConnectionService.bodyExtra()))
        // The label turns to "Bayar Tagihan" only after the center's reply has filled the bill.
        AppHost.settle { text(turbo, R.id.btnCek) == "Bayar Tagihan" }
        assertTrue(bill(turbo).contains("Nama: SITI AMINAH"))
        // another number typed over the checked one is checked before it can be paid
        type(turbo, R.id.edtNomor, "530000000002")
        // Typing a new number drops the label back to "Cek Tagihan", so a bill checked for one
        // number cannot be paid for another.
        assertEquals("Cek Tagihan", text(turbo, R.id.btnCek))
        check(turbo, "530000000001", "Cek Tagihan")
        AppHost.settle { text(turbo, R.id.btnCek) == "Bayar Tagihan" }
        click(turbo.window.decorView, "Bayar Tagihan")
        assertEquals("Bayar Tagihan ? ", answer(BUTTON_POSITIVE))
        // Blocks until the center's reply is stored as a notification, so saldo already shows the
        // charge.
        reply("SUKSES bayar PAYPLN 530000000001")
        assertEquals(97500, saldo)
        assertEquals("Bayar Terkirim dan Sedang kami Proses", answer(BUTTON_POSITIVE))
        assertTrue(turbo.isFinishing)
    }

    @Test
    fun paysDirectly() {
        val turbo: uiTurbo4 = tile("PLN Pascabayar")
        // "Bayar Langsung" pays without a check first; the reply's code is BYRPLN rather than
        // PAYPLN.
        check(turbo, "530000000001", "Bayar Langsung")
        reply("SUKSES bayar BYRPLN 530000000001")
        assertEquals(97500, saldo)
        assertEquals("Bayar Langsung Terkirim dan Sedang kami Proses", answer(BUTTON_POSITIVE))
        assertTrue(turbo.isFinishing)
    }

    @Test
    fun checksAndPaysWithAChosenBiller() {
        val turbo: uiTurbo5 = tile("Tagihan Lain")
        // "--PILIH--" opens the biller list that pick chooses from.
        click(turbo.window.decorView, "--PILIH--")
        pick("BPJS (BPJS Kesehatan)")
        check(turbo, "0001234567890", "Cek Tagihan")
        AppHost.settle { text(turbo, R.id.btnCek) == "Lanjutkan" }
        assertTrue(bill(turbo).contains("Nama: JOKO"))
        click(turbo.window.decorView, "Lanjutkan")
        assertEquals("Lanjutkan ? ", answer(BUTTON_POSITIVE))
        reply("SUKSES bayar PAYBPJS 0001234567890")
        assertEquals(208000, saldo)
        assertEquals("Terkirim dan Sedang kami Proses", answer(BUTTON_POSITIVE))
        assertTrue(turbo.isFinishing)
    }

    @Test
    fun centerRepliesGagal() {
        val turbo: uiTurbo4 = tile("PLN Pascabayar")
        check(turbo, "530000000099")
        assertEquals("GAGAL tagihan CEKPLN 530000000099 tidak ditemukan", failure())
        // After a GAGAL reply the screen is back at its first step, with the label "Cek Dulu" and
        // no bill loaded.
        assertEquals(listOf("Cek Dulu", ""), listOf(text(turbo, R.id.btnCek), bill(turbo)))
    }

    /** The center's failure reply, as the chat service hands it to the open screens. */
    private fun gagal(body: String) {
        // Limited to this app's package, so only the open screens receive it, as they would from
        // the chat service.
        app.sendBroadcast(Intent(RoosterConnectionService.action()).setPackage(app.packageName)
            .putExtra(RoosterConnectionService.senderExtra(), "center@j011.chat.example").putExtra(RoosterConnectionService.bodyExtra(), body))
        idle()
    }

    @Test
    fun failureReplyBeforeAnyCountdown() {
        // a check that could not be sent (no chat connection) starts no countdown
        val turbo: uiTurbo4 = tile("PLN Pascabayar", connect = false)
        check(turbo, "530000000001")
        assertTrue(ShadowToast.showedToast("Tak dapat terhubung ke Server"))
        gagal("GAGAL tagihan CEKPLN 530000000001 gangguan")
        assertEquals("GAGAL tagihan CEKPLN 530000000001 gangguan", failure())
        // A second screen, opened after the first one's failure, also takes a failure reply while
        // no countdown is running.
        click(home.window.decorView, "Tagihan Lain")
        val other: uiTurbo5 = start(shadowOf(home).nextStartedActivity)
        gagal("GAGAL tagihan BPJS 0001234567890 gangguan")
        assertEquals("GAGAL tagihan BPJS 0001234567890 gangguan", failure())
    }

    @Test
    fun checkAnsweredWithAnErrorStatusEndsTheWait() {
        val turbo: uiTurbo4 = tile("PLN Pascabayar")
        // The check endpoint now answers with an error status; the countdown still runs down to 0
        // and then hides the timer.
        server.failing += ApiEndpoints.checkAllPath
        check(turbo, "530000000001")
        AppHost.settle { text(turbo, R.id.tvTimer) == "Menunggu Sampai 0 Lagi" }
        assertEquals(listOf("Cek Dulu", View.GONE), listOf(text(turbo, R.id.btnCek), turbo.findViewById<View>(R.id.tvTimer)!!.visibility))
        click(home.window.decorView, "Tagihan Lain")
        val other: uiTurbo5 = start(shadowOf(home).nextStartedActivity)
        click(other.window.decorView, "--PILIH--")
        pick("BPJS (BPJS Kesehatan)")
        check(other, "0001234567890", "Cek Tagihan")
        AppHost.settle { text(other, R.id.tvTimer) == "Menunggu Sampai 0 Lagi" }
        assertEquals(listOf("Cek Tagihan", View.GONE), listOf(text(other, R.id.btnCek), other.findViewById<View>(R.id.tvTimer)!!.visibility))
    }

    @Test
    fun wrongPinSendsNothing() {
        val turbo: uiTurbo4 = tile("PLN Pascabayar")
        val before = server.state.transactions.size
        // 1111 differs from the PIN 5678 the other checks use.
        check(turbo, "530000000001", pin = "1111")
        assertEquals("Pin yang kamu masukan salah", failure())
        // Two idle seconds let any delayed send happen before the transactions are counted again.
        idle(2)
        assertEquals(before, server.state.transactions.size)
        assertEquals("Cek Dulu", text(turbo, R.id.btnCek))
    }

    @Test
    fun billOfNothingIsNotPaid() {
        val turbo: uiTurbo4 = tile("PLN Pascabayar") {
            // A bill with nominal "0" is shown, but the label stays "Cek Tagihan", so there is
            // nothing to pay.
            bills += mapOf("kode" to "CEKPLN", "tujuan" to "530000000002", "nama" to "ANI", "periode" to "2024-05", "nominal" to "0")
        }
        check(turbo, "530000000002")
        AppHost.settle { bill(turbo).contains("Nama: ANI") }
        assertEquals("Cek Tagihan", text(turbo, R.id.btnCek))
    }

    @Test
    fun noReplyTimesOut() {
        // center = false gives a server whose center never answers, so only the countdown can end
        // the wait.
        val turbo: uiTurbo4 = tile("PLN Pascabayar", center = false)
        check(turbo, "530000000001")
        // Five seconds in, the timer is still showing; 26 more seconds end it with the timeout
        // toast.
        idle(5)
        assertEquals(View.VISIBLE, turbo.findViewById<View>(R.id.tvTimer)!!.visibility)
        idle(26)
        assertEquals("Waktu Habis Silahkan Cek Ulang beberapa saat lagi.", toast())
        assertEquals(listOf("Cek Dulu", View.GONE), listOf(text(turbo, R.id.btnCek), turbo.findViewById<View>(R.id.tvTimer)!!.visibility))
    }
}
