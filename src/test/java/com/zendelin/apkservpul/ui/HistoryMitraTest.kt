/*
 * Covers the History tab's pages of own transactions, deposits and balance movements and the Mitra
 * tab's pages of downlines and their transactions, deposits and movements, plus registering a
 * downline and printing a receipt. openMenu builds the server and its data, signs in and goes
 * through the splash screen to the main menu; page then picks a tab and a pager page and waits for
 * the first reply. filter applies the filter dialog through its fill lambda, which uses dates,
 * status and partner, and reload waits for the next reply by clearing the count line first. rows
 * and scrollToEnd lay the RecyclerView out at a fixed size so that view holders exist to be read
 * or scrolled.
 */
package com.zendelin.apkservpul.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.zendelin.apkservpul.btprint4.BtPrint4
import com.zendelin.apkservpul.btprint4.InsecureRfcommShadow
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import unnamed.ClientStates
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import standin.StandInServer
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.DateRangePicker
import unnamed.getJakartaDate
import java.time.Duration

/** The History and Mitra tabs of the main menu, signed in through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryMitraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because each test creates it through openMenu; tearDown stops it only when one was
     * made.
     */
    private var server: StandInServer? = null
    /**
     * Set by openMenu, which every test calls before using the helpers.
     */
    private lateinit var menu: uiMenuUtama
    private var service: ServiceController<RoosterConnectionService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        server?.stop()
    }

    /** Signs [code] in, starts the app as a user does and opens the main menu. */
    private fun openMenu(code: String, center: Boolean = false, prepare: (StandInServer) -> Unit = {}) {
        // Each call builds a new server and keeps it in server for tearDown.
        val s = AppHost.standIn(center).also { server = it }
        // the device was verified for the reseller
        s.state.reseller(code)!!.imei = AppHost.IMEI
        // prepare runs before sign-in, so the data it adds is there when the menu first loads.
        prepare(s)
        AppHost.signIn(s, code)
        // Both permissions are granted before the splash screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        val splash = Robolectric.buildActivity(uisx::class.java).setup().get()
        // Moves the clock three seconds so delayed work on the splash screen runs; settle then
        // waits until it has started uiMenuUtama.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        AppHost.settle { shadowOf(splash).peekNextStartedActivity()?.component?.className == uiMenuUtama::class.java.name }
        // The menu is built from the splash screen's intent.
        menu = Robolectric.buildActivity(uiMenuUtama::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /** Picks the bottom tab [item] and its page [page]; returns the page once its first reply is shown. */
    private fun page(item: Int, page: Int): Fragment {
        menu.findViewById<BottomNavigationView>(R.id.bottomBarPulsa).selectedItemId = item
        // Each change is followed by idle so the tab switch and the pager move take effect before
        // the page is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = menu.findViewById<ViewPager>(R.id.vpPager)
        pager.currentItem = page
        shadowOf(Looper.getMainLooper()).idle()
        val host = menu.supportFragmentManager.findFragmentById(R.id.frame_container)!!
        // The page is looked up under the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>".
        val f = host.childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$page")!!
        // The count line stays empty until the page has its first reply.
        AppHost.settle { count(f) != "" }
        return f
    }

    private fun count(f: Fragment) = f.view!!.findViewById<TextView>(R.id.tvJumah).text.toString()

    private fun list(f: Fragment) = f.view!!.findViewById<PullLoadMoreRecyclerView>(R.id.pullLoadMoreRecyclerView)

    /** The shown rows, laid out, as the text of the given view of each. */
    private fun rows(f: Fragment, id: Int): List<String> {
        val rv = list(f).recyclerView
        // A 720 by 20000 frame is tall enough to lay out every loaded row, so each position has a
        // view holder; a row left outside the layout would give null and fail on the !!.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    /**
     * Depends on an earlier layout, such as one from rows, having bound position i.
     */
    private fun row(f: Fragment, i: Int) = list(f).recyclerView.findViewHolderForAdapterPosition(i)!!.itemView

    /** Waits for the reply that follows [action] on the page. */
    private fun reload(f: Fragment, action: () -> Unit) {
        // Cleared first so the wait below ends only on the reply to action, not on the text
        // already shown.
        f.view!!.findViewById<TextView>(R.id.tvJumah).text = ""
        action()
        AppHost.settle { count(f) != "" }
    }

    /** Opens the page's filter dialog; [fill] works its views; "Terapkan" applies it. */
    private fun filter(f: Fragment, fill: (View) -> Unit) = reload(f) {
        // The filter button opens the filter MaterialDialog.
        f.view!!.findViewById<View>(R.id.fabFilter).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        fill(dialog.customView!!)
        // The positive button is "Terapkan", and reload then waits for the filtered reply.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
    }

    /** The date-range picker stand-in: sets both dates and presses OK; the button shows them as yyyy-MM-dd. */
    private fun dates(v: View, from: Triple<Int, Int, Int>, to: Triple<Int, Int, Int>) {
        v.findViewById<Button>(R.id.btnTanggalDialog).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Found in the framework fragment manager under its tag, not in the support one.
        val picker = menu.fragmentManager.findFragmentByTag("smoothDateRangePicker") as DateRangePicker
        val dialog = picker.dialog as AlertDialog
        val pickers = all(dialog.window!!.decorView).filterIsInstance<DatePicker>()
        // The triples hold 1-based months while DatePicker takes 0-based ones, so May is 5 here
        // and 4 in updateDate.
        pickers[0].updateDate(from.first, from.second - 1, from.third)
        pickers[1].updateDate(to.first, to.second - 1, to.third)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val ymd = { d: Triple<Int, Int, Int> -> "%d-%02d-%02d".format(d.first, d.second, d.third) }
        // For the May range, the button reads "2024-05-01 To 2024-05-31".
        assertEquals("${ymd(from)} To ${ymd(to)}", v.findViewById<Button>(R.id.btnTanggalDialog).text.toString())
    }

    /** The status list dialog: picks [label]. */
    private fun status(v: View, label: String) {
        v.findViewById<Button>(R.id.btnStatusDialog).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val rv = dialog.recyclerView
        // Laid out so the row for the label has a view holder to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 2000)
        // Gives -1 when the label is absent, which then fails at the !! below.
        val i = dialog.items!!.indexOfFirst { it.toString() == label }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The partner picker stand-in: picks the entry starting with [code]. */
    private fun partner(v: View, code: String) {
        v.findViewById<Button>(R.id.btnOperatorDialog).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val lv = all(dialog.window!!.decorView).filterIsInstance<ListView>().first()
        // "Semua" picks the whole list, and a reseller code picks that downline's entry.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(code) }
        shadowOf(lv).performItemClick(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view and all views under it. */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Jakarta's date as yyyy-MM-dd, the form that convert parses and that the tanggal values are
     * built from.
     */
    private val today = getJakartaDate()

    /** Scrolls the list to its end, as a user does to load more. */
    private fun scrollToEnd(f: Fragment) {
        val rv = list(f).recyclerView
        // A 400-pixel frame is shorter than the rows, so the large scroll reaches the bottom and
        // makes the list load more.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 400)
        rv.scrollBy(0, 100000)
    }

    /**
     * Empty means the empty layout is visible and shows the no-data message rather than the
     * connection error.
     */
    private fun empty(f: Fragment) = f.view!!.findViewById<View>(R.id.lyKosong).visibility == View.VISIBLE &&
        f.view!!.findViewById<TextView>(R.id.tvError).text.toString() == "Data Kosong Boss"

    /**
     * All of May 2024, both ends included.
     */
    private val may = Triple(2024, 5, 1) to Triple(2024, 5, 31)

    @Test
    fun ownTransactionsFilterByStatusDateAndNumberPagedWithLabelsAndColours() {
        openMenu("RS0002") { s ->
            // twelve purchases today, as the center records them: ten successes, one waiting, one failed
            (0..11).forEach { i ->
                s.state.recordTransaction("RS0002", "TELKOMSEL", "S5", "08129900%04d".format(i), 5600, if (i < 10) "1" else listOf("2", "0")[i - 10], "SN$i")
                    .tanggal = "$today 14:%02d:00".format(i)
            }
        }
        // Twelve rows today, and the count line shows all twelve.
        val f = page(R.id.navigation_dashboard, 0)
        assertEquals("Jumlah Baris : 12", count(f))
        // Newest first: i = 11 at 14:11 has status "0" (Gagal), i = 10 has "2" (Tunggu), and eight
        // of the "1" rows (Sukses) fill the rest of the first page of ten.
        assertEquals(listOf("Gagal", "Tunggu") + List(8) { "Sukses" }, rows(f, R.id.tvStatusHistoryTrx))
        val colour = { i: Int -> row(f, i).findViewById<CardView>(R.id.cvStatusHistoryTrx).cardBackgroundColor.defaultColor }
        // Red for Gagal, orange for Tunggu and green for Sukses.
        assertEquals(listOf(R.color.colorMerah, R.color.metroOrange, R.color.metroGreen).map { app.resources.getColor(it) }, (0..2).map(colour))
        // The newest row shows today as dd-MMM-yyyy followed by 14:11:00.
        assertEquals(convert(today) + " 14:11:00", rows(f, R.id.tvTglHistory)[0])

        // Scrolling loads the other two rows.
        reload(f) { scrollToEnd(f) }
        assertEquals(12, list(f).recyclerView.adapter!!.itemCount)
        // Another scroll finds no further page.
        scrollToEnd(f)
        val footer = list(f).getChildAt(1) as TextView
        assertEquals("Sudah tak ada Data" to View.VISIBLE, footer.text.toString() to footer.visibility)
        // Refresh goes back to the first page of ten.
        reload(f) { list(f).refresh() }
        assertEquals(10, list(f).recyclerView.adapter!!.itemCount)
        // the next page answered with an error status: no page count, so loading more ends there
        server!!.failing += ApiEndpoints.myTrxPath
        // reload waits for the count line that the failed reply leaves.
        reload(f) { scrollToEnd(f) }
        // Scrolling up and then down again shows that loading has ended.
        list(f).recyclerView.scrollBy(0, -100000)
        scrollToEnd(f)
        assertEquals("Sudah tak ada Data" to View.VISIBLE, footer.text.toString() to footer.visibility)
        // Cleared so the filters below get real replies.
        server!!.failing.clear()

        // Today's twelve rows split into ten Sukses, one Gagal and one Tunggu, with all twelve
        // under "semua".
        for ((label, n) in listOf("Sukses" to 10, "Gagal" to 1, "Tunggu" to 1, "semua" to 12)) {
            filter(f) { status(it, label) }
            assertEquals("Jumlah Baris : $n", count(f))
            // Every row shown carries the chosen label.
            if (label != "semua") assertEquals(setOf(label), rows(f, R.id.tvStatusHistoryTrx).toSet())
        }
        // Row i = 5 was recorded with number 081299000005.
        filter(f) { it.findViewById<EditText>(R.id.edtHPDialog).setText("081299000005") }
        assertEquals(listOf("081299000005"), rows(f, R.id.tvNomorHistory))
        // The dialog keeps the number typed before, so it is cleared while the range moves to May;
        // the single May row comes from the server's own data, not from the twelve recorded today.
        filter(f) { it.findViewById<EditText>(R.id.edtHPDialog).setText(""); dates(it, may.first, may.second) }
        assertEquals(listOf("I5 - INDOSAT"), rows(f, R.id.tvDenomHistory))
        // There is nothing in 2023.
        filter(f) { dates(it, Triple(2023, 1, 1), Triple(2023, 12, 31)) }
        assertTrue(empty(f))
    }

    /** A deposit (a cash transfer from the upline) and a purchase of RS0002 in May 2024. */
    private fun movements(s: StandInServer) {
        // RS0002's deposit of 3 May; with deposit = true it shows on the deposit page as well as
        // on the movements page.
        s.state.changeBalance("RS0002", 100000, "Transfer Cash dari RS0001", deposit = true).tanggal = "2024-05-03 09:30:00"
        // The purchase of 4 May, made as a negative change.
        s.state.changeBalance("RS0002", -5600, "Trx S5.081299000001").tanggal = "2024-05-04 16:45:00"
    }

    /** The rows of [movements], newest first: the purchase taken off, the deposit added. */
    private val debitAndDeposit = listOf("350.000 - 5.600 = 344.400", "250.000 + 100.000 = 350.000")

    @Test
    fun ownDepositsByDateRange() {
        openMenu("RS0002", prepare = ::movements)
        val f = page(R.id.navigation_dashboard, 1)
        // Before a May range is set, the page shows nothing.
        assertTrue(empty(f))
        filter(f) { dates(it, may.first, may.second) }
        // Only the deposit shows here, not the purchase.
        assertEquals(listOf("Transfer Cash dari RS0001"), rows(f, R.id.tvKetD))
        // The balance before the deposit was 250,000, and adding 100,000 gives 350,000.
        assertEquals("250.000 + 100.000 = 350.000", rows(f, R.id.tvSaldoD)[0])
    }

    @Test
    fun ownBalanceMovementsByDateRange() {
        openMenu("RS0002", prepare = ::movements)
        val f = page(R.id.navigation_dashboard, 2)
        filter(f) { dates(it, may.first, may.second) }
        // Both movements are listed, newest first.
        assertEquals(listOf("Trx S5.081299000001", "Transfer Cash dari RS0001"), rows(f, R.id.tvKetD))
        assertEquals(debitAndDeposit, rows(f, R.id.tvSaldoD))
        // Dates are shown as dd-MMM-yyyy HH:mm:ss.
        assertEquals("04-May-2024 16:45:00", rows(f, R.id.tvTanggalD)[0])
        // A one-day range includes 4 May itself, so only the purchase remains.
        filter(f) { dates(it, Triple(2024, 5, 4), Triple(2024, 5, 4)) }
        assertEquals("Jumlah Baris : 1", count(f))
    }

    @Test
    fun downlineListFilteredByPartner() {
        openMenu("RS0001")
        val f = page(R.id.navigation_notifications, 0)
        // RS0001's downlines, the same two offered by the transfer picker.
        assertEquals(listOf("RS0002", "RS0003"), rows(f, R.id.tvKodeM))
        assertEquals("Saldo : Rp. 250.000", rows(f, R.id.tvSaldoM)[0])
        // RS0003 narrows the list to that downline, and "Semua" lists both again.
        filter(f) { partner(it, "RS0003") }
        assertEquals(listOf("CITRA RELOAD"), rows(f, R.id.tvNamaM))
        filter(f) { partner(it, "Semua") }
        assertEquals(listOf("RS0002", "RS0003"), rows(f, R.id.tvKodeM))
    }

    @Test
    fun downlineTransactionsByPartnerStatusDateAndNumber() {
        openMenu("RS0001")
        val f = page(R.id.navigation_notifications, 1)
        // no partner picked yet
        assertTrue(empty(f))
        // All four conditions together leave a single RS0002 row from the server's own data.
        filter(f) {
            partner(it, "RS0002")
            status(it, "Gagal")
            dates(it, may.first, may.second)
            it.findViewById<EditText>(R.id.edtHPDialog).setText("0856")
        }
        assertEquals(listOf("Gagal"), rows(f, R.id.tvStatusHistoryTrx))
        assertEquals(app.resources.getColor(R.color.colorMerah), row(f, 0).findViewById<CardView>(R.id.cvStatusHistoryTrx).cardBackgroundColor.defaultColor)
        assertEquals("085698765432", rows(f, R.id.tvNomorHistory)[0])
        // This row's denomination line has nothing after the dash.
        assertEquals("I5 - ", rows(f, R.id.tvDenomHistory)[0])
        // tvOprHistory shows the price.
        assertEquals("5.800", rows(f, R.id.tvOprHistory)[0])
        assertEquals("Pengirim : BUDI PONSEL", rows(f, R.id.tvPengirimHistory)[0])
        filter(f) { status(it, "Sukses") }
        // Status moves to Sukses while partner, dates and number stay set, and that leaves
        // nothing.
        assertTrue(empty(f))
    }

    @Test
    fun downlineDepositsByPartnerAndDateShowTheirNote() {
        openMenu("RS0001", prepare = ::movements)
        val f = page(R.id.navigation_notifications, 2)
        filter(f) { partner(it, "RS0002"); dates(it, may.first, may.second) }
        assertEquals(listOf("RS0002"), rows(f, R.id.tvKodeD))
        // Tapping a deposit row shows its note as a toast.
        row(f, 0).performClick()
        assertEquals("Transfer Cash dari RS0001", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downlineBalanceMovements() {
        openMenu("RS0001", prepare = ::movements)
        val f = page(R.id.navigation_notifications, 3)
        filter(f) { partner(it, "RS0002"); dates(it, may.first, may.second) }
        assertEquals(listOf("Trx S5.081299000001", "Transfer Cash dari RS0001"), rows(f, R.id.tvKetD))
        assertEquals(debitAndDeposit, rows(f, R.id.tvSaldoD))
        assertEquals("04-May-2024 16:45:00", rows(f, R.id.tvTanggalD)[0])
    }

    /** Opens RegDownline from the Mitra page's button and fills the form, each field checked in turn. */
    private fun regDownline(): RegDownline {
        val f = page(R.id.navigation_notifications, 0)
        // The second button starts RegDownline, which is then built from that intent.
        f.view!!.findViewById<View>(R.id.fabFilter2).performClick()
        val reg = Robolectric.buildActivity(RegDownline::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val fields = listOf(R.id.edtRegdNama to "DEWI CELL", R.id.edtRegdAlamat to "Jl. Anggrek 4", R.id.edtRegdID to "RS0009",
            R.id.edtRegdHP to "+6281377788899", R.id.edtRegdSelisih to "25")
        val checks = listOf("Nama masih kosong", "Alamat masih kosong", "ID masih kosong", "HP masih kosong", "Selisih masih kosong")
        // Each round presses Kirim with field i still empty, expects the matching message,
        // dismisses it and then fills the field, so the checks come in the order Nama, Alamat, ID,
        // HP, Selisih.
        for ((i, field) in fields.withIndex()) {
            reg.findViewById<Button>(R.id.btnKirim).performClick()
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(alert).message.toString().startsWith(checks[i]))
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            reg.findViewById<EditText>(field.first).setText(field.second)
        }
        // Returned with every field filled but not yet sent.
        return reg
    }

    /** Presses "Kirim" and types [pin] in the PIN dialog. */
    private fun send(reg: RegDownline, pin: String) {
        reg.findViewById<Button>(R.id.btnKirim).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<EditText>(R.id.edtPinD).setText(pin)
        dialog.customView!!.findViewById<Button>(R.id.btnKirimD).performClick()
    }

    @Test
    fun registersADownlineThroughTheCenter() {
        openMenu("RS0001", center = true)
        // The app has started RoosterConnectionService; that recorded intent is built here and
        // given a start command.
        service = Robolectric.buildService(RoosterConnectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits for the connection so the registration goes over chat.
        AppHost.settle { RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED }
        val reg = regDownline()
        send(reg, "9999")
        // The wrong PIN is refused in the app.
        assertEquals("Pin yang kamu masukan salah", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        send(reg, "1234")
        val ok = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The read is synchronized on server.state so it does not race with the server's writes to
        // it.
        AppHost.settle { synchronized(server!!.state) { server!!.state.reseller("RS0009") } != null }
        val d = server!!.state.reseller("RS0009")!!
        // The typed HP +6281377788899 is stored as 081377788899, and RS0001 becomes the upline.
        assertEquals(listOf("DEWI CELL", "Jl. Anggrek 4", "081377788899", "RS0001"), listOf(d.nama, d.alamat, d.hp, d.upline))
        // OK closes the registration screen.
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reg.isFinishing)
    }

    @Test
    fun registrationFallsBackToTheOperatorsSmsCenter() {
        openMenu("RS0001")
        val reg = regDownline()
        // the stored number's prefix picks the centre; the last stored row is the reseller's, and
        // an Indosat number has "62" right after its prefix
        for ((hp, centre) in listOf("081234567890" to "sms:081100000001", "085621334455" to "sms:085600000002")) {
            // Each round adds a new row, and the latest one picks the SMS centre: 0812 gives
            // 081100000001 and 0856 gives 085600000002.
            ArsSatuDbHelper(app).insertReseller("RS0001", hp, "1234", AppHost.IMEI)
            send(reg, "1234")
            val failed = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            // The negative button is the SMS fallback.
            failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sms = shadowOf(reg).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to centre, sms.action to sms.data.toString())
            // REG, ID, name, address, HP as typed, Selisih and PIN, separated by dots.
            assertEquals("REG.RS0009.DEWI CELL.Jl. Anggrek 4.+6281377788899.25.1234", sms.getStringExtra("sms_body"))
        }
    }

    @Test
    @Config(shadows = [InsecureRfcommShadow::class])
    fun printsASuccessfulTransactionWithTheEditedAmounts() {
        openMenu("RS0002") { s ->
            s.state.recordTransaction("RS0002", "TELKOMSEL", "S10", "081298765432", 10500, "1", "SN77").tanggal = "$today 10:00:00"
        }
        val f = page(R.id.navigation_dashboard, 0)
        // The first row's print button opens a MaterialDialog with the amounts.
        row(f, 0).findViewById<Button>(R.id.btnCetakHistory).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val (tag, adm, total) = listOf(R.id.edtdcTag, R.id.edtdcAdm, R.id.edtdcTtag).map { dialog.customView!!.findViewById<EditText>(it) }
        // The fields hold the price, the admin fee and the total: 10.500, no admin fee, and the
        // same total.
        assertEquals(listOf("10.500", "0", "10.500"), listOf(tag, adm, total).map { it.text.toString() })
        adm.setText("2500")
        // 2500 is shown as 2.500 and the total follows: 10.500 + 2.500 = 13.000.
        assertEquals(listOf("2.500", "13.000"), listOf(adm, total).map { it.text.toString() })
        // Confirming starts BtPrint4.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()

        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("RPP02")
        // The printer is made a bonded device named RPP02.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The printed bytes are read from this socket's outputStreamSink.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val printed = ByteArrayOutputStream()
        // A daemon thread blocks on read and copies each chunk into printed; as a daemon, a read
        // still waiting at the end does not keep the JVM running.
        thread(isDaemon = true) {
            val buf = ByteArray(256)
            while (true) sink.read(buf).let { n -> synchronized(printed) { printed.write(buf, 0, n) } }
        }
        // Locks on printed like the reader thread; ISO-8859-1 maps each byte to one char, so
        // control bytes stay as they were sent.
        val text = { synchronized(printed) { printed.toString("ISO-8859-1") } }
        val print = Robolectric.buildActivity(BtPrint4::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        print.findViewById<Button>(R.id.btnCetak).performClick()
        // Waits until the output ends with ESC J @, the last bytes of the receipt.
        AppHost.settle { text().endsWith("\u001bJ@") }
        // Amount lines end in CRLF, and the values are the ones edited in the dialog.
        listOf("HARGA", "10.500\r\n", "ADMIN", "2.500\r\n", "TOTAL", "13.000\r\n", "081298765432").forEach { assertTrue(it, text().contains(it)) }
    }

    /**
     * Turns "2024-05-04" into "04-May-2024"; the own-transactions test uses it for today's row
     * date.
     */
    private fun convert(day: String) = java.text.SimpleDateFormat("dd-MMM-yyyy").format(java.text.SimpleDateFormat("yyyy-MM-dd").parse(day))
}
