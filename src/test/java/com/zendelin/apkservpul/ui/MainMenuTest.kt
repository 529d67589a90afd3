/*
 * Robolectric tests that drive the main menu (uiMenuUtama) and the screens it opens, with a
 * StandInServer that setUp creates and signs in and tearDown stops. Each test reaches the menu
 * through openMenu, which grants permissions and then follows the launcher splash with follow and
 * start. start records every menu controller in menus, so tearDown can cancel each menu's
 * serviceTimer before the server goes away. Helpers read views (text, texts, rows) and dialogs
 * (alert, latest, message), and fire tab, drawer and pull-to-refresh actions. Tests change
 * server.state inside synchronized(server.state), and many checks go through AppHost.settle rather
 * than being asserted at once.
 */
package com.zendelin.apkservpul.ui

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer
import unnamed.AccountFragment
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.ChatTabsFragment
import unnamed.HistoryFragment
import unnamed.HomeFragment
import unnamed.PartnerFragment
import unnamed.getPrimaryAccount
import unnamed.sendChatMessage
import java.time.Duration
import java.util.Timer

/**
 * The main menu's jobs as a signed-in reseller (RS0002 on the stand-in) reaches them: the launcher
 * downloads the tables and opens uiMenuUtama; its tabs, toolbar and drawer lead to the rest.
 */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * db is a second ArsSatuDbHelper on the same application, so tests can read the tables the
     * screens wrote and can write rows (config, password) before a screen reads them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = ArsSatuDbHelper(app)
    /**
     * Assigned anew in setUp before every test; tearDown stops it, and some tests stop it early to
     * act offline.
     */
    private lateinit var server: StandInServer
    /**
     * Holds only controllers whose activity is a uiMenuUtama. tearDown reaches each menu's timer
     * through this list, and the refresh test finds its menu's controller here to destroy it.
     */
    private val menus = mutableListOf<ActivityController<Activity>>()

    @Before
    fun setUp() {
        // The server must exist before signIn, which takes it as its argument; every test then
        // starts from the same signed-in reseller.
        server = AppHost.standIn()
        AppHost.signIn(server)
    }

    @After
    fun tearDown() {
        // serviceTimer is read reflectively from each recorded menu and cancelled so that no menu
        // timer keeps running after the test. The safe call skips a menu whose field is null.
        menus.forEach { ReflectionHelpers.getField<Timer?>(it.get(), "serviceTimer")?.cancel() }
        // Stopped after the timers, so no menu is still ticking when the server is gone.
        server.stop()
    }

    /** What the system lists as running: the chat service (the menu's timer stops after three ticks without it). */
    private fun chatServiceRuns() =
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            // setServices replaces the whole running list with this one entry, so a later call
            // always leaves exactly the chat service listed.
            service = ComponentName(app, RoosterConnectionService::class.java)
        }))

    /** The launcher with its permissions granted, followed to the main menu. */
    private fun openMenu(chatUp: Boolean = true): uiMenuUtama {
        // With chatUp false the running-services list is left as it is, which lets tests watch the
        // menu while the chat service is not listed.
        if (chatUp) chatServiceRuns()
        // Granted before the launcher is built, because follow starts the splash at once and gives
        // it no chance to ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        // uisx is the launcher activity; follow ends on the menu only once the splash has routed
        // there.
        return follow(Intent(app, uisx::class.java), uiMenuUtama::class.java)
    }

    /** Starts [intent]'s splash, lets its timer run, and opens the screen it routes to. */
    private fun <T : Activity> follow(intent: Intent, to: Class<T>): T {
        // The splash is built and set up through start, so a uiMenuUtama started this way is also
        // recorded in menus.
        val splash = start(intent)
        // Moves the main looper's clock ahead three seconds so that the splash's delayed work runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // peekNextStartedActivity does not consume the intent, so the settle check can look at it
        // repeatedly until the class name matches to.
        AppHost.settle { shadowOf(splash).peekNextStartedActivity()?.component?.className == to.name }
        // nextStartedActivity consumes the intent that was peeked above. cast throws if the
        // started screen is not a T.
        val next = to.cast(start(shadowOf(splash).nextStartedActivity))
        // For a menu, the result is handed back only once tvService can be found, which the status
        // tests read straight away.
        if (next is uiMenuUtama) AppHost.settle { next.findViewById<View>(R.id.tvService) != null }
        return next
    }

    private fun start(intent: Intent): Activity {
        // setup runs create, start, postCreate, resume and visible. The intent must name an
        // explicit component, or the !! throws.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        // Recording happens only here, so a menu built any other way is not reached by tearDown.
        if (controller.get() is uiMenuUtama) menus += controller
        return controller.get()
    }

    private fun drawer(menu: uiMenuUtama, id: Int): Intent? {
        // Fires the drawer item with no flags, as a tap on it would.
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        // This consumes the next started intent and returns null when the item started nothing.
        return shadowOf(menu).nextStartedActivity
    }

    private fun tab(menu: uiMenuUtama, id: Int): View {
        // Setting selectedItemId runs the view's selection listener. The idle then lets the posted
        // fragment transaction complete.
        menu.findViewById<BottomNavigationView>(R.id.bottomBarPulsa).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
        // Both !! fail if the container holds no fragment or the fragment has no view yet.
        return menu.supportFragmentManager.findFragmentById(R.id.frame_container)!!.view!!
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Unlike latest, this fails when no alert has been shown, because a null result cannot be cast
     * to AlertDialog.
     */
    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /** The message of the last alert shown, "" before any. */
    private fun latest() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { message(it) } ?: ""

    /**
     * Only the latest toast's text, so checks made after a later toast see that one instead.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Reads the private mListener of the support SwipeRefreshLayout and calls onRefresh directly,
     * which does what a swipe would without a touch gesture.
     */
    private fun pull(root: View, id: Int) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(root.findViewById<SwipeRefreshLayout>(id), "mListener").onRefresh()

    /** Each row a RecyclerView's adapter holds, bound as the list binds it. */
    private fun rows(list: RecyclerView): List<View> {
        // The cast lets createViewHolder and bindViewHolder take any holder type the adapter uses.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound for every position, so rows includes items off
        // screen and never depends on layout. For example, an adapter holding 8 items gives 8
        // views.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Collects depth first in child order. Buttons and edit fields count as TextView, and other
     * leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickYes(dialog: AlertDialog) {
        // The positive button's click is followed by an idle so that work posted by the handler
        // has run before the test checks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun menuShellSwitchesTabsOpensDrawerScreensAndShowsTheAccount() {
        // Opened with the chat service listed, so the status checks in other tests do not
        // interfere here.
        val menu = openMenu()
        val header = menu.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header's first line joins the reseller code and name with " - ".
        AppHost.settle { text(header, R.id.tvKodeNnama) == "RS0002 - BUDI PONSEL" }
        assertEquals("Bandung", text(header, R.id.tvAlamats))
        assertEquals("PULSA SERVER\nPulsa murah, transaksi cepat\n", text(header, R.id.tvIDrs))
        // The toast confirms that the menu's online update of the header data succeeded.
        AppHost.settle { ShadowToast.showedToast("Update Online Berhasil") }

        // Each bottom tab must put its own fragment in frame_container and set the action bar
        // subtitle. Home is visited last, so the menu ends where it started.
        for ((id, fragment, subtitle) in listOf(
            Triple(R.id.navigation_chat, ChatTabsFragment::class.java, "Chat"),
            Triple(R.id.navigation_notifications, PartnerFragment::class.java, "Mitra"),
            Triple(R.id.navigation_dashboard, HistoryFragment::class.java, "History"),
            Triple(R.id.navigation_Akun, AccountFragment::class.java, "Akun"),
            Triple(R.id.navigation_home, HomeFragment::class.java, "Utama"))) {
            tab(menu, id)
            assertEquals(fragment, menu.supportFragmentManager.findFragmentById(R.id.frame_container)!!.javaClass)
            assertEquals(subtitle, menu.supportActionBar!!.subtitle)
        }

        // These four drawer items start plain activities, and drawer returns each one's intent.
        for ((id, screen) in listOf(R.id.nav_harga to uiHargaProduk::class.java, R.id.nav_noterdaftar to uiNoTerdaftar::class.java,
            R.id.nav_tentang to uiTentang::class.java, R.id.nav_web to uiWebView::class.java)) {
            assertEquals(screen.name, drawer(menu, id)!!.component!!.className)
        }
        // Settings is started for a result, so its intent is read from the for-result list with
        // request code 2.
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_pengaturan, 0)
        val settings = shadowOf(menu).nextStartedActivityForResult
        assertEquals(2, settings.requestCode)
        assertEquals(uiPengaturan::class.java.name, settings.intent.component!!.className)
    }

    @Test
    fun badgeCountsUnreadNotificationsAndStatusShowsPriceModeAndService() {
        // Without the chat service listed, the status shows one dot and the service gets started.
        val menu = openMenu(chatUp = false)
        val circle = menu.findViewById<View>(R.id.view_alert_red_circle)
        val status = menu.findViewById<TextView>(R.id.tvService)
        // network up, chat service down: "O" (config 15 = 1) and one dot, and the service is started again
        AppHost.settle { status.text == "O." }
        // Nothing is unread yet, so the red circle stays hidden.
        assertEquals(View.GONE, circle.visibility)
        // the splash started it once; the menu again
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.count { it == RoosterConnectionService::class.java.name } >= 2)

        // the service now runs; what it stores for the center's replies
        chatServiceRuns()
        // Two replies are stored, which is why the badge shows "2" and the status gains a second
        // dot.
        sendChatMessage(app, "SUKSES S5.081211112222 SN 7781", 1, "center@j011.chat.example")
        sendChatMessage(app, "GAGAL I5.085611112222 nomor salah", 1, "center@j011.chat.example")
        AppHost.settle { circle.visibility == View.VISIBLE && status.text == "O.." }
        assertEquals("2", text(menu.window.decorView, R.id.view_alert_count_textview))

        // A null active network means the device is offline; the status drops back to "O" with no
        // dot and tvRuning is shown.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        AppHost.settle { status.text == "O" }
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.tvRuning).visibility)
    }

    @Test
    fun statusLetterWithoutConfig15() {
        // Removing config row 15 on the server before the download gives a different status letter
        // than the first test.
        synchronized(server.state) { server.state.config.removeIf { it["id"] == "15" } }
        val menu = openMenu(chatUp = false)
        val status = menu.findViewById<TextView>(R.id.tvService)
        AppHost.settle { status.text == "D." }
    }

    @Test
    fun refreshResetsTheDataVersionAndTheSplashDownloadsTheTablesAgain() {
        val menu = openMenu()
        // After the first download getPrimaryAccount returns "3". The refresh sets it to "0", and
        // the next download sets it back to "3".
        assertEquals("3", getPrimaryAccount(app))
        // Adds an operator only after the first download, so finding it locally proves that a
        // second download took place.
        synchronized(server.state) { server.state.operators += mapOf("id" to "4", "nama" to "SMARTFREN", "hlr" to "0881,0882") }

        // The toolbar's refresh item resets the value, stops the chat service and finishes the
        // menu, which starts the splash.
        shadowOf(menu).clickMenuItem(R.id.action_refrash)
        assertEquals("0", getPrimaryAccount(app))
        assertEquals(RoosterConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(menu.isFinishing)
        // once gone, the finished menu checks the service no more
        menus.first { it.get() === menu }.destroy()
        val status = menu.findViewById<TextView>(R.id.tvService)
        // The status is cleared so that any later write by the timer would show up.
        status.text = ""
        // Sixty rounds of 100 ms make about six seconds of real time with the looper drained each
        // round; the status must still be empty.
        repeat(60) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("", status.text.toString())
        // The splash that the refresh started downloads the tables again and opens a fresh menu.
        follow(shadowOf(menu).nextStartedActivity, uiMenuUtama::class.java)
        assertTrue(db.getOperators().any { it.operator == "SMARTFREN" })
        assertEquals("3", getPrimaryAccount(app))
    }

    @Test
    fun logoutReleasesTheDeviceOnTheServerOrSaysItFailed() {
        val menu = openMenu()
        drawer(menu, R.id.nav_keluar)
        // Choosing logout first asks for confirmation.
        assertTrue(message(alert()).startsWith("Yakin anda ingin keluar"))
        clickYes(alert())
        AppHost.settle { latest().startsWith("Anda berhasil Keluar") }
        // The server's stored imei for the reseller is empty after the confirmed logout.
        assertEquals("", server.state.reseller("RS0002")!!.imei)
        assertEquals("Online", toast())
        // its OK wipes the local tables and ends the process (System.exit), which a test cannot follow

        // an error status from the server, then no server: each a failed logout
        val failedLogout = {
            drawer(menu, R.id.nav_keluar)
            val asked = alert()
            clickYes(asked)
            AppHost.settle { alert() !== asked }
            assertTrue(latest().startsWith("Gagal Keluar"))
            assertEquals("Offline", toast())
        }
        // Listing resetAllPath in server.failing makes that endpoint answer with an error.
        // Stopping the server afterwards makes the request fail with no answer at all.
        server.failing += ApiEndpoints.resetAllPath
        failedLogout()
        server.stop()
        failedLogout()
    }

    @Test
    fun homeShowsBalanceBannersButtonsMenuGridAndRemembersThePanel() {
        val menu = openMenu()
        var home = tab(menu, R.id.navigation_home)
        // Amounts are shown with dots between thousands; a saldo of 300000 on the server shows as
        // "300.000" after a pull and is stored locally as "300000".
        AppHost.settle { text(home, R.id.tvSaldo) == "250.000" }
        assertEquals("2", text(home, R.id.tvPoint))
        assertEquals("0", text(home, R.id.tvBonus))
        synchronized(server.state) { server.state.reseller("RS0002")!!.saldo = 300000 }
        pull(home, R.id.swRefrash)
        AppHost.settle { text(home, R.id.tvSaldo) == "300.000" }
        assertEquals("300000", db.getResellersFull().last().deposit)
        // Banner titles appear in the slider wrapped in double quotes.
        AppHost.settle { "\"Promo pulsa Telkomsel\"" in texts(home.findViewById(R.id.slide_berita)) }

        // Each button starts its screen, read back from the intents the menu started.
        home.findViewById<Button>(R.id.btnIsiSaldo).performClick()
        assertEquals(uiTopup::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        home.findViewById<Button>(R.id.btnTransferSaldo).performClick()
        assertEquals(uiTransfer::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)

        // the grid: sections from TABLE_MENU, each item opens uiTurbo<type> with its row
        val grid = home.findViewById<RecyclerView>(R.id.rvMenuUtama)
        // The grid holds section headers and their items in one list.
        val cells = rows(grid)
        // The first text of every cell gives eight cells. Section headers such as "Prabayar" and
        // "Tagihan" sit among their items.
        assertEquals(listOf("Prabayar", "Pulsa", "Paket Data", "Telkomsel", "Voucher", "Tagihan", "PLN Pascabayar", "Tagihan Lain"),
            cells.map { texts(it).first() })
        // Only item cells carry tvCaption, so headers are skipped here.
        for (cell in cells.filter { it.findViewById<View>(R.id.tvCaption) != null }) {
            cell.performClick()
            val opened = shadowOf(menu).nextStartedActivity
            // The server menu row is matched through the "nama" extra. The activity class name is
            // "uiTurbo" plus that row's type, and kode_cek and oprs are passed through unchanged.
            val row = server.state.menus.first { it["nama"] == opened.getStringExtra("nama") }
            assertEquals("com.zendelin.apkservpul.ui.uiTurbo" + row["type"], opened.component!!.className)
            assertEquals(row["kode_cek"], opened.getStringExtra("kode_cek"))
            assertEquals(row["oprs"], opened.getStringExtra("oprs"))
        }
        // cells[5] is the "Tagihan" header. Folding it hides its two items, so the count drops
        // from 8 to 6.
        cells[5].findViewById<ToggleButton>(R.id.toggle_button_section).performClick()
        assertEquals(6, grid.adapter!!.itemCount)
        // the row of the folded section, recycled for the open one, folds or opens neither
        @Suppress("UNCHECKED_CAST")
        val adapter = grid.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // After the fold, position 5 is the "Tagihan" header. Its holder is bound at 5 and then
        // rebound at 0 ("Prabayar"), and the count must stay 6.
        adapter.bindViewHolder(adapter.createViewHolder(grid, adapter.getItemViewType(5)).also { adapter.bindViewHolder(it, 5) }, 0)
        assertEquals(6, grid.adapter!!.itemCount)

        // The panel toggle hides rtlSlide and saves "slide" as 0. The default of 1 only applies
        // when the key is missing.
        home.findViewById<ToggleButton>(R.id.tglbtnMenu).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.rtlSlide).visibility)
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("slide", 1))
        // Leaving and coming back builds a new home view, which must read the saved choice: panel
        // hidden, toggle unchecked.
        tab(menu, R.id.navigation_Akun)
        home = tab(menu, R.id.navigation_home)
        assertEquals(View.GONE, home.findViewById<View>(R.id.rtlSlide).visibility)
        assertFalse(home.findViewById<ToggleButton>(R.id.tglbtnMenu).isChecked)
    }

    @Test
    fun akunShowsTheProfileAndStatisticsAndRefreshes() {
        val menu = openMenu()
        val akun = tab(menu, R.id.navigation_Akun)
        // The profile is read once the reseller code has appeared. tvUpdate shows the same "3"
        // that getPrimaryAccount returned.
        AppHost.settle { text(akun, R.id.tvIdRsAkun) == "RS0002" }
        assertEquals(listOf("BUDI PONSEL", "Jl. Mawar 2", "250.000", "0", "0", "0", "RS0001", "3"),
            listOf(R.id.tvNamaRsAkun, R.id.tvAlamatAkun, R.id.tvSaldoAkun, R.id.tvRebatAkun, R.id.tvHutangAkun, R.id.tvDownlineAkun,
                R.id.tvUpline, R.id.tvUpdate).map { text(akun, it) })
        // one failed purchase in the seed
        assertEquals(listOf("0", "0", "1", "5.800"), listOf(R.id.tvSAkun, R.id.tvTAkun, R.id.tvGAkun, R.id.tvGVAkun).map { text(akun, it) })

        // A 5600 sale recorded on the server gives a success count of 1, a success value of
        // "5.600" and a balance of 250000 − 5600 = 244400, shown as "244.400".
        server.state.recordTransaction("RS0002", "TELKOMSEL", "S5", "081211112222", 5600, "1", "7781")
        pull(akun, R.id.srTiket)
        AppHost.settle { text(akun, R.id.tvSAkun) == "1" }
        assertEquals("5.600", text(akun, R.id.tvSVAkun))
        assertEquals("244.400", text(akun, R.id.tvSaldoAkun))
        // The refreshed count is also stored in the local reseller row.
        assertEquals("1", db.getResellersFull().last().jmlTrxs)
    }

    @Test
    fun offlineTheHeaderHomeAndAkunShowTheStoredRow() {
        // The first, online opening fills the local tables; the server is then stopped and the
        // network removed.
        openMenu()
        server.stop()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // A second menu is built directly rather than through the splash, so it must start from
        // what is stored.
        val menu = start(Intent(app, uiMenuUtama::class.java)) as uiMenuUtama
        val header = menu.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The failed online update shows a toast, and the header still shows the stored code and
        // name.
        AppHost.settle { ShadowToast.showedToast("Update Online Gagal") }
        assertEquals("RS0002 - BUDI PONSEL", text(header, R.id.tvKodeNnama))

        val home = tab(menu, R.id.navigation_home)
        AppHost.settle { text(home, R.id.tvSaldo) == "250.000" }
        // Home reports that it fell back to the stored row.
        assertTrue(ShadowToast.showedToast("Local Data"))
        // the banner request failed: the built-in slides
        AppHost.settle { texts(home.findViewById(R.id.slide_berita)).containsAll(listOf("Android", "Pengguna")) }

        // Akun also shows the stored balance and the stored version value "3".
        val akun = tab(menu, R.id.navigation_Akun)
        AppHost.settle { text(akun, R.id.tvIdRsAkun) == "RS0002" }
        assertEquals("250.000", text(akun, R.id.tvSaldoAkun))
        assertEquals("3", text(akun, R.id.tvUpdate))
    }

    @Test
    fun notificationOpensMarkedReadDropsTheBadgeAndIsDeleted() {
        val menu = openMenu()
        // Two replies are stored while the menu is open, so the badge count rises to 2.
        sendChatMessage(app, "SUKSES S5.081211112222 SN 7781", 1, "center@j011.chat.example")
        sendChatMessage(app, "GAGAL I5.085611112222 nomor salah", 1, "center@j011.chat.example")
        val count = menu.findViewById<TextView>(R.id.view_alert_count_textview)
        AppHost.settle { count.text == "2" }

        (menu.findViewById<View>(R.id.tvService).parent as View).performClick()
        // Clicking the parent of the status text opens the notification list.
        val inbox = start(shadowOf(menu).nextStartedActivity) as uiNotifikasiTampil
        val list = inbox.findViewById<RecyclerView>(R.id.rvNotifikasi)
        val shown = rows(list)
        // Messages are listed newest first.
        assertEquals(listOf("GAGAL I5.085611112222 nomor salah", "SUKSES S5.081211112222 SN 7781"), shown.map { text(it, R.id.tvPesan) })
        // Opening the older message shows it in an alert and marks it read, so the unread count
        // drops to 1 in the table and on the badge.
        shown[1].performClick()
        assertEquals("SUKSES S5.081211112222 SN 7781", message(alert()))
        assertEquals("1", db.countUnreadNotifikasi())
        AppHost.settle { count.text == "1" }

        // Confirming that alert deletes the message, leaving only the unread one.
        clickYes(alert())
        assertEquals(listOf("GAGAL I5.085611112222 nomor salah"), rows(list).map { text(it, R.id.tvPesan) })
    }

    @Test
    fun notificationDeletesReadUnreadOrAll() {
        val menu = openMenu()
        // Four unread messages, listed newest first.
        listOf("SUKSES 1", "SUKSES 2", "GAGAL 3", "GAGAL 4").forEach { sendChatMessage(app, it, 1, "center@j011.chat.example") }
        (menu.findViewById<View>(R.id.tvService).parent as View).performClick()
        val inbox = start(shadowOf(menu).nextStartedActivity) as uiNotifikasiTampil
        val list = inbox.findViewById<RecyclerView>(R.id.rvNotifikasi)
        // Rebinds the list on every call, so each check sees the current adapter contents.
        val messages = { rows(list).map { text(it, R.id.tvPesan) } }
        // Opens the message, which marks it read, and closes its alert with the neutral button.
        fun read(message: String) {
            rows(list).first { text(it, R.id.tvPesan) == message }.performClick()
            alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        }
        // Presses one of the three delete buttons, then confirms or cancels the question it asks.
        fun delete(button: Int, confirm: Boolean = true) {
            inbox.findViewById<Button>(button).performClick()
            if (confirm) clickYes(alert()) else alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        read("SUKSES 1")
        read("GAGAL 3")
        // With "SUKSES 1" and "GAGAL 3" read, cancelling the read-delete keeps all four messages.
        delete(R.id.btnNotifBaca, confirm = false)
        assertEquals(4, messages().size)
        // Confirming it removes both read messages, leaving "GAGAL 4" and "SUKSES 2".
        delete(R.id.btnNotifBaca)
        assertEquals(listOf("GAGAL 4", "SUKSES 2"), messages())
        read("SUKSES 2")
        // Once "SUKSES 2" is read, deleting the unread messages removes only "GAGAL 4".
        delete(R.id.btnNotifBelum)
        assertEquals(listOf("SUKSES 2"), messages())
        sendChatMessage(app, "GAGAL 5", 1, "center@j011.chat.example")
        // The message added just before is also removed, so delete-all leaves nothing, read or
        // unread.
        delete(R.id.btnNotifSemua)
        assertEquals(emptyList<String>(), messages())
    }

    @Test
    fun registeredNumbersWithEmptyAndFailureStates() {
        val menu = openMenu()
        // The drawer's registered-numbers item opens a screen that fills its list after a request.
        val screen = start(drawer(menu, R.id.nav_noterdaftar)!!)
        val list = screen.findViewById<RecyclerView>(R.id.rvInfoTerkini)
        AppHost.settle { list.adapter != null }
        // Each row holds an index and a number.
        assertEquals(listOf(listOf("1", "085612345678")), rows(list).map { texts(it) })

        synchronized(server.state) { server.state.reseller("RS0002")!!.nomor.clear() }
        // The current adapter is kept so that the check below can see it being replaced after the
        // pull.
        val before = list.adapter
        pull(screen.window.decorView, R.id.srTiket)
        AppHost.settle { list.adapter !== before }
        // An empty list on the server gives an adapter with no rows.
        assertEquals(0, list.adapter!!.itemCount)

        // With the server gone, the list shows a single row with the no-connection message.
        server.stop()
        pull(screen.window.decorView, R.id.srTiket)
        AppHost.settle { list.adapter!!.itemCount == 1 }
        assertEquals("Tidak dapat menampilkan Info, karena internet tidak terhubung", texts(rows(list)[0])[0])
    }

    /**
     * For each bound row: the code, the formatted price and the status text.
     */
    private fun prices(screen: Activity) =
        rows(screen.findViewById(R.id.rvView)).map { listOf(text(it, R.id.tvDenom), text(it, R.id.tvHarga), text(it, R.id.tvStatus)) }

    @Test
    fun pricesOfThePickedOperatorFromTheServerAreCached() {
        val menu = openMenu()
        val screen = start(drawer(menu, R.id.nav_harga)!!)
        // TELKOMSEL is picked first and has four products. The first is Open at 5600, shown as
        // "5.600"; the last is Close. All four are cached locally.
        AppHost.settle { prices(screen).size == 4 }
        assertEquals("TELKOMSEL", screen.findViewById<Button>(R.id.btnSpiner).text)
        assertEquals(listOf("S5", "5.600", "Open"), prices(screen)[0])
        assertEquals(listOf("SV25", "25.200", "Close"), prices(screen)[3])
        assertEquals(4, db.getProdukByOperator("TELKOMSEL").size)

        screen.findViewById<Button>(R.id.btnSpiner).performClick()
        (alert().window!!.decorView as ViewGroup).findList().performItemClick(null, 1, 0)
        // Position 1 of the operator list is INDOSAT, and its two products are shown and cached.
        AppHost.settle { prices(screen).map { it[0] } == listOf("I5", "I10") }
        assertEquals("INDOSAT", screen.findViewById<Button>(R.id.btnSpiner).text)
        assertEquals(2, db.getProdukByOperator("INDOSAT").size)

        // TELKOMSEL picked and, before its prices come, XL (which has none): only XL's answer is shown
        synchronized(server.state) { server.state.products.removeIf { it["operator"] == "XL" } }
        // Positions 0 and 2 are picked back to back, so the answer for XL can arrive while the one
        // for TELKOMSEL is still pending.
        for (i in listOf(0, 2)) {
            screen.findViewById<Button>(R.id.btnSpiner).performClick()
            (alert().window!!.decorView as ViewGroup).findList().performItemClick(null, i, 0)
        }
        // XL has no products, so the error text is shown.
        AppHost.settle { text(screen.window.decorView, R.id.tvError) == "Data Kosong Bos" }
        // Another half second of real time passes; the later TELKOMSEL answer must leave the list
        // empty while its four cached rows remain.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(emptyList<List<String>>(), prices(screen))
        assertEquals(4, db.getProdukByOperator("TELKOMSEL").size)
    }

    /**
     * Depth-first search for the dialog's ListView. runCatching lets the search go on after a
     * subtree with no ListView, where firstNotNullOf throws; it still throws if no ListView exists
     * at all.
     */
    private fun ViewGroup.findList(): ListView = (0 until childCount).map { getChildAt(it) }.firstNotNullOf {
        it as? ListView ?: (it as? ViewGroup)?.let { g -> runCatching { g.findList() }.getOrNull() }
    }

    @Test
    fun pricesFromTheLocalCacheWhenConfig15SaysSo() {
        // a product the server lists without a code is cached as it came
        synchronized(server.state) {
            // A product with an empty kode_produk is added before the menu opens, so the online
            // list shows five rows and five are cached.
            server.state.products += mapOf("id" to "105", "kode_produk" to "", "nama_produk" to "Telkomsel promo", "harga" to "1000",
                "operator" to "TELKOMSEL", "status" to "1", "type_nya" to "1", "kode_nya" to "S")
        }
        val menu = openMenu()
        val online = start(drawer(menu, R.id.nav_harga)!!)
        AppHost.settle { prices(online).size == 5 }
        assertEquals(5, db.getProdukByOperator("TELKOMSEL").size)

        // config 15 = 0 as a later download brings it: prices from TABLE_PRODUK, no request
        db.saveConfig(15, "HARGA ONLINE", "0")
        // Stopping the server ensures that any request the screen made would fail.
        server.stop()
        val local = start(drawer(menu, R.id.nav_harga)!!)
        shadowOf(Looper.getMainLooper()).idle()
        // The local list shows four of the five cached TELKOMSEL rows; the row with the empty code
        // is not among them.
        assertEquals(listOf("S5", "S10", "SD1", "SV25"), prices(local).map { it[0] })
        // The toast text includes the trailing space.
        assertEquals("Local ", toast())
    }

    /**
     * Fills the latest MaterialDialog's custom fields by id, presses its positive action and
     * drains the looper so that the resulting alert or toast exists.
     */
    private fun passwordDialog(fields: Map<Int, String>) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        fields.forEach { (id, value) -> dialog.customView!!.findViewById<EditText>(id).setText(value) }
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openSettings(menu: uiMenuUtama): uiPengaturan {
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_pengaturan, 0)
        // The settings intent is taken off the plain started list as well, so a later read of
        // nextStartedActivity does not return it.
        shadowOf(menu).nextStartedActivity
        // Settings is built from the for-result intent, which is the one that carries the request.
        return Robolectric.buildActivity(uiPengaturan::class.java, shadowOf(menu).nextStartedActivityForResult.intent).setup().get()
    }

    @Test
    fun appPasswordSetOnTheServerLocksTheNextStart() {
        val menu = openMenu()
        val settings = openSettings(menu)
        // Turning on the switch asks for a new password and its confirmation.
        settings.findViewById<SwitchCompat>(R.id.swtLocalPwd).performClick()
        passwordDialog(mapOf(R.id.edtTiPwd to "rahasia9", R.id.edtTiPwdKonfirmasi to "rahasia9"))
        // The server now holds the new password for the reseller.
        AppHost.settle { latest().startsWith("Password rahasia9 : RS0002 Telah di setting") }
        assertEquals("rahasia9", server.state.reseller("RS0002")!!.pwd)
        // Confirming the alert finishes settings with "finish1" set to 1 in its result.
        clickYes(alert())
        assertTrue(settings.isFinishing)
        assertEquals(1, shadowOf(settings).resultIntent.getIntExtra("finish1", 0))

        // the menu takes the result: data version reset, splash again, which now asks for the password
        shadowOf(menu).receiveResult(Intent(menu, uiPengaturan::class.java), Activity.RESULT_OK, shadowOf(settings).resultIntent)
        // That result resets the value getPrimaryAccount returns to "0" and finishes the menu, so
        // the splash runs again and routes to the lock screen.
        assertEquals("0", getPrimaryAccount(app))
        assertTrue(menu.isFinishing)
        val lock = follow(shadowOf(menu).nextStartedActivity, uiLockc::class.java)
        // A wrong password gets an alert; its negative button closes the alert so another try can
        // be made.
        lock.findViewById<EditText>(R.id.edtPwdLock).setText("rahasia")
        lock.findViewById<Button>(R.id.btnMasuk).performClick()
        assertTrue(message(alert()).startsWith("Maaf Password anda salah"))
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        lock.findViewById<EditText>(R.id.edtPwdLock).setText("rahasia9")
        // The right password opens the menu.
        lock.findViewById<Button>(R.id.btnMasuk).performClick()
        assertEquals(uiMenuUtama::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun appPasswordChangeDisableEnableAndBadInput() {
        val menu = openMenu()
        // Sets the local password so that the change button starts out enabled.
        db.updatePwd("rahasia9", "RS0002", "1")
        var settings = openSettings(menu)
        val change = settings.findViewById<Button>(R.id.btnPKchange)
        assertTrue(change.isEnabled)
        fun changeTo(old: String, new: String, confirm: String) {
            // Clearing the shadow's dialogs makes latest() read only what this attempt shows.
            ShadowAlertDialog.reset()
            change.performClick()
            passwordDialog(mapOf(R.id.edtTiPwdOld to old, R.id.edtTiPwd to new, R.id.edtTiPwdKonfirmasi to confirm))
        }
        // A wrong old password only gives a toast.
        changeTo("salah", "baru123", "baru123")
        assertEquals("Password Lama Tidak Sesuai", toast())
        // An empty new password and a mismatched confirmation both give the same mismatch alert.
        changeTo("rahasia9", "", "")
        assertEquals("Pasword Konfirmasi tidak sesuai", latest())
        changeTo("rahasia9", "baru123", "baru124")
        assertEquals("Pasword Konfirmasi tidak sesuai", latest())
        // None of the failed attempts changed the password on the server.
        assertEquals("", server.state.reseller("RS0002")!!.pwd)
        // The valid change is stored both on the server and in the local account row.
        changeTo("rahasia9", "baru123", "baru123")
        AppHost.settle { latest().startsWith("Password baru123 : RS0002 Telah di setting") }
        clickYes(alert())
        assertEquals("baru123", server.state.reseller("RS0002")!!.pwd)
        assertEquals("baru123", db.getJabberAccounts().last().password)

        // off: the stored password is asked for
        settings = openSettings(menu)
        val switch = settings.findViewById<SwitchCompat>(R.id.swtLocalPwd)
        // Turning the switch off asks for the stored password. A wrong one leaves the switch on.
        switch.performClick()
        passwordDialog(mapOf(R.id.edtTiPwd to "rahasia9"))
        assertEquals("Pasword Tidak sama", message(alert()))
        assertTrue(switch.isChecked)
        switch.performClick()
        // The right password turns it off, and the account's transactionPassword becomes "0".
        passwordDialog(mapOf(R.id.edtTiPwd to "baru123"))
        clickYes(alert())
        assertEquals("0", db.getJabberAccounts().last().transactionPassword)

        // on again with the same password
        settings = openSettings(menu)
        settings.findViewById<SwitchCompat>(R.id.swtLocalPwd).performClick()
        // Turning it on with the stored password gives the "turned on again" message and sets "1".
        passwordDialog(mapOf(R.id.edtTiPwd to "baru123"))
        assertTrue(message(alert()).contains("Telah di Hidupkan Kembali"))
        clickYes(alert())
        assertEquals("1", db.getJabberAccounts().last().transactionPassword)
    }

    @Test
    fun appPasswordRejectsAnEmptyNewPassword() {
        val menu = openMenu()
        val settings = openSettings(menu)
        val switch = settings.findViewById<SwitchCompat>(R.id.swtLocalPwd)
        switch.performClick()
        // Empty new and confirmation passwords are rejected with the mismatch alert, and the
        // switch stays off.
        passwordDialog(mapOf(R.id.edtTiPwd to "", R.id.edtTiPwdKonfirmasi to ""))
        assertEquals("Pasword Konfirmasi tidak sesuai", latest())
        assertFalse(switch.isChecked)
        // the screen opens again
        assertFalse(openSettings(menu).findViewById<SwitchCompat>(R.id.swtLocalPwd).isChecked)
    }

    @Test
    fun webLoadsTheOfficialSiteAndAboutShowsItsTitle() {
        val menu = openMenu()
        val web = start(drawer(menu, R.id.nav_web)!!)
        val page = web.findViewById<WebView>(R.id.websiteku)
        // The WebView's last loaded URL is the site address.
        assertEquals("http://official-site.example", shadowOf(page).lastLoadedUrl)
        val loading = web.findViewById<ProgressBar>(R.id.loading)
        // Progress below 100 shows the bar with that value; progress of 100 hides it.
        shadowOf(page).webChromeClient!!.onProgressChanged(page, 40)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(40, loading.progress)
        shadowOf(page).webChromeClient!!.onProgressChanged(page, 100)
        assertEquals(View.GONE, loading.visibility)
        // an image of the page failing asks nothing; the page itself failing asks to reload
        val failed = { mainFrame: Boolean ->
            shadowOf(page).webViewClient!!.onReceivedError(page, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(if (mainFrame) "http://official-site.example" else "http://official-site.example/logo.png")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        }
        // A failure that is not in the main frame shows no dialog.
        failed(false)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // A main-frame failure shows the reload question.
        failed(true)
        assertTrue(message(alert()).startsWith("Gagal memuat Website"))

        // The about screen sets the action bar title and subtitle and shows a logo image.
        val about = start(drawer(menu, R.id.nav_tentang)!!) as AppCompatActivity
        assertEquals("Outlet Pulsa", about.supportActionBar!!.title)
        assertEquals("Tentang Aplikasi", about.supportActionBar!!.subtitle)
        assertNotNull(about.findViewById<ImageView>(R.id.imgLogo).drawable)
    }
}
