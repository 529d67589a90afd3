/*
 * Tests the Home tab's deposit and transfer screens end to end under Robolectric. open signs a
 * reseller in, clicks a Home button and builds whichever activity the click started. Dialog
 * contents are read by flattening every TextView under the latest dialog's window, while enterPin
 * and viaSms answer the PIN dialog and the "Koneksi Gagal" fallback. When a test starts
 * RoosterConnectionService, the request goes over chat to the center and the server's state is
 * checked; without the service, the app offers SMS and the test reads the SMS intent.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.uctronik2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.ApiEndpoints
import java.time.Duration

/** Deposit requests, deposit tickets and balance transfers, opened from the Home tab as a user does. */
@RunWith(RobolectricTestRunner::class)
class DepositTransferTest {
    /**
     * setUp makes a new server for each test with center = true, and tearDown stops it.
     */
    private lateinit var server: StandInServer
    private var service: ServiceController<RoosterConnectionService>? = null

    @Before
    fun setUp() {
        server = AppHost.standIn(center = true)
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.stop()
    }

    /** Signed in as [code], the Home tab's [button] clicked: the screen it starts. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(button: Int, code: String = "RS0002"): T {
        // Sign-in comes first so the menu opens for code, which is RS0002 unless a test passes
        // another.
        AppHost.signIn(server, code)
        val menu = AppHost.mainMenu()
        // Waits until the Home tab's button exists before clicking it.
        AppHost.settle { menu.findViewById<View>(button) != null }
        menu.findViewById<View>(button).performClick()
        // Robolectric records the started intent instead of launching it; the screen is built from
        // that intent so it gets the same extras.
        val next = shadowOf(menu).nextStartedActivity
        // The class named in the intent is loaded and cast to T unchecked; a caller that asks for
        // the wrong screen gets a ClassCastException where it uses the result.
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<T>, next).setup().get()
    }

    /**
     * Walks depth first in child order; EditText and Button are TextViews too, so typed text and
     * button labels are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Blank texts are dropped and the rest joined by newlines, so a dialog titled "Info" gives a
     * string that starts with "Info\n".
     */
    private fun dialog(): String = texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isNotBlank() }.joinToString("\n")

    /** Types [pin] into the PIN dialog and presses its Kirim. */
    private fun enterPin(pin: String) {
        // The PIN dialog is the latest dialog, a MaterialDialog whose custom view holds edtPinD
        // and btnKirimD.
        val view = (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!
        view.findViewById<EditText>(R.id.edtPinD).setText(pin)
        view.findViewById<View>(R.id.btnKirimD).performClick()
    }

    /** In the "Koneksi Gagal" dialog, "Trx Via SMS": the SMS app's address and text. */
    private fun viaSms(screen: Activity): String {
        // Fails unless the latest dialog is the connection-failure one.
        assertTrue(dialog().contains("Koneksi Gagal"))
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button is "Trx Via SMS"; idling runs the click so the SMS intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val sms = shadowOf(screen).nextStartedActivity
        // Returns "data body", for example "sms:085600000002 DEP.50000.5678" for a 50,000 deposit
        // with PIN 5678.
        return "${sms.data} ${sms.getStringExtra("sms_body")}"
    }

    @Test
    fun depositRequestIsAnsweredWithATicket() {
        val topup = open<uiTopup>(R.id.btnIsiSaldo)
        // Started after sign-in so that it connects for RS0002.
        service = AppHost.chatService()
        topup.findViewById<EditText>(R.id.edtNomor).setText("100000")
        // The typed 100000 is reformatted with dot thousands separators and spelled out in words
        // below it.
        assertEquals("100.000", topup.findViewById<EditText>(R.id.edtNomor).text.toString())
        assertEquals("seratus ribu", topup.findViewById<TextView>(R.id.tvTerbilang).text.toString().trim().lowercase())
        topup.findViewById<View>(R.id.btnKirim).performClick()
        enterPin("5678")
        // The first dialog only confirms that the request was taken; the center's answer replaces
        // it with an "Info" dialog.
        assertTrue(dialog().contains("Transaksi Anda Kami Terima"))
        AppHost.settle { dialog().startsWith("Info") }
        val ticket = server.state.tickets.last()
        // The ticket is 100,000 plus the unique code 2, which gives 100002, and it is left
        // Pending.
        assertEquals("RS0002 100002 Pending", "${ticket.kode} ${ticket.tiket} ${ticket.status}")
        assertTrue(dialog().startsWith("Info\nBERHASIL tiket deposit RS0002: transfer tepat Rp100.002 (Rp100.000 + kode unik 2), status Pending\n"))
    }

    @Test
    fun depositRefusesEmptySmallAmountsAndWrongPinAndFallsBackToSms() {
        val topup = open<uiTopup>(R.id.btnIsiSaldo)
        val amount = topup.findViewById<EditText>(R.id.edtNomor)
        val send = topup.findViewById<View>(R.id.btnKirim)
        // An empty amount is refused with a toast before any PIN dialog opens.
        send.performClick()
        assertEquals("Mohon isi Nominal", ShadowToast.getTextOfLatestToast())
        // 49,999 is one below the minimum and is refused; 50,000 goes through to the PIN.
        amount.setText("49999")
        send.performClick()
        assertEquals("Minimal Deposit Rp.50.000", ShadowToast.getTextOfLatestToast())
        amount.setText("50000")
        send.performClick()
        // The app itself catches the wrong PIN and shows a dialog.
        enterPin("1111")
        assertTrue(dialog().contains("Pin yang kamu masukan salah"))
        send.performClick()
        // With the right PIN but no chat service, the app offers SMS, and the message carries DEP,
        // the amount and the PIN.
        enterPin("5678")
        assertEquals("sms:085600000002 DEP.50000.5678", viaSms(topup))
        assertEquals(1, server.state.tickets.size)
    }

    @Test
    fun ticketListLoadsPageByPageUntilTheLast() {
        // Twelve tickets for RS0002, more than the first page of ten.
        repeat(12) { server.state.addTicket("RS0002", 50000) }
        val topup = open<uiTopup>(R.id.btnIsiSaldo)
        val pull = topup.findViewById<PullLoadMoreRecyclerView>(R.id.pullLoadMoreRecyclerView)
        val rows = pull.recyclerView
        // Idles 100 ms so posted work runs, then scrolls far past the end to make the list load
        // its next page.
        val scroll = {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rows.scrollBy(0, 100_000)
        }
        // The first page has ten rows, while the count line shows the total of twelve.
        AppHost.settle { rows.adapter!!.itemCount == 10 }
        assertEquals("Jumlah Baris : 12", topup.findViewById<TextView>(R.id.tvJumah).text)
        scroll()
        AppHost.settle { rows.adapter!!.itemCount == 12 }
        // Another scroll finds no further page and shows the footer text.
        scroll()
        assertEquals("Sudah tak ada Data", (pull.getChildAt(1) as TextView).text)
        assertEquals(12, rows.adapter!!.itemCount)
        // a pull down reloads the first page, newest first; a status the app does not know shows as it came
        server.state.addTicket("RS0002", 75000).status = "pending"
        pull.refresh()
        // Refresh drops the loaded pages, so there are ten rows again and the count is now
        // thirteen.
        AppHost.settle { rows.adapter!!.itemCount == 10 && topup.findViewById<TextView>(R.id.tvJumah).text == "Jumlah Baris : 13" }
        // Lets the rows bind before their texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(texts(rows.getChildAt(0)).containsAll(listOf("pending", "Pengirim : 085612345678", "75.014")))
        assertEquals(View.GONE, topup.findViewById<View>(R.id.lyKosong).visibility)
        // the next page answered with an error status: no page count, so loading more ends there
        server.failing += ApiEndpoints.depositTicketPath
        scroll()
        // The failed page leaves the count line reading "null".
        AppHost.settle { topup.findViewById<TextView>(R.id.tvJumah).text == "Jumlah Baris : null" }
        // Scrolling up and then down again shows that loading has ended: the footer is visible and
        // the list keeps its ten rows.
        rows.scrollBy(0, -100_000)
        scroll()
        assertEquals("Sudah tak ada Data" to View.VISIBLE, (pull.getChildAt(1) as TextView).let { it.text to it.visibility })
        assertEquals(10, rows.adapter!!.itemCount)
    }

    @Test
    fun ticketListShowsEmptyAndFailureStates() {
        val topup = open<uiTopup>(R.id.btnIsiSaldo)
        val error = topup.findViewById<TextView>(R.id.tvError)
        // With no tickets, the list shows its empty layout and the no-data message.
        AppHost.settle { error.text == "Data Kosong Boss" }
        assertEquals(View.VISIBLE, topup.findViewById<View>(R.id.lyKosong).visibility)
        // With the server stopped, the refresh cannot connect, and the same layout shows the
        // connection error instead.
        server.stop()
        topup.findViewById<PullLoadMoreRecyclerView>(R.id.pullLoadMoreRecyclerView).refresh()
        AppHost.settle { error.text == "Gagal menghubungi Server" }
        assertEquals(View.VISIBLE, topup.findViewById<View>(R.id.lyKosong).visibility)
    }

    /**
     * Searches depth first for the first ListView under v and returns null when there is none.
     */
    private fun listIn(v: View): ListView? =
        v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /** Opens the downline picker once the list has come; its rows. */
    private fun picker(screen: uiTransfer): ListView {
        var list: ListView? = null
        AppHost.settle {
            // Clicked again on each round; while the downline list is still empty, that dialog is
            // dismissed so the next click opens a new one with the loaded rows.
            screen.findViewById<View>(R.id.iBtnKontakTS).performClick()
            list = listIn(ShadowDialog.getLatestDialog().window!!.decorView)
            list!!.adapter.count > 0 || run { ShadowDialog.getLatestDialog().dismiss(); false }
        }
        // Non-null here, since settle only returns once the list has rows.
        return list!!
    }

    @Test
    fun transferMovesBalanceToTheDownline() {
        // Sets RS0001's stored device to this device before sign-in.
        server.state.reseller("RS0001")!!.imei = AppHost.IMEI
        val transfer = open<uiTransfer>(R.id.btnTransferSaldo, "RS0001")
        service = AppHost.chatService()
        val downlines = picker(transfer)
        // RS0001's downlines are listed as "code | name".
        assertEquals(listOf("RS0002 | BUDI PONSEL", "RS0003 | CITRA RELOAD"), (0 until downlines.adapter.count).map { downlines.adapter.getItem(it) })
        // Picking a downline fills both the ID field and the name label.
        shadowOf(downlines).performItemClick(0)
        assertEquals("RS0002", transfer.findViewById<EditText>(R.id.edtNomorTS).text.toString())
        assertEquals("BUDI PONSEL", transfer.findViewById<TextView>(R.id.tvNamaAgen).text.toString())
        transfer.findViewById<EditText>(R.id.edtJumlah).setText("25000")
        // Hutang books the transfer as debt on the downline.
        transfer.findViewById<View>(R.id.rdHutang).performClick()
        transfer.findViewById<View>(R.id.btnKirim).performClick()
        enterPin("1234")
        assertTrue(dialog().contains("Transaksi Anda Kami Terima"))
        // The center's chat reply replaces the receipt dialog with an "Info" dialog.
        AppHost.settle { dialog().startsWith("Info") }
        assertTrue(dialog(), dialog().contains("BERHASIL transfer Hutang Rp25.000 RS0001 ke RS0002 BUDI PONSEL"))
        val (upline, downline) = listOf("RS0001", "RS0002").map { server.state.reseller(it)!! }
        // 25,000 leaves RS0001, which holds 1,475,000 afterwards, and reaches RS0002, which goes
        // from the 250,000 seen unchanged in the SMS test to 275,000, with the same 25,000 counted
        // as hutang.
        assertEquals(listOf(1_475_000L, 275_000L, 25_000L), listOf(upline.saldo, downline.saldo, downline.hutang))
    }

    @Test
    fun transferNeedsADownlineAndThePinAndFallsBackToSms() {
        server.state.reseller("RS0001")!!.imei = AppHost.IMEI
        // the reseller's number stored with the country code
        server.state.reseller("RS0001")!!.hp = "+6281234567890"
        val transfer = open<uiTransfer>(R.id.btnTransferSaldo, "RS0001")
        val send = transfer.findViewById<View>(R.id.btnKirim)
        transfer.findViewById<EditText>(R.id.edtJumlah).setText("25000")
        transfer.findViewById<View>(R.id.rdCash).performClick()
        // Without a downline picked, sending is refused with a toast before any PIN is asked.
        send.performClick()
        assertEquals(" ID Agen Masih Kosong", ShadowToast.getTextOfLatestToast())
        shadowOf(picker(transfer)).performItemClick(0)
        send.performClick()
        // 5678 is refused for RS0001, and 1234 is accepted below.
        enterPin("5678")
        assertTrue(dialog().contains("Pin yang kamu masukan salah"))
        send.performClick()
        enterPin("1234")
        // The transfer SMS is TRF, downline, amount and PIN; the centre is the same number
        // HistoryMitraTest expects for an 0812 number.
        assertEquals("sms:081100000001 TRF.RS0002.25000.1234", viaSms(transfer))
        // Nothing reached the server, so RS0002's balance stays at 250,000.
        assertEquals(250_000L, server.state.reseller("RS0002")!!.saldo)
    }
}
