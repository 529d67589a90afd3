/*
 * Drives the app's start sequence end to end under Robolectric. Each test boots the launcher
 * through launch(), follows the intent it fires with started() and open(), and checks the next
 * screen, its dialogs and toasts, and the rows left in the local database and on the server. The
 * app and the test share the database helper and the server's state, so seeding them (verified(),
 * db inserts, server.failing) before a launch chooses the route. Most waiting polls through
 * AppHost.settle. Only the splash delay and the verification countdown advance the looper clock
 * with pass(). setUp starts a new server for every test, and tearDown destroys any connection
 * service a test started before stopping that server.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.ClientStates
import java.time.Duration

/** The start jobs, run from the launcher against the server stand-in (and prosody for the chat identity). */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Robolectric application. db opens its database helper on it, so rows written here are the
     * rows the screens read.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = ArsSatuDbHelper(app)
    /**
     * A new server for every test. Tests shape its answers by changing server.state and
     * server.failing directly.
     */
    private lateinit var server: StandInServer
    /**
     * Stays null unless a test builds the connection service, so tearDown destroys it only then,
     * through the safe call.
     */
    private var service: ServiceController<RoosterConnectionService>? = null

    @Before
    fun setUp() { server = AppHost.standIn() }

    @After
    fun tearDown() { service?.destroy(); server.stop() }

    /**
     * Moves the main looper's clock forward by the given seconds and runs each task due by then,
     * so delayed posts such as splash steps and countdown ticks fire without real waiting. pass(0)
     * runs only what is already due.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Builds whichever activity class the intent names and runs it through setup() (create, start,
     * resume). An intent without an explicit component makes the !! throw.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Starts the launcher, lets the splash pass and answers the system's permission screen. */
    private fun launch(allow: Boolean = true): Activity {
        val splash = open(Intent(Intent.ACTION_MAIN).setClass(app, uisx::class.java))
        // Three seconds of looper time let the splash's delayed work run before its permission
        // request is read.
        pass(3)
        // The grant is simulated only when the splash asked for permissions. Otherwise the splash
        // is returned unchanged.
        shadowOf(splash).lastRequestedPermission?.let { asked ->
            shadowOf(splash).nextStartedActivity
            if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { if (allow) 0 else -1 })
        }
        return splash
    }

    /** The intent of the next screen [from] starts, once it starts one. */
    private fun started(from: Activity): Intent {
        // Peeking leaves the intent queued, so the nextStartedActivity below takes that same one.
        AppHost.settle { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /** The dialog [action] leads to, once it shows. */
    private fun dialogAfter(action: () -> Unit): AlertDialog {
        // Recording the current dialog first lets the wait skip one already on screen, such as the
        // previous attempt's dialog when the login loop presses the button again.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        AppHost.settle { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.title() = shadowOf(this).title.toString()
    /**
     * Idling after the click runs the button's handler, and anything it posts, before the caller
     * asserts.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * These helpers throw if the id is not in the screen's layout.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only fills the three fields, so callers choose when to submit.
     */
    private fun login(screen: Activity, kode: String, hp: String, pin: String) {
        screen.type(R.id.edtIdReseller, kode); screen.type(R.id.edtHP, hp); screen.type(R.id.edtPinD, pin)
    }

    /** A reseller whose device is verified here and on the server, without a chat account yet. */
    private fun verified(kode: String) {
        // The !! fails the test at once if the server has no such reseller.
        val r = server.state.reseller(kode)!!
        r.imei = AppHost.IMEI
        // Both sides now hold AppHost.IMEI and no chat account is written, so a launch continues
        // to uiJID, as the update-check test shows.
        db.insertReseller(r.kode, r.hp, r.pin, "")
        db.updateImei(r.kode, AppHost.IMEI)
    }

    /**
     * Reads the code the server currently holds, so tests can enter it or a deliberately different
     * one.
     */
    private fun code(kode: String) = server.state.reseller(kode)!!.kodeVerifikasi

    /** Waits for the screen's report of the [n]th code request the server accepted. */
    private fun requested(n: Int) = AppHost.settle { ShadowToast.showedToast("$n -> Kode verifikasi dikirim ke 081234567890") }

    private fun enterCode(screen: Activity, code: String) {
        // Puts one character into each of six boxes in order. A code shorter than six characters
        // throws on code[i].
        listOf(R.id.edt1, R.id.edt2, R.id.edt3, R.id.edt4, R.id.edt5, R.id.edt6).forEachIndexed { i, id -> screen.type(id, code[i].toString()) }
    }

    @Test
    fun startRoutesByWhatIsStored() {
        // With the contacts permission refused, the launcher still routes on to login.
        val splash = launch(allow = false)
        assertEquals("Version  \n3.0.1", splash.text(R.id.tvVersion))
        assertEquals(android.Manifest.permission.READ_CONTACTS, shadowOf(splash).lastRequestedPermission.requestedPermissions[0])
        val toLogin = started(splash)
        assertEquals(uiLogin::class.java.name, toLogin.component!!.className)
        // the phone permission refused: the login screen still opens
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        assertEquals("", open(toLogin).findViewById<EditText>(R.id.edtIdReseller).text.toString())

        // A stored reseller without an IMEI routes to verification with login "off". After
        // updateImei the same launch runs the update check instead, which here ends in a dialog
        // titled Gagal.
        db.insertReseller("RS0001", "081234567890", "1234", "")
        val toVerify = started(launch())
        assertEquals(uiVerifikasi::class.java.name, toVerify.component!!.className)
        assertEquals("off", toVerify.getStringExtra("login"))

        db.updateImei("RS0001", AppHost.IMEI)
        val checking = launch()
        assertEquals("Cek Update Local : 0", checking.text(R.id.tvTunggu))
        AppHost.settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Gagal", ShadowAlertDialog.getLatestAlertDialog().title())
    }

    @Test
    fun updateCheckDownloadsTheTablesThenRoutes() {
        verified("RS0002")
        // A verified reseller without a chat account makes the check download operators, centers,
        // config, menus and the reseller's details before going to uiJID.
        val toJid = started(launch())
        assertEquals(uiJID::class.java.name, toJid.component!!.className)
        assertEquals(listOf("TELKOMSEL", "INDOSAT", "XL"), db.getOperators().map { it.operator })
        assertEquals("087700000003", db.getCenterByOpr("XL").single().operator)
        assertEquals("center@j011.chat.example;cs@j011.chat.example", db.getConfigById("17").single().operator)
        assertEquals(listOf("Pulsa", "Paket Data", "Telkomsel", "Voucher"), db.getMenu(0, 1).map { it.nama })
        // The stored data version is the server's myupdate value, "3", which later launches
        // compare against.
        assertEquals("3", db.getResellersFull().single().myupdate)
        assertEquals("BUDI PONSEL", db.getResellersFull().single().namaReseller)

        // with a chat account and the same data version: straight to the main menu, or the lock when the app password is on
        db.updateJabber("rs0002@j011.chat.example", "RS0002", "rahasia1")
        val splash = launch()
        assertEquals(uiMenuUtama::class.java.name, started(splash).component!!.className)
        assertEquals("Selamat Meggunakan", splash.text(R.id.tvTunggu))
        // Once the app password is switched on, every later launch in this test routes to uiLockc.
        db.updatePwd("kunci1", "RS0002", "1")
        assertEquals(uiLockc::class.java.name, started(launch()).component!!.className)

        // the server answering with an error status: the check counts as failed, and a refresh
        // whose operator step fails keeps the stored tables; both still route on
        server.failing += ApiEndpoints.accountInfoPath
        val failed = launch()
        assertEquals(uiLockc::class.java.name, started(failed).component!!.className)
        assertEquals("Update Gagal ", failed.text(R.id.tvTunggu))
        server.failing.clear()
        server.failing += ApiEndpoints.operatorPath
        // Raising the server's version from 3 to 4 makes the app try a refresh. With the operator
        // path failing, the three stored operators stay as they were.
        server.state.reseller("RS0002")!!.myupdate = 4
        assertEquals(uiLockc::class.java.name, started(launch()).component!!.className)
        assertEquals(listOf("TELKOMSEL", "INDOSAT", "XL"), db.getOperators().map { it.operator })
    }

    @Test
    fun loginAnswersEachStatus() {
        // An empty database routes the first launch to the login screen.
        val screen = open(started(launch()))
        // Presses the button and returns the latest toast. The empty-field checks run in field
        // order, so each assertion fills one more field.
        val masuk = { screen.click(R.id.btnMasuk); ShadowToast.getTextOfLatestToast() }
        assertEquals("ID Reseller Masih Kosong", masuk())
        screen.type(R.id.edtIdReseller, "RS0001")
        assertEquals("Nomor HP Masih Kosong", masuk())
        screen.type(R.id.edtHP, "081234567890")
        assertEquals("PIN Masih Kosong", masuk())

        // Each triple is code, phone and PIN. The same screen is reused, and login() overwrites
        // all three fields every round.
        val answers = listOf(
            Triple("RS0001", "089999999999", "1234") to "Salah Hp",
            Triple("RS0001", "081234567890", "9999") to "Salah ID dan Pin",
            Triple("RS0003", "087812345678", "4321") to "Blokir",
            Triple("RS0002", "085612345678", "5678") to "Berhasil")
        for ((fields, title) in answers) {
            login(screen, fields.first, fields.second, fields.third)
            assertEquals(title, dialogAfter { screen.click(R.id.btnMasuk) }.title())
        }
        // Giving RS0002 a different device on the server turns the same successful credentials
        // into "Sudah Login".
        server.state.reseller("RS0002")!!.imei = "359000000000001"
        assertEquals("Sudah Login", dialogAfter { screen.click(R.id.btnMasuk) }.title())

        // A lowercase code still stores "RS0001". The single-row list also shows that none of the
        // earlier answers left a row.
        login(screen, "rs0001", "081234567890", "1234")
        val verifikasi = dialogAfter { screen.click(R.id.btnMasuk) }
        assertEquals("Verifikasi", verifikasi.title())
        assertEquals(listOf("RS0001"), db.getResellers().map { it.accountCode })
        verifikasi.press(AlertDialog.BUTTON_POSITIVE)
        val next = started(screen)
        assertEquals(uiVerifikasi::class.java.name, next.component!!.className)
        assertEquals("on", next.getStringExtra("login"))

        // With the matching IMEI restored, confirming the success dialog on a fresh login screen
        // leads to the main menu.
        server.state.reseller("RS0002")!!.imei = AppHost.IMEI
        val again = open(Intent(app, uiLogin::class.java))
        login(again, "RS0002", "085612345678", "5678")
        dialogAfter { again.click(R.id.btnMasuk) }.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(uiMenuUtama::class.java.name, started(again).component!!.className)
    }

    @Test
    fun registrationOpensTheSmsAppWithTheFilledTemplate() {
        // the registration entry served without its format: no registration is offered
        val entry = server.state.config.first { it["id"] == "6" }
        server.state.config[server.state.config.indexOf(entry)] = entry - "format"
        val without = open(started(launch()))
        // The assertion is negative, so there is nothing to settle on. Twenty rounds of 50 ms
        // sleep plus a looper run give background work about a second first.
        repeat(20) { Thread.sleep(50); pass(0) }
        assertNotEquals(View.VISIBLE, without.findViewById<View>(R.id.btnDaftar).visibility)
        server.state.config[server.state.config.indexOf(entry - "format")] = entry

        val screen = open(started(launch()))
        AppHost.settle { screen.findViewById<View>(R.id.btnDaftar).visibility == View.VISIBLE }
        screen.click(R.id.btnDaftar)
        val form = open(started(screen))
        form.type(R.id.edtRegNama, "Toko Sari"); form.type(R.id.edtRegAlamat, "Jl Kenanga 4")
        form.type(R.id.edtRegPin, "2468"); form.type(R.id.edtRegdPinKonfirm, "2468")
        form.click(R.id.btnKirim)
        val sms = started(form)
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals("sms:081100000006", sms.data.toString())
        // The registration template filled with name, address and PIN gives "DAFTAR.Toko Sari.Jl
        // Kenanga 4.2468", addressed to 081100000006. The confirmation PIN is not part of the
        // body.
        assertEquals("DAFTAR.Toko Sari.Jl Kenanga 4.2468", sms.getStringExtra("sms_body"))
    }

    @Test
    fun verificationBindsTheDeviceWithAResentCode() {
        val login = open(started(launch()))
        login(login, "RS0001", "081234567890", "1234")
        dialogAfter { login.click(R.id.btnMasuk) }.press(AlertDialog.BUTTON_POSITIVE)
        val screen = open(started(login))
        // "081234567890" is masked as its first five digits, four stars and its last three digits.
        assertEquals("08123****890", screen.text(R.id.tvNomor))
        pass(2)
        // Two seconds in, the counter reads 177. After 180 more seconds the time-out text replaces
        // it.
        assertEquals("177 Detik Lagi", screen.text(R.id.tvTmer))
        pass(180)
        assertEquals("Waktu Habis\nSilahkan Klik Minta Lagi", screen.text(R.id.tvTmer))
        val first = code("RS0001")
        // Asking again replaces the server's code. requested(1) waits for the toast numbered 1.
        screen.click(R.id.btnMinta)
        requested(1)
        assertNotEquals(first, code("RS0001"))
        enterCode(screen, code("RS0001"))
        screen.click(R.id.btnLanjut)
        // Success returns to the launcher, and both the local row and the server now hold
        // AppHost.IMEI.
        assertEquals(uisx::class.java.name, started(screen).component!!.className)
        assertEquals(AppHost.IMEI, db.getResellers().single().imei)
        assertEquals(AppHost.IMEI, server.state.reseller("RS0001")!!.imei)
    }

    @Test
    fun wrongCodesEndAtTheThirdRequest() {
        db.insertReseller("RS0001", "081234567890", "1234", "")
        // No button is pressed for the first code. The verification screen requests it itself, and
        // round 1 waits for that toast.
        val screen = open(started(launch()))
        for (n in 1..3) {
            requested(n)
            // Enters "111111" unless that is the real code, in which case it enters "222222", so
            // every entry is wrong.
            enterCode(screen, if (code("RS0001") == "111111") "222222" else "111111")
            val gagal = dialogAfter { screen.click(R.id.btnLanjut) }
            assertEquals("Gagal", gagal.title())
            // The first two failures are only dismissed. Pressing the third failure's button leads
            // to a further dialog whose message is checked.
            if (n < 3) gagal.press(AlertDialog.BUTTON_POSITIVE)
            else assertEquals("Maaf anda sudah 3 kali salah untuk Verifikasi",
                shadowOf(dialogAfter { gagal.press(AlertDialog.BUTTON_POSITIVE) }).message.toString())
        }
    }

    @Test
    fun resendForABlockedAccountClearsTheDevice() {
        // RS0003 is the account the server answers as blocked (see the login test), and config 6
        // holds a registration template.
        db.insertReseller("RS0003", "087812345678", "4321", "")
        db.saveConfig(6, "DAFTAR", "DAFTAR.[namareseller];081100000006")
        open(started(launch()))
        AppHost.settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Anda Kami Blokir, Silahkan Hubungi CS Kami atau Reset Blokir di Webreport",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The block answer deletes both the reseller row and config 6.
        assertEquals(emptyList<Any>(), db.getResellers())
        assertEquals(emptyList<Any>(), db.getConfigById("6"))
    }

    @Test
    fun chatIdentityIsCreatedAndTheServiceLogsIn() {
        verified("RS0001")
        val screen = open(started(launch()))
        // The JID is the reseller code in lowercase under the chat host.
        assertEquals("rs0001@j011.chat.example", screen.text(R.id.tvJID))
        screen.click(R.id.btnParalel)
        val sms = started(screen)
        assertEquals("sms:081100000001", sms.data.toString())
        // The body joins "PARALEL", the JID and the PIN with dots, sent to 081100000001.
        assertEquals("PARALEL.rs0001@j011.chat.example.1234", sms.getStringExtra("sms_body"))

        // Opens the MaterialDialog from btnVerifikasiAndroid, types the password and confirms.
        val verify = {
            screen.click(R.id.btnVerifikasiAndroid)
            val code = ShadowDialog.getLatestDialog() as MaterialDialog
            code.inputEditText!!.setText("rahasia1")
            code.getActionButton(DialogAction.POSITIVE).performClick()
        }
        // the JID check, then the backup server, answering with an error status
        for ((failing, n) in listOf(ApiEndpoints.unregistered2Path to 1, "lovemom" to 2)) {
            // Each round makes one endpoint fail. The toast's number n shows which server step
            // failed, and clearing between rounds keeps the failures apart.
            server.failing += failing
            verify()
            AppHost.settle { ShadowToast.getTextOfLatestToast() == "Gagal Menghubungi Server $n, Atau Ulang beberapa saat lagi" }
            server.failing.clear()
        }
        // With nothing failing, the chat account is stored and the app returns to the launcher.
        verify()
        val back = started(screen)
        assertEquals(uisx::class.java.name, back.component!!.className)
        assertEquals("rs0001@j011.chat.example", db.getJabberAccounts().single().memberId)

        // Reopening the launcher writes the JID and password into the default preferences and
        // starts RoosterConnectionService.
        open(back)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("rs0001@j011.chat.example", prefs.getString(ApiEndpoints.xmppJidKey, ""))
        assertEquals("rahasia1", prefs.getString(ApiEndpoints.xmppPasswordKey, ""))
        val start = shadowOf(app).nextStartedService
        assertEquals(RoosterConnectionService::class.java.name, start.component!!.className)
        // The service is built from the recorded intent (flags 0, startId 1). The test then waits
        // until it reports CONNECTED.
        service = Robolectric.buildService(RoosterConnectionService::class.java, start).create().startCommand(0, 1)
        AppHost.settle { RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED }

        // the last stored row is the reseller's: an Indosat number with "62" right after its prefix
        db.insertReseller("RS0001", "085621334455", "1234", AppHost.IMEI)
        val indosat = open(Intent(app, uiJID::class.java))
        indosat.click(R.id.btnParalel)
        assertEquals("sms:085600000002", started(indosat).data.toString())
    }

    @Test
    fun lockOpensTheMenuOnlyWithTheAppPassword() {
        // The signed-in state plus the app password make the launch route to the lock screen.
        AppHost.signIn(server)
        db.updatePwd("kunci1", "RS0002", "1")
        val lock = open(started(launch()))
        lock.type(R.id.edtPwdLock, "kunci2")
        val wrong = dialogAfter { lock.click(R.id.btnMasuk) }
        assertEquals("Gagal Masuk", wrong.title())
        // The negative button shows a toast and leaves the lock screen open for another try.
        wrong.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Silahkan isi kembali", ShadowToast.getTextOfLatestToast())
        lock.type(R.id.edtPwdLock, "kunci1")
        lock.click(R.id.btnMasuk)
        assertEquals(uiMenuUtama::class.java.name, started(lock).component!!.className)
    }
}
