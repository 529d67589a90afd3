/*
 * Holds the shared harness for the transaction screen tests, and the purchase tests that use it.
 * Contacts answers the phone's contact lookups with one row built from the requested id.
 * ScreenTest starts the server and signs in, runs the launcher and, if asked, the chat service,
 * then opens a Home tile. Its helpers find views by their visible text, click, type, pick list
 * items, fill the PIN dialog and answer dialogs; each ends by idling the main looper. BuyTest
 * walks uiTurbo1 to uiTurbo3 through picking a product and confirming it on uiKonfirmasi. It
 * checks the center's reply, the balance, which products are listed and the SMS fallback. Every
 * test must call tile first, because it assigns server, which saldo and tearDown read.
 */
package com.zendelin.apkservpul.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import standin.StandInState
import unnamed.ArsSatuDbHelper
import unnamed.ClientStates
import java.time.Duration

/** The phone's contacts app: contact 8 has a number too short to be one, the others are written the international way. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Uses only the first selection argument, as the contact id, and echoes it as _ID; id "8"
     * gives the number "12", any other id gives "+62 852-1234-5678".
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME)).apply { addRow(arrayOf(a!![0], if (a[0] == "8") "12" else "+62 852-1234-5678", "Ani")) }
    /**
     * The write side does nothing: no type, no inserts, and 0 rows deleted or updated.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * What a user does on the transaction screens, against the stand-in server, its chat center and
 * prosody: sign in RS0002, let the launcher download the tables, open a tile of the Home menu. The
 * screen is tall enough to show every row.
 */
@Config(qualifiers = "h2000dp")
abstract class ScreenTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned in tile, so saldo and tearDown throw if a test never called it.
     */
    lateinit var server: StandInServer
    /**
     * The main menu, still alive behind each opened screen, so tests click further tiles on it.
     */
    lateinit var home: uiMenuUtama
    private var service: ServiceController<RoosterConnectionService>? = null
    /**
     * Read fresh from the server state on each access; it throws if RS0002 is absent.
     */
    val saldo get() = server.state.reseller("RS0002")!!.saldo

    @After
    fun tearDown() {
        service?.destroy()
        server.stop()
    }

    /**
     * Signs in, lets the launcher download the tables ([change] alters the server's data first),
     * logs the chat service in when [connect], taps the Home grid's tile [nama] and returns the
     * screen it opens.
     */
    fun <T : Activity> tile(nama: String, center: Boolean = true, connect: Boolean = true, change: StandInState.() -> Unit = {}): T {
        // center = false gives a server whose chat center sends no replies, which noReplyTimesOut
        // relies on.
        server = AppHost.standIn(center)
        // Applied before sign-in, so the tables the launcher downloads already carry the change.
        server.state.change()
        AppHost.signIn(server)
        // Granted so the contact picker and phone-state reads are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        val launcher = Robolectric.buildActivity(uisx::class.java).setup().get()
        // Three idle seconds let the launcher's delayed steps run, and the settle then waits until
        // it has started the next screen.
        idle(3)
        AppHost.settle { shadowOf(launcher).peekNextStartedActivity() != null }
        // The service is connected before Home opens, so sends from the screens go out; with
        // connect = false they fail, as the SMS and toast tests expect.
        if (connect) {
            service = Robolectric.buildService(RoosterConnectionService::class.java).create().startCommand(0, 1)
            AppHost.settle { RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED }
        }
        home = start(shadowOf(launcher).nextStartedActivity)
        click(home.window.decorView, nama)
        // The caller's declared type fixes T, and the cast fails if the tile opens another screen
        // class.
        return start(shadowOf(home).nextStartedActivity)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /**
     * Depth-first, with a parent tested before its children; returns the first match or null.
     */
    fun find(v: View, match: (View) -> Boolean): View? = when {
        match(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
        else -> null
    }

    /**
     * Needs an exact text match on a view that is currently shown, so a hidden view or a hidden
     * parent means no match.
     */
    fun shown(root: View, text: String) = find(root) { it is TextView && it.text.toString() == text && it.isShown }

    fun shows(root: View, text: String) = shown(root, text) != null

    /** Clicks the view showing [text], or the nearest parent that takes clicks. */
    fun click(root: View, text: String) {
        var v = shown(root, text) ?: throw AssertionError("no \"$text\" on screen")
        // Climbs to the nearest parent with a listener, e.g. from a product's label to the row
        // that handles taps.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    /** Picks [item] from the list dialog that is showing. */
    fun pick(item: String) {
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is ListView } as ListView
        // Clicks the first position whose item equals [item]; it throws when no item matches.
        list.performItemClick(list, (0 until list.count).first { list.getItemAtPosition(it) == item }, 0)
        idle()
    }

    fun type(a: Activity, id: Int, text: String) {
        a.findViewById<EditText>(id)!!.setText(text)
        // Setting the text fires the screen's text watchers; idling runs the work they post, such
        // as a product fetch.
        idle()
    }

    /** Types [pin] into the PIN dialog that is showing and taps Kirim. */
    fun pin(pin: String) {
        // The PIN dialog is a MaterialDialog whose custom view holds the PIN field and the Kirim
        // button.
        val dialog = (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!
        dialog.findViewById<EditText>(R.id.edtPinD)!!.setText(pin)
        dialog.findViewById<Button>(R.id.btnKirimD)!!.performClick()
        idle()
    }

    /** Taps the button [which] of the dialog showing, and returns the dialog's message. */
    fun answer(which: Int): String {
        val d = ShadowDialog.getLatestDialog()
        // The message is read before the click, because the button can dismiss the dialog or
        // replace it with another.
        val message = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        (if (d is AlertDialog) d.getButton(which) else (d as android.app.AlertDialog).getButton(which)).performClick()
        idle()
        return message
    }

    /**
     * With 0 seconds only tasks already due run; a larger value moves the clock on, so delayed
     * tasks such as the countdown run too.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    fun toast(): String = ShadowToast.getTextOfLatestToast().toString()

    /** Taps the screen's contact button and picks contact [id] in the phone's contacts app. */
    fun contact(screen: Activity, id: String) {
        // Registered under the contacts authority, so the screen's lookup of the picked contact
        // reaches Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        screen.findViewById<View>(R.id.tvKontak)!!.performClick()
        val contacts = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Phone.CONTENT_URI, contacts.intent.data)
        // The returned URI ends in [id]; Contacts.query then sees that id as its first selection
        // argument.
        shadowOf(screen).receiveResult(contacts.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, id)))
        idle()
    }

    /** Waits for the center's reply that the chat service stores as a notification. */
    fun reply(start: String) = AppHost.settle { ArsSatuDbHelper(app).getNotifikasi().any { it.pesan.startsWith(start) } }
}

@RunWith(RobolectricTestRunner::class)
class BuyTest : ScreenTest() {
    /**
     * The intent that opened uiKonfirmasi, kept by buy so that done can hand the result back for
     * it.
     */
    private lateinit var request: Intent

    /** Picks [item] on the list [listId], then confirms it with [pin] on uiKonfirmasi. */
    private fun buy(turbo: Activity, item: String, listId: Int = R.id.rvView, pin: String = "5678"): uiKonfirmasi {
        // The list loads asynchronously, so it waits for the item before clicking it.
        AppHost.settle { shows(turbo.findViewById(listId)!!, item) }
        click(turbo.findViewById(listId)!!, item)
        request = shadowOf(turbo).nextStartedActivityForResult.intent
        val konfirmasi: uiKonfirmasi = start(request)
        // The balance line reads "250.000" once uiKonfirmasi has loaded the reseller's saldo, so
        // Kirim is tapped only after that.
        AppHost.settle { text(konfirmasi, R.id.tvSaldo) == "250.000" }
        konfirmasi.findViewById<Button>(R.id.btnKirim)!!.performClick()
        pin(pin)
        return konfirmasi
    }

    /** Accepts the "Transaksi Anda Kami Terima" dialog; uiKonfirmasi closes and so does the screen that opened it. */
    private fun done(turbo: Activity, konfirmasi: Activity) {
        assertEquals("Transaksi Anda Kami Terima", answer(DialogInterface.BUTTON_POSITIVE))
        // Gives turbo the result uiKonfirmasi set, as the framework would, which makes turbo
        // finish too.
        shadowOf(turbo).receiveResult(request, Activity.RESULT_OK, shadowOf(konfirmasi).resultIntent)
        assertTrue(konfirmasi.isFinishing && turbo.isFinishing)
    }

    @Test
    fun buysByCategoryWithAContact() {
        val turbo: uiTurbo1 = tile("Paket Data")
        assertTrue(listOf("Reguler", "Data", "Transfer", "Voucher", "Lainnya").all { shows(turbo.findViewById(R.id.bottomBarPulsa)!!, it) })
        contact(turbo, "8")
        // The too-short number "12" is copied into the field as it is.
        assertEquals("12", text(turbo, R.id.edtNomor))
        contact(turbo, "7")
        // "+62 852-1234-5678" becomes "085212345678": the separators are dropped and +62 is
        // replaced by 0.
        assertEquals("085212345678", text(turbo, R.id.edtNomor))
        val konfirmasi = buy(turbo, "SD1")
        assertEquals(listOf("Telkomsel DATA 1GB", "085212345678", "15.000"), listOf(R.id.tvKet, R.id.tvNomor, R.id.tvHarga).map { text(konfirmasi, it) })
        reply("SUKSES Telkomsel DATA 1GB (SD1) ke 085212345678")
        // 250000 minus the 15.000 shown on uiKonfirmasi gives 235000.
        assertEquals(235000, saldo)
        done(turbo, konfirmasi)
        // The notification inbox lists the stored reply.
        val inbox = Robolectric.buildActivity(uiNotifikasiTampil::class.java).setup().get()
        assertTrue(find(inbox.window.decorView) { it is TextView && it.text.startsWith("SUKSES Telkomsel DATA 1GB") } != null)
    }

    @Test
    fun buysByNominalAndSpecialCode() {
        val turbo: uiTurbo1 = tile("Pulsa")
        type(turbo, R.id.edtNomor, "081298765432")
        // "kode Khusus" asks for a code in an input dialog; the code typed goes straight to
        // uiKonfirmasi with no price, only the warning text.
        click(turbo.findViewById(R.id.rvView2)!!, "kode Khusus")
        val input = ShadowDialog.getLatestDialog() as MaterialDialog
        input.inputEditText!!.setText("S5")
        input.getActionButton(DialogAction.POSITIVE).performClick()
        val khusus: uiKonfirmasi = start(shadowOf(turbo).nextStartedActivityForResult.intent)
        assertEquals(listOf("S5", "Pastikan anda sudah tahu."), listOf(R.id.tvDenom, R.id.tvHarga).map { text(khusus, it) })
        // The uiKonfirmasi opened for S5 is left open; this buy picks the 10.000 nominal from the
        // same list.
        val konfirmasi = buy(turbo, "10.000", R.id.rvView2)
        assertEquals(listOf("PULSA NOMINAL 10.000", "Nominal", "10"), listOf(R.id.tvKet, R.id.tvLHarga, R.id.tvDenom).map { text(konfirmasi, it) })
        reply("SUKSES Telkomsel 10.000 (S10) ke 081298765432")
        // 250000 − 239500 = 10500 charged for the 10.000 nominal.
        assertEquals(239500, saldo)
        done(turbo, konfirmasi)
    }

    @Test
    fun buysFromOneOperatorWithACustomerNumber() {
        val turbo: uiTurbo2 = tile("Telkomsel ID") {
            // A copy of menus[2] whose kode_cek has [nopelanggan], so the screen refuses to buy
            // until edtNomor2 is filled.
            menus += menus[2] + mapOf("id" to "7", "nama" to "Telkomsel ID", "kode_cek" to "[kode].[tujuan].[nopelanggan].[pin]")
        }
        contact(turbo, "8")
        assertEquals("12", text(turbo, R.id.edtNomor))
        type(turbo, R.id.edtNomor, "081298765432")
        // The product list for the typed prefix has arrived once SV25 shows.
        AppHost.settle { shows(turbo.window.decorView, "SV25") }
        click(turbo.findViewById(R.id.rvView)!!, "S5")
        assertEquals("No Pelanggan belum diisi", toast())
        type(turbo, R.id.edtNomor2, "123456789")
        val konfirmasi = buy(turbo, "S5")
        reply("SUKSES Telkomsel 5.000 (S5) ke 081298765432")
        // 250000 − 244400 = 5600 charged for S5.
        assertEquals(244400, saldo)
        done(turbo, konfirmasi)

        // the server stops selling a product: the list that is fetched again drops it
        server.state.products.removeIf { it["kode_produk"] == "SV25" }
        // A new screen from the same intent fetches the list again; S10 showing marks the fetch as
        // done, and SV25 must then be gone.
        val again: uiTurbo2 = start(turbo.intent)
        AppHost.settle { shows(again.window.decorView, "S10") }
        assertFalse(shows(again.window.decorView, "SV25"))
    }

    @Test
    fun buysAfterPickingTheOperator() {
        // XL's products are removed before sign-in; a non-empty tvError marks that loading has
        // finished.
        val turbo: uiTurbo3 = tile("Voucher") { products.removeIf { it["operator"] == "XL" } }
        AppHost.settle { text(turbo, R.id.tvError) != "" }
        // an operator the server has no products for
        turbo.findViewById<View>(R.id.btnOpr)!!.performClick()
        pick("XL")
        AppHost.settle { text(turbo, R.id.tvError) != "" }
        // An operator with no products shows "Data Kosong Bos".
        assertTrue(shows(turbo.window.decorView, "Data Kosong Bos"))
        turbo.findViewById<View>(R.id.btnOpr)!!.performClick()
        pick("INDOSAT")
        contact(turbo, "8")
        assertEquals("12", text(turbo, R.id.edtNomor))
        type(turbo, R.id.edtNomor, "085612345678")
        AppHost.settle { shows(turbo.window.decorView, "I5") }
        // Each product row shows its status; the INDOSAT products listed are all "Open".
        assertTrue(shows(turbo.window.decorView, "Open"))
        assertFalse(shows(turbo.window.decorView, "Close"))
        server.state.products.removeIf { it["kode_produk"] == "I5" }
        // Picking the operator again fetches again, so the product removed on the server
        // disappears.
        turbo.findViewById<View>(R.id.btnOpr)!!.performClick()
        pick("INDOSAT")
        AppHost.settle { shows(turbo.window.decorView, "I10") }
        assertFalse(shows(turbo.window.decorView, "I5"))
        val konfirmasi = buy(turbo, "I10")
        reply("SUKSES Indosat 10.000 (I10) ke 085612345678")
        // 250000 − 239300 = 10700 charged for I10.
        assertEquals(239300, saldo)
        done(turbo, konfirmasi)
    }

    @Test
    fun pricesFromThePhoneWhenConfig15SaysSo() {
        // an earlier price list left a product without a code in the phone's cache, before SD1
        ArsSatuDbHelper(app).saveProduk(200, "", "Telkomsel DATA promo", 1000, "TELKOMSEL", 1, "1", "S")
        ArsSatuDbHelper(app).saveProduk(105, "SD1", "Telkomsel DATA 1GB", 15000, "TELKOMSEL", 1, "1", "S")
        val turbo: uiTurbo1 = tile("Paket Data") {
            config.removeIf { it["id"] == "15" }
            // With config 15's format set to "0", the three screens list from the phone's cached
            // products; only SD1 is listed, so each adapter holds 1 item and the code-less row is
            // left out.
            config += mapOf("id" to "15", "nama" to "HARGA ONLINE", "format" to "0")
        }
        // Counts the adapter's items, whether or not they are on screen, so rows hidden off screen
        // are counted too.
        val listed = { screen: Activity -> screen.findViewById<RecyclerView>(R.id.rvView)!!.adapter!!.itemCount }
        type(turbo, R.id.edtNomor, "085212345678")
        assertTrue(shows(turbo.window.decorView, "SD1"))
        assertEquals(1, listed(turbo))
        click(home.window.decorView, "Telkomsel")
        val one: uiTurbo2 = start(shadowOf(home).nextStartedActivity)
        assertTrue(shows(one.window.decorView, "SD1"))
        assertEquals(1, listed(one))
        click(home.window.decorView, "Voucher")
        val picked: uiTurbo3 = start(shadowOf(home).nextStartedActivity)
        picked.findViewById<View>(R.id.btnOpr)!!.performClick()
        pick("TELKOMSEL")
        assertTrue(shows(picked.window.decorView, "SD1"))
        assertEquals(1, listed(picked))
    }

    @Test
    fun wrongPinIsRefusedOnThePhone() {
        val turbo: uiTurbo1 = tile("Paket Data")
        type(turbo, R.id.edtNomor, "085212345678")
        val before = server.state.transactions.size
        // The PIN is checked on the phone; a wrong one shows the dialog and sends nothing.
        buy(turbo, "SD1", pin = "1111")
        assertEquals("Pin yang kamu masukan salah", answer(DialogInterface.BUTTON_POSITIVE))
        idle(2)
        assertEquals(before, server.state.transactions.size)
        // No transaction was added and the balance is still the 250000 the tests start from.
        assertEquals(250000, saldo)
    }

    @Test
    fun emptyNumberAndUnknownPrefix() {
        val turbo: uiTurbo1 = tile("Pulsa")
        click(turbo.findViewById(R.id.rvView2)!!, "10.000")
        // With no number, the toast shows and no screen is opened.
        assertEquals("Tujuan belum diisi", toast())
        assertNull(shadowOf(turbo).nextStartedActivity)
        type(turbo, R.id.edtNomor, "099912345678")
        val konfirmasi = buy(turbo, "10.000", R.id.rvView2)
        // An unknown prefix leaves the operator empty, but the order is still sent and the center
        // refuses it.
        assertEquals("", text(konfirmasi, R.id.tvOpr))
        reply("GAGAL produk 10 untuk 099912345678 tidak tersedia")
        assertEquals(250000, saldo)
    }

    @Test
    fun centerRepliesGagal() {
        val turbo: uiTurbo1 = tile("Paket Data")
        type(turbo, R.id.edtNomor, "085212345678")
        // The voucher category replaces the data list: SD1 goes and SV25 shows with the status
        // "Close".
        turbo.findViewById<View>(R.id.nav_voucher)!!.performClick()
        AppHost.settle { shows(turbo.window.decorView, "SV25") }
        assertFalse(shows(turbo.window.decorView, "SD1"))
        assertTrue(shows(turbo.window.decorView, "Close"))
        buy(turbo, "SV25")
        reply("GAGAL Telkomsel VOUCHER 25.000 sedang gangguan")
        // A GAGAL reply leaves the balance untouched.
        assertEquals(250000, saldo)
    }

    @Test
    fun notConnectedRetriesOrSendsBySms() {
        // the reseller's number stored with the country code
        val turbo: uiTurbo1 = tile("Paket Data", connect = false) { reseller("RS0002")!!.hp = "+6285612345678" }
        type(turbo, R.id.edtNomor, "085212345678")
        val konfirmasi = buy(turbo, "SD1")
        assertEquals("Client not connected to server ,Message not sent!", toast())
        // Coba Lagi tries again; the service is still not connected, so the same dialog comes
        // back.
        answer(DialogInterface.BUTTON_POSITIVE) // Coba Lagi: still not connected, asked again
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).startsWith("Sambungan ke server terputus")) // Trx Via SMS
        // The first activity started is the SMS view and the second is the main menu, in that
        // order.
        val sms = shadowOf(konfirmasi).nextStartedActivity
        assertEquals(uiMenuUtama::class.java.name, shadowOf(konfirmasi).nextStartedActivity.component!!.className)
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals("sms:085600000002", sms.dataString)
        // The SMS body is the product code, the destination and the PIN joined by dots.
        assertEquals("SD1.085212345678.5678", sms.getStringExtra("sms_body"))
        assertTrue(konfirmasi.isFinishing)
    }
}
