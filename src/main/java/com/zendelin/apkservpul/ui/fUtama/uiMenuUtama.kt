/*
 * The main screen after login. It sets up a toolbar, a side drawer that opens other screens, and a
 * bottom bar that swaps fragments into frame_container. A repeating timer refreshes the
 * unread-notification badge and a status letter, and restarts the connection service when it is
 * missing until three misses stop the timer. The header is filled from the server profile and
 * falls back to the local reseller table. The badge and status views exist only after
 * onPrepareOptionsMenu binds them, and loadStatus runs there to set the letter. Logout asks the
 * server first and clears every local table only on success.
 */
package com.zendelin.apkservpul.ui.fUtama

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.uiHargaProduk
import com.zendelin.apkservpul.ui.uiNoTerdaftar
import com.zendelin.apkservpul.ui.uiNotifikasiTampil
import com.zendelin.apkservpul.ui.uiPengaturan
import com.zendelin.apkservpul.ui.uiTentang
import com.zendelin.apkservpul.ui.uiWebView
import com.zendelin.apkservpul.ui.uisx
import com.zendelin.uctronik2.R
import java.util.Timer
import java.util.TimerTask
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.AccountFragment
import unnamed.BannerResponse
import unnamed.BannerResponse.UpdateModel
import unnamed.ChatTabsFragment
import unnamed.DialogHelper
import unnamed.HistoryFragment
import unnamed.HomeFragment
import unnamed.PartnerFragment
import unnamed.RetrofitProvider
import com.zendelin.uctronik2.R.id as Ids
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime
import unnamed.isNetworkConnected
import unnamed.setLogoImage

/**
 * The activity also acts as the drawer's item listener, through onNavigationItemSelected below.
 * Toolbar menu items go through onOptionsItemSelected.
 */
class uiMenuUtama : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var actionBar: ActionBar
    /**
     * These three views come from the notification item's action view in onPrepareOptionsMenu and
     * stay null until then. The timer uses safe calls, so ticks that run earlier skip them.
     */
    private  var alertCircleView: FrameLayout? = null
    private var alertCountView: TextView? = null
    private var serviceStatusView: TextView?=null
    /**
     * A single helper serves the counts, config, reseller updates and table deletes in this
     * activity. loadLocalInfo opens its own helper instead.
     */
    private val dbHelper = ArsSatuDbHelper(this@uiMenuUtama)
    private var alertCount = 0
    /**
     * Starting at 0 means the first Back press is always outside the two-second window, so it only
     * shows the hint toast.
     */
    private var lastBackPressTime: Long = 0
    private var serviceTimer: Timer? = null
    private var serviceRunning = false
    /**
     * This counts ticks where the network is up but the service is not found. No shown code resets
     * it, so the three misses that stop the timer need not be consecutive.
     */
    private var errorCount = 0
    private var idRsView: TextView? = null
    private var alamatView: TextView? = null
    private var kodeNamaView: TextView? = null
    /**
     * The letter comes from loadStatus. The timer adds a suffix to it: no dots when offline or
     * after giving up, "." when the service is missing, and ".." when it runs. For example, "O.."
     * means the config gave 1 and the service is up.
     */
    private var metodeHarga = "D"

    /**
     * loadRegistration fills these from the reseller rows, and they stay empty if there are none.
     * Only memberId is read, as the key for updateMyUpdate.
     */
    private var memberId: String = ""
    private var memberName: String = ""
    private var memberPin: String = ""

    /**
     * The window for the second Back press, in milliseconds.
     */
    private var timeoutMillis = 2000
    /**
     * Both values are appended after "~" separators to the profile request in updateOnline.
     */
    private var appVersionCode = 221
    private var appVersionName = "3.0.1"

    /**
     * Each tab builds a new fragment instance with the same title and its own subtitle. Returning
     * true marks the tab selected, and unknown ids return false, which leaves the selection
     * unchanged.
     */
    private val bottomNavListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(menuItem: android.view.MenuItem): Boolean {
            return when (menuItem.itemId) {
                R.id.navigation_home -> {
                    showFragment(HomeFragment(), getString(R.string.override_name), "Utama")
                    true
                }
                R.id.navigation_chat -> {
                    showFragment(ChatTabsFragment(), getString(R.string.override_name), "Chat")
                    true
                }
                R.id.navigation_notifications -> {
                    showFragment(PartnerFragment(), getString(R.string.override_name), "Mitra")
                    true
                }
                R.id.navigation_dashboard -> {
                    showFragment(HistoryFragment(), getString(R.string.override_name), "History")
                    true
                }
                R.id.navigation_Akun -> {
                    showFragment(AccountFragment(), getString(R.string.override_name), "Akun")
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The order matters here. setContentView must run before any findViewById, and actionBar must
     * be assigned before showFragment, which writes its title.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_menu_utama)
        val toolbar:Toolbar = findViewById(Ids.toolbar)
        setSupportActionBar(toolbar)
        // This is non-null because the toolbar was installed as the support action bar on the line
        // above.
        actionBar = supportActionBar!!
        setStatusBar("#008577")
        loadRegistration()
        val drawerLayout: DrawerLayout = findViewById(Ids.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView: NavigationView = findViewById(Ids.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // The drawer header is taken as its first header view, and the three text views in it are
        // the targets of updateOnline and loadLocalInfo.
        val headerView = navigationView.getHeaderView(0)
        idRsView = headerView.findViewById<View>(R.id.tvIDrs) as TextView
        alamatView = headerView.findViewById<View>(R.id.tvAlamats) as TextView
        kodeNamaView = headerView.findViewById<View>(R.id.tvKodeNnama) as TextView
        val imgLog = headerView.findViewById<View>(R.id.imgLogNav) as ImageView

        setLogoImage(imgLog)

        // The timer runs run() on its own background thread every five seconds until it is
        // cancelled, here or in onDestroy.
        serviceTimer = Timer()

        // Delay 0 detik (langsung jalan), ulang per 5000 ms (5 detik)
        serviceTimer!!.scheduleAtFixedRate(object : TimerTask() {

            @SuppressLint("SetTextI18n")
            override fun run() {
                // View work must happen on the main thread, so the tick hops there. As a result,
                // the database count and the service lookup also run on the main thread.
                Thread {
                    runOnUiThread {
                        Handler().post{
                            alertCount = 0
                            // An unread count of 0 hides the red circle. Any positive count shows
                            // the number in it.
                            alertCount = dbHelper.countUnreadNotifikasi().toInt()
                            serviceRunning = isServiceRunning()
                            if (alertCount > 0) {
                                alertCountView?.text = alertCount.toString()
                                alertCircleView?.visibility = View.VISIBLE

                            } else {
                                alertCircleView?.visibility = View.GONE
                            }

                            // The marquee banner is looked up on every tick and shown when offline
                            // or after the third miss. It is hidden otherwise.
                            val tvRuning = findViewById<TextView>(Ids.tvRuning)
                            if (!isNetworkConnected(this@uiMenuUtama)) {
                                tvRuning.isSelected = true
                                tvRuning.ellipsize = TextUtils.TruncateAt.MARQUEE
                                tvRuning.setSingleLine(true)
                                tvRuning.visibility = View.VISIBLE
                                // Offline shows the bare letter, e.g. "O".
                                serviceStatusView?.text= metodeHarga
                                val cekService = "G ada Internet"

                                Log.v("MENUUTAMA",cekService)

                            } else {
                                tvRuning.visibility = View.GONE
                                // The trace with the network up and the service absent: the first
                                // miss makes errorCount 1 and starts the service, the second makes
                                // it 2 and starts it again, and the third makes it 3 and stops the
                                // timer.
                                if (!serviceRunning) {
                                    serviceStatusView?.text= metodeHarga+"."
                                    errorCount=errorCount+1
                                    Log.v("CEKSERVICEERROR",errorCount.toString())
                                    if(errorCount==3){
                                        tvRuning.isSelected = true
                                        tvRuning.ellipsize = TextUtils.TruncateAt.MARQUEE
                                        tvRuning.setSingleLine(true)
                                        tvRuning.visibility = View.VISIBLE
                                        val toast = Toast.makeText(
                                            this@uiMenuUtama,
                                            "uctronik Sesinya Habis, Jangan Khawatir ini hanya untuk menghemat Paket Data",
                                            Toast.LENGTH_SHORT
                                        )
                                        toast.show()
                                        serviceStatusView?.text= metodeHarga
                                        // A cancelled Timer cannot be scheduled again. After this,
                                        // only onRestart starts the service, and the badge and
                                        // status no longer refresh.
                                        serviceTimer!!.cancel()
                                        val cekService = "Service Mati Sudah Tiga Kali"
                                        Log.v("MENUUTAMA",cekService)
                                    }else{
                                        tvRuning.visibility = View.GONE
                                        val intent = Intent(this@uiMenuUtama, RoosterConnectionService::class.java)
                                        startService(intent)
                                        val cekService = "Coba Jalanin Service"
                                        Log.v("MENUUTAMA",cekService)
                                    }
                                } else {

                                    serviceStatusView?.text= metodeHarga+".."
                                    tvRuning.visibility = View.GONE
                                    val cekService = "Jalan Lancar"
                                    Log.v("MENUUTAMA",cekService)
                                }
                            }
                        }
                    }
                }.start()
            }
        }, 0, 5000)
        // The header views were bound earlier in onCreate, so these !! casts hold here.
        updateOnline(this,kodeNamaView!!,alamatView!!,idRsView!!)
        // The first fragment is shown directly. The bottom bar listener is attached only
        // afterwards.
        showFragment(HomeFragment(), getString(R.string.override_name), "Utama")
        findViewById<BottomNavigationView>(Ids.bottomBarPulsa).setOnNavigationItemSelectedListener(bottomNavListener)
    }




    /**
     * On return to the screen, the banner is hidden and the service is started again. The timer is
     * not recreated and errorCount is not reset.
     */
    override fun onRestart() {
        val tvRuning = findViewById<TextView>(Ids.tvRuning)
        tvRuning.visibility = View.GONE
        val intent = Intent(this@uiMenuUtama, RoosterConnectionService::class.java)
        startService(intent)
        Log.v("MENUUTAMA","oNrESUME")
        super.onRestart()
    }

    // The service timer ends with the screen, so no tick runs after it is gone.
    override fun onDestroy() {
        serviceTimer?.cancel()
        super.onDestroy()
    }

    //Semua yang mengechek Service
    //CekService
    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            Log.v("ServiceJalan",service.service.className)
            if ("com.zendelin.apkservpul.jabsmack.RoosterConnectionService" == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Reads config row "15" into metodeHarga. An operator value of 1 gives "O", and any other
     * number gives "D".
     */
    fun loadStatus() {
        // If there are several rows, the last one wins. With no rows, metodeHarga stays "D". A
        // null operator fails the !!, and a non-numeric one throws in toInt.
        for (config in dbHelper.getConfigById("15")) {
            val metode = config.operator!!
            if(metode.toInt() == 1){
                metodeHarga="O"
            }else{
                metodeHarga="D"
            }
        }
    }

    /**
     * The notification item uses a custom action view, and such a view does not pass its taps to
     * onOptionsItemSelected. The click listener forwards them by hand. The badge and status fields
     * are rebound every time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemNotif = menu.findItem(R.id.action_notifikasi)
        val actionView = itemNotif.actionView as FrameLayout
        alertCircleView = actionView.findViewById<View>(R.id.view_alert_red_circle) as FrameLayout
        alertCountView = actionView.findViewById<View>(R.id.view_alert_count_textview) as TextView
        serviceStatusView = actionView.findViewById<View>(R.id.tvService) as TextView
        // Refreshing the letter here means a config change shows up the next time the menu is
        // prepared.
        loadStatus()
        actionView.setOnClickListener {
            onOptionsItemSelected(itemNotif)
        }
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ui_menu_utama, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_notifikasi -> {
                val intent = Intent(this@uiMenuUtama, uiNotifikasiTampil::class.java)
                startActivity(intent)
                return true
            }

            // Sets the member's update flag to 0, opens uisx, stops the connection service and
            // closes this screen. onActivityResult repeats the same steps when the settings screen
            // asks for them.
            R.id.action_refrash -> {
                dbHelper.updateMyUpdate(memberId, 0)
                val intent = Intent(this@uiMenuUtama, uisx::class.java)
                startActivity(intent)
                val intent1 = Intent(this@uiMenuUtama, RoosterConnectionService::class.java)
                stopService(intent1)
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Request code 2 is the one onActivityResult checks for the settings screen's answer.
            R.id.nav_pengaturan -> startActivityForResult(Intent(this@uiMenuUtama, uiPengaturan::class.java), 2)
            R.id.nav_noterdaftar -> startActivity(Intent(this@uiMenuUtama, uiNoTerdaftar::class.java))
            R.id.nav_keluar -> {
                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // yes or no. Yes calls logout.
                val ALERT = DialogHelper.alert(
                    this@uiMenuUtama,
                    "Yakin anda ingin keluar ? \nJika anda keluar maka anda harus Login dan Verifikasi ulang.",
                    null
                ) {
                    setTitle("Konfirmasi")
                    setPositiveButton(
                        android.R.string.yes
                    ) { logout(this@uiMenuUtama) }
                    setNegativeButton(
                        android.R.string.no
                    ) { }
                }.show()
                ALERT.setCancelable(false)
            }
            R.id.nav_tentang -> startActivity(Intent(this@uiMenuUtama, uiTentang::class.java))
            R.id.nav_web -> startActivity(Intent(this@uiMenuUtama, uiWebView::class.java))
            R.id.nav_harga -> startActivity(Intent(this@uiMenuUtama, uiHargaProduk::class.java))
        }
        // The drawer closes after every selection, including ids that match no branch.
        findViewById<DrawerLayout>(Ids.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The request path is the endpoint, then the device tokens, then the Jakarta date-time, passed
     * through encrypt and sent through getPing. The call runs asynchronously, and its callbacks
     * show the result dialogs.
     */
    fun logout(ctx: Context) {
        val tokens = buildDeviceTokens(ctx)

        val logoutUrl = ApiEndpoints.resetAllPath + tokens + getJakartaDateTime()

        val signed = encrypt(logoutUrl)

        val api = RetrofitProvider().getApiService()
        api.getPing(signed)
            .enqueue(object : ApiCallback<Any> {
                override fun onFailure(call: ApiCall<Any>?, error: Throwable?) {
                    Log.v("cektoken", "logout gagal")
                    DialogHelper.alert(
                        this@uiMenuUtama,
                        "Gagal Keluar, karena koneksi kurang baik, \n silahkan mengulang kembali",
                        null
                    ) {
                        setTitle("Gagal")
                        setPositiveButton(
                            android.R.string.yes
                        ) {

                        }
                    }.show().setCancelable(false)
                    val toast = Toast.makeText(this@uiMenuUtama, "Offline", Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(call: ApiCall<Any>?, response: ApiResponse<Any>?) {
                    // An error status from the server is a failed logout.
                    if (response?.isSuccessful != true) return onFailure(call, null)
                    DialogHelper.alert(
                        this@uiMenuUtama,
                        "Anda berhasil Keluar \nPastikan HP Baru yang anda loginkan dengan Nomor utama Anda",
                        null
                    ) {
                        setTitle("Sukses")
                        setPositiveButton(
                            android.R.string.yes
                        ) {
                            // The local tables are cleared one by one. The process exits only when
                            // deleteReseller does not return -1. Otherwise the dialog closes and
                            // the app keeps running with the other tables already cleared.
                            dbHelper.deleteCenter();
                            dbHelper.deleteConfig();
                            dbHelper.deleteNotifikasi();
                            dbHelper.deleteOperator();
                            dbHelper.deletePembukuan();
                            dbHelper.deleteProduk();
                            val deleteReseler = dbHelper.deleteReseller()
                            dbHelper.deleteMenu()
                            if (deleteReseler!=-1){
                                System.exit(1)
                            }


                        }
                    }.show().setCancelable(false)
                    val toast = Toast.makeText(this@uiMenuUtama, "Online", Toast.LENGTH_SHORT)
                    toast.show()
                }
            })
    }

    /**
     * replace removes whatever fragment was in frame_container. The title and subtitle change
     * before the transaction is committed.
     */
    private fun showFragment(fragment: Fragment, judul: String, subJudul: String) {
        actionBar.title = judul
        actionBar.subtitle = subJudul
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        ft.replace(R.id.frame_container, fragment)
        ft.commit()
    }

    /**
     * parseColor throws on a malformed colour string. The colour is only applied on API 21 and up,
     * where statusBarColor exists.
     */
    private fun setStatusBar(Warna: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor(Warna)
        }
    }


    /**
     * If there are several reseller rows, the last one sets all three fields.
     */
    private fun loadRegistration() {
        for (reg in dbHelper.getResellers()) {
            memberId = reg.accountCode.toString()
            memberName = reg.phoneNumber.toString()
            memberPin = reg.pin.toString()
        }
    }
    override fun onBackPressed() {

        // jika tombol Back ditekan 2 kali dalam 2 detik, maka aplikasi akan keluar
        if (lastBackPressTime + timeoutMillis > System.currentTimeMillis()) {
            finish()
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_HOME)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
            super.onBackPressed()
        }
        // jika tombol Back ditekan 1 kali, maka akan memberikan konfirmasi untuk keluar
        else {
            Toast.makeText(baseContext, "Klik Sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
        }
        // simpan timestamp saat user menekan tombol Back
        lastBackPressTime = System.currentTimeMillis()
    }
    /**
     * Only request 2 with RESULT_OK and the extra "finish1" equal to 1 triggers the restart.
     * Missing data returns early, and a missing extra reads as 0.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) {
            return
        }

        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                val finishValue = data.getIntExtra("finish1", 0) // Default 0

                if (finishValue == 1) {
                    dbHelper.updateMyUpdate(memberId, 0)

                    val intent = Intent(this@uiMenuUtama, uisx::class.java)
                    startActivity(intent)
                    val intent1 = Intent(this@uiMenuUtama, RoosterConnectionService::class.java)
                    stopService(intent1)
                    finish()
                }
            }

        }
    }

    /**
     * The plain text is the endpoint, the device tokens, the Jakarta date-time, "~221" and
     * "~3.0.1", in that order, and encrypt is applied before getProfile sends it. Each returned
     * item writes the header and updates the stored reseller row.
     */
    fun updateOnline(ctx: Context, oIdRs: TextView, oAlamats: TextView, oNamaServer: TextView) {
        val tokens = buildDeviceTokens(ctx)
        val plain = ApiEndpoints.accountInfoPath + tokens + getJakartaDateTime()+"~"+appVersionCode+"~"+appVersionName
        val signed = encrypt(plain)

        val api = RetrofitProvider().getApiService()
        api.getProfile(signed)
            .enqueue(object : ApiCallback<BannerResponse> {
                override fun onFailure(call: ApiCall<BannerResponse>?, error: Throwable?) {
                    Toast.makeText(this@uiMenuUtama, "Update Online Gagal", Toast.LENGTH_SHORT)
                        .show()
                    // The failure path uses the activity's header fields rather than the
                    // parameters. Both point to the same views bound in onCreate.
                    loadLocalInfo(this@uiMenuUtama, kodeNamaView!!, alamatView!!, idRsView!!);
                }

                override fun onResponse(
                    call: ApiCall<BannerResponse>?,
                    response: ApiResponse<BannerResponse>?
                ) {

                    val list: List<UpdateModel>? = response?.body()?.items

                    // A null or empty list does nothing: no toast, no fallback, and the header
                    // keeps what it had.
                    if (!list.isNullOrEmpty()) {
                        for (item: UpdateModel in list) {

                            val kodeReseller = item.kodeReseller.toString()
                            val namaReseller = item.namaReseller.toString()
                            val alamat = item.alamat.toString()
                            val deposit = item.deposit.toString()
                            val rebat = item.rebat.toString()
                            val hutang = item.hutang.toString()
                            val point = item.point.toString()
                            val jmlDownline = item.jmlDownline.toString()
                            val jmlTrxs = item.jmlTrxs.toString()
                            val jmlTrxt = item.jmlTrxt.toString()
                            val jmlTrxg = item.jmlTrxg.toString()
                            val upline = item.upline.toString()
                            val alamats = item.alamats.toString()
                            val slogan = item.slogan.toString()
                            val namaServer = item.namaServer.toString()
                            val jmlTrxsv = item.jmlTrxsv.toString()
                            val jmlTrxtv = item.jmlTrxtv.toString()
                            val jmlTrxgv = item.jmlTrxgv.toString()
                            // These lines use the raw item values, so a null field appears as the
                            // text "null" in the templates.
                            oIdRs.text="${item.kodeReseller} - ${item.namaReseller}"
                            oAlamats.text=item.alamats
                            oNamaServer.text="${item.namaServer}\n${item.slogan}\n"

                            // The reseller code is stored in upper case. Every other value is
                            // stored as its toString text.
                            val result =                           dbHelper.updateReseller(
                                kodeReseller.uppercase(),
                                namaReseller,
                                alamat,
                                deposit,
                                rebat,
                                hutang,
                                point,
                                jmlDownline,
                                jmlTrxs,
                                jmlTrxt,
                                jmlTrxg,
                                upline,
                                alamats,
                                slogan,
                                namaServer,
                                jmlTrxsv,
                                jmlTrxtv,
                                jmlTrxgv,
                                item.reg.toString()
                            )
                            // A result of -1 is treated as a failed write, so the header is
                            // refilled from the local table. Any other result shows the success
                            // toast.
                            if(result==-1){
                                Toast.makeText(this@uiMenuUtama, "Ambil Local Data", Toast.LENGTH_SHORT)
                                    .show()
                                loadLocalInfo(this@uiMenuUtama, kodeNamaView!!, alamatView!!, idRsView!!);
                            }else{
                                Toast.makeText(this@uiMenuUtama, "Update Online Berhasil", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                }
            })
    }

    @SuppressLint("SetTextI18n")
    fun loadLocalInfo(ctx: Context, oIdRs: TextView, oAlamats: TextView, oNamaServer: TextView) {

        val db = ArsSatuDbHelper(ctx)

        for (reg in db.getResellersFull()) {
            // Rows whose myupdate is empty are skipped. If several rows qualify, the last one fills
            // the header.
            if(reg.myupdate != ""){
                oIdRs.text="${reg.kodeReseller} - ${reg.namaReseller}"
                oAlamats.text=reg.alamats
                oNamaServer.text="${reg.namaServer}\n${reg.slogan}\n"
            }
        }


    }
}
