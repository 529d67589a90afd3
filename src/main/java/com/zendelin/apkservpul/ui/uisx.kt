/*
 * Runs the splash screen that decides where a launch goes next: after a three-second timer and a
 * permission check, it sends the user to login or verification, or asks the server for profile
 * data and compares the locally stored data version with the online one. When the versions differ,
 * an update chain downloads operators, centers, config and menus, and each step clears one local
 * table, refills it and only then starts the next request from its onResponse. A failure anywhere
 * in that chain skips the remaining steps and falls through to routeAfterUpdate. That method opens
 * a lock or main screen when operatorId names a stored account, and otherwise starts an initial
 * chain of the same four downloads. The initial chain stops on failure with a dialog that closes
 * the activity, and on success it ends by opening uiJID.
 */
package com.zendelin.apkservpul.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R

import java.util.Locale

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.BannerResponse
import unnamed.CategoryListResponse
import unnamed.ArsSatuDbHelper
import unnamed.DialogHelper
import unnamed.NumberListResponse
import unnamed.OperatorListResponse
import unnamed.RetrofitProvider
import unnamed.StatementResponse
import com.zendelin.uctronik2.R.id as ViewIds
import unnamed.buildConfigTokens
import unnamed.buildDeviceTokens
import unnamed.buildDeviceTokensShort
import unnamed.encrypt
import unnamed.getDeviceImei
import unnamed.getJakartaDateTime
import unnamed.getPrimaryAccount
import unnamed.isNetworkConnected
import unnamed.setLogoImage

/**
 * The activity moves on only by starting another activity and calling finish, or by the dialog
 * buttons that finish it, so the splash never stays on the back stack once routing has happened.
 */
class uisx : AppCompatActivity() {
    private var statusView: TextView? = null
    /**
     * appVersionCode and appVersionName are appended, "~"-separated, to the profile token in
     * checkForUpdates, and appVersionName is also shown under the logo.
     */
    private var appVersionCode: Int=221
    private var appVersionName: String = "3.0.1"
    /**
     * Filled from the myupdate field of the profile items and compared with localVersionName
     * parsed as an integer.
     */
    private var onlineVersion: Int = 0
    /**
     * Holds the getPrimaryAccount result. It must parse as an integer for the comparison in
     * checkForUpdates, or Integer.parseInt throws inside the response callback.
     */
    private var localVersionName: String = ""
    /**
     * Holds the getDeviceImei result, and the value "0" sends the user to verification instead of
     * the update check.
     */
    private var localVersionNumber: String = ""
    /**
     * Set by either config step from the format of the config item whose id is 15.
     */
    private var configVersion: Int? = 0

    /**
     * Created and registered in onResume and unregistered in onPause, so the two callbacks must
     * stay paired.
     */
    private var transactionReceiver: BroadcastReceiver? = null
    private var activityContext: Context? = null
    private var networkConnected: Boolean = false
    private var userId: String = ""
    /**
     * Shared by every download step. Each step deletes one table and then refills it from the
     * response, so a table holds only the latest server list.
     */
    private val db = ArsSatuDbHelper(this)
    /**
     * Passed to requestPermissions. onRequestPermissionsResult navigates whatever code comes back.
     */
    private val requestCode: Int = 2
    private var jabberPassword:String =""
    /**
     * Stays "" until loadOperator runs. Both onCreate and routeAfterUpdate treat "" and "0" as "no
     * stored account".
     */
    private var operatorId: String = ""

    /**
     * Nothing here waits on the network. Routing starts only from the timer, so loadOperator has
     * already filled operatorId by the time navigateByStatus or routeAfterUpdate reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.hide()
        val tvVersion = findViewById<TextView>(ViewIds.tvVersion)
        statusView = findViewById(ViewIds.tvTunggu)
        tvVersion.text = "Version  \n" + appVersionName

        // onTick is empty. Only onFinish matters, and it runs once about 3000 ms after start on
        // the main thread.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // A splash the user left is not followed any further.
                if (!isFinishing) checkPermissions()
            }
        }.start()

        // Set logo image
        val logoImage = findViewById<ImageView>(ViewIds.imgLogo)
        setLogoImage(logoImage)
        activityContext = this
        // loadOperator must run before the check below, because it fills operatorId and
        // jabberPassword.
        loadOperator()

        // A stored account means the login values are written to preferences and the connection
        // service is started before any routing decision is made.
        if (operatorId!="" && operatorId!="0" && operatorId.isNotEmpty()) {
            saveLoginAndStartService()
        } else{
            Log.d("LOGIN","$operatorId Tak Connect Jab")
        }

        // The "APKServPul" file is a different store from the default preferences used in
        // saveLoginAndStartService. Every launch resets "chataktif" there to 0, and apply writes
        // it in the background.
        val sharedPreferences = getSharedPreferences("APKServPul", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("chataktif", 0)
        Log.v("cekChat", "ChatCek : 0")
        editor.apply()
    }

    /**
     * Only READ_CONTACTS is checked. When it is already granted, navigation happens at once.
     * Otherwise six permissions are requested, and navigation waits for
     * onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        "android.permission.BLUETOOTH",
                        "android.permission.BLUETOOTH_ADMIN"
                    ),
                    requestCode
                )
            }
        } else {
            navigateByStatus()
        }
    }

    /**
     * The grant results are not inspected, so the user reaches navigateByStatus whether each
     * permission was granted or denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            navigateByStatus()
    }

    /**
     * Picks one of three routes. An empty short token string goes to uiLogin, a device value of
     * "0" goes to uiVerifikasi with "login" set to "off", and anything else starts
     * checkForUpdates. The first two routes finish the splash.
     */
    fun navigateByStatus() {
        val ctx = this
        // The result of this call is not used. networkConnected takes the network state two lines below.
        isNetworkConnected(ctx)
        localVersionNumber = getDeviceImei(ctx)
        networkConnected = isNetworkConnected(ctx)
        userId = buildDeviceTokensShort(ctx)
        // buildDeviceTokensShort is evaluated a second time here rather than read from userId.
        // Both calls go through the same helper with the same context.
        if ((buildDeviceTokensShort(ctx))=="") {
            val toast = Toast.makeText(this, "Silahkan Login", Toast.LENGTH_SHORT)
            toast.show()
            startActivity(Intent(ctx, uiLogin::class.java))
            finish()
        } else if (localVersionNumber == "0") {
            val toast = Toast.makeText(this, "Silahkan Verifikasi", Toast.LENGTH_SHORT)
            toast.show()
            val intent = Intent(ctx, uiVerifikasi::class.java)
            val bundle = Bundle()
            bundle.putString("login", "off")
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        } else {
            checkForUpdates(ctx)
        }
    }

    /**
     * The token is the plain string accountInfoPath + deviceTokens + date-time + "~221~3.0.1" with
     * the current field values, passed through encrypt. The reply is handled asynchronously, so
     * the method returns before any routing.
     */
    fun checkForUpdates(ctx: Context) {
        localVersionName = getPrimaryAccount(ctx)
        statusView!!.text = "Cek Update Local : $localVersionName"
        val deviceTokens = buildDeviceTokens(ctx)
        // Takes the second "~"-separated field of the device tokens. The string needs at least two
        // fields, or the index throws before any request is sent.
        val accountId = deviceTokens.split("~")[1]
        val plainToken = ApiEndpoints.accountInfoPath + deviceTokens + getJakartaDateTime() + "~" + appVersionCode + "~" + appVersionName
        val token = encrypt(plainToken)
        val call = RetrofitProvider().getApiService().getProfile(token)
        call.enqueue(object : ApiCallback<BannerResponse?> {
            override fun onResponse(
                call: ApiCall<BannerResponse?>,
                response: ApiResponse<BannerResponse?>?
            ) {
                // The elvis branch hands a missing body to onFailure with the HTTP code in the
                // message, so it ends in the same "Update Gagal" status and routeAfterUpdate as a
                // network error.
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.items

                // A response with no body (an error status) counts as a failed check. A status of
                // "benar" is the only one treated as success.
                if (responseBody!!.status.toString() == "benar") {
                    items?.forEach { item ->
                        db.updateReseller(
                            item.kodeReseller.toString().uppercase(Locale.getDefault()),
                            item.namaReseller.toString(), item.alamat.toString(), item.deposit.toString(), item.rebat.toString(), item.hutang.toString(),
                            item.point.toString(), item.jmlDownline.toString(), item.jmlTrxs.toString(), item.jmlTrxt.toString(),
                            item.jmlTrxg.toString(), item.upline.toString(), item.alamats.toString(), item.slogan.toString(),
                            item.namaServer.toString(), item.jmlTrxsv.toString(), item.jmlTrxtv.toString(), item.jmlTrxgv.toString(), item.reg.toString()
                        )
                        // onlineVersion ends up as the data version of the last item. An empty list
                        // leaves its earlier value, which is 0 on a fresh start.
                        onlineVersion = Integer.parseInt(item.myupdate!!)
                    }
                    // Example: local "5" and a last item with myupdate "7" give a mismatch, so the
                    // version 7 is stored for accountId and the update chain starts. Local "7"
                    // would route straight on with the existing tables.
                    if (Integer.parseInt(localVersionName) == onlineVersion) {
                        statusView!!.text = "Selamat Meggunakan"
                        routeAfterUpdate(ctx)
                    } else {
                        // The online version is recorded for accountId before any table download
                        // begins.
                        db.updateMyUpdate(accountId, onlineVersion)
                        val toast = Toast.makeText(this@uisx, "Update Terdeteksi Local : " + localVersionName + " Online : " + onlineVersion, Toast.LENGTH_SHORT)
                        toast.show()
                        statusView!!.text = "Update Terdeteksi Local : " + localVersionName + " Online : " + onlineVersion
                        updateOperators(ctx)
                    }
                } else {
                    // Any other status shows the server message in a dialog that cannot be
                    // cancelled, and its button finishes the activity without routing anywhere.
                    DialogHelper.alert(this@uisx, responseBody.message.toString(), null) {
                        setCancelable(false)
                        setTitle("Gagal")
                        setPositiveButton(android.R.string.yes) { finish() }
                    }.show()
                }
            }

            // Reached on a network error and on a missing body. Routing still continues, using
            // whatever tables are already stored locally.
            override fun onFailure(call: ApiCall<BannerResponse?>, t: Throwable) {
                statusView!!.text = "Update Gagal "
                routeAfterUpdate(ctx)
            }
        })
    }

    /**
     * First step of the update chain. It is reached only from checkForUpdates on a version
     * mismatch and hands over to updateCenters after the operator rows are saved.
     */
    fun updateOperators(ctx: Context) {
        statusView!!.text = "Sedang Update Operator"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.operatorPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)
        val call = RetrofitProvider().getApiService().getRecapList(token)
        call.enqueue(object : ApiCallback<OperatorListResponse?> {
            override fun onResponse(
                call: ApiCall<OperatorListResponse?>,
                response: ApiResponse<OperatorListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                val itemOpName = ArrayList<String>()
                itemOpName.add("Semua Operator")
                // The table is cleared before inserting. A missing body is a failed step and leaves
                // the table as it was.
                db.deleteOperator()
                // operatorId must be present and numeric for each item. A null value fails at !!
                // and a non-numeric value fails in parseInt, in both cases inside the callback.
                items?.forEach { item ->
                    db.saveOperator(
                        Integer.parseInt(item.operatorId!!),
                        item.operatorName.toString(), item.hlrCode.toString()
                    )
                }
                // Called only after every row is inserted, so the next request never overlaps this
                // table's refill.
                updateCenters(ctx)
            }

            // Ends the chain early. Centers, config and menus are not requested, and routing
            // proceeds with the operators table as it stood.
            override fun onFailure(call: ApiCall<OperatorListResponse?>, t: Throwable) {
                routeAfterUpdate(ctx)
            }
        })
    }

    /**
     * Second step of the update chain. It replaces the center table, and both id and status must
     * parse as integers for every item.
     */
    fun updateCenters(ctx: Context) {
        statusView!!.text = "Sedang Update Center"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.centerPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)

        val call = RetrofitProvider().getApiService().getNumberList(token)
        call.enqueue(object : ApiCallback<NumberListResponse?> {
            override fun onResponse(
                call: ApiCall<NumberListResponse?>,
                response: ApiResponse<NumberListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                db.deleteCenter()
                items?.forEach { item ->
                    val id = db.saveCenter(
                        Integer.parseInt(item.id!!),
                        item.number.toString(),
                        item.operator.toString(),
                        Integer.parseInt(item.status!!)
                    ).toInt()
                }
                // this@uisx is the same activity that ctx refers to along this chain, because
                // navigateByStatus passes this.
                updateConfig(this@uisx)
            }

            // A failure here leaves the freshly written operator table in place and skips config
            // and menus.
            override fun onFailure(call: ApiCall<NumberListResponse?>, t: Throwable) {
                routeAfterUpdate(ctx)
            }
        })
    }

    /**
     * Third step of the update chain. It replaces the config table and picks up configVersion on
     * the way.
     */
    fun updateConfig(ctx: Context) {
        statusView!!.text = "Sedang Update Config"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.configPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)

        val call = RetrofitProvider().getApiService().getCategoryList(token)
        Log.v("CEKTOKENCONFIG", token)
        call.enqueue(object : ApiCallback<CategoryListResponse?> {
            override fun onResponse(
                call: ApiCall<CategoryListResponse?>,
                response: ApiResponse<CategoryListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                db.deleteConfig()
                items?.forEach { item ->
                    if(Integer.parseInt(item.id!!) == 15){
                        configVersion =  Integer.parseInt(item.format!!)
                    }
                    db.saveConfig(
                        Integer.parseInt(item.id!!),
                        item.name.toString(),
                        item.format.toString()
                    )
                }
                // Menus are requested only after every config row is saved.
                updateMenus(ctx)
            }

            override fun onFailure(call: ApiCall<CategoryListResponse?>, t: Throwable) {
                routeAfterUpdate(ctx)
            }
        })
    }

    /**
     * Last step of the update chain. Every numeric menu field goes through Integer.parseInt, so
     * one null or non-numeric value in any item aborts the loop partway through.
     */
    fun updateMenus(ctx: Context) {
        statusView!!.text = "Sedang Update Menu"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.menuPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)

        val call = RetrofitProvider().getApiService().getStatement(token)
        call.enqueue(object : ApiCallback<StatementResponse?> {
            override fun onResponse(
                call: ApiCall<StatementResponse?>,
                response: ApiResponse<StatementResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                db.deleteMenu()
                items?.forEach { item ->
                    db.saveMenu(
                        Integer.parseInt( item.id!!),
                        item.name.toString(),
                        Integer.parseInt(item.parentId!!),
                        Integer.parseInt(item.menuType!!),
                        item.url.toString(),
                        item.icon.toString(),
                        item.color.toString(),
                        item.badge.toString(),
                        Integer.parseInt(item.position!!),
                        item.title.toString(),
                        item.subtitle.toString(),
                        Integer.parseInt(item.visible!!),
                        item.description.toString(),
                        Integer.parseInt(item.groupId!!),
                        Integer.parseInt(item.sortOrder!!)
                    )
                }
                // Success and failure both end in routeAfterUpdate, so the update chain always
                // leads to the same routing decision.
                routeAfterUpdate(ctx)
            }

            override fun onFailure(call: ApiCall<StatementResponse?>, t: Throwable) {
                routeAfterUpdate(ctx)
            }
        })
    }

    /**
     * First step of the initial chain, started by routeAfterUpdate when there is no stored
     * account. It writes the same table as updateOperators but handles failure differently.
     */
    fun updateOperatorsInitial(ctx: Context) {
        statusView!!.text = "Sedang Update Operator Awal"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.operatorPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)

        val call = RetrofitProvider().getApiService().getRecapList(token)
        call.enqueue(object : ApiCallback<OperatorListResponse?> {
            override fun onResponse(
                call: ApiCall<OperatorListResponse?>,
                response: ApiResponse<OperatorListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                val itemOpName = ArrayList<String>()
                itemOpName.add("Semua Operator")
                db.deleteOperator()
                items?.forEach { item ->
                    db.saveOperator(
                        Integer.parseInt(item.operatorId!!),
                        item.operatorName.toString(),
                        item.hlrCode.toString()
                    )
                }
                updateCentersInitial(ctx)
            }

            override fun onFailure(call: ApiCall<OperatorListResponse?>, t: Throwable) {
                // Each initial step ends with a trailing number 1 to 4 in its failure message,
                // which tells which step failed. The dialog's only button finishes the activity,
                // so the launch stops there.
                DialogHelper.alert(this@uisx," Tak dapat melanjutkan silahkn ulang kembali 1",null) {
                    setCancelable(false)
                    setPositiveButton(android.R.string.yes) { finish() }
                }.show()
            }
        })
    }

    /**
     * Second initial step. It refills the center table just as updateCenters does and then starts
     * updateConfigInitial.
     */
    fun updateCentersInitial(ctx: Context) {
        statusView!!.text = "Sedang Update Center Awal"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.centerPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)
        // Logs the encrypted center token under its own tag before the request is sent.
        Log.v("CEKTOKENCENTER2", token)
        val call = RetrofitProvider().getApiService().getNumberList(token)
        call.enqueue(object : ApiCallback<NumberListResponse?> {
            override fun onResponse(
                call: ApiCall<NumberListResponse?>,
                response: ApiResponse<NumberListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                db.deleteCenter()
                items?.forEach { item ->
                    val id = db.saveCenter(
                        Integer.parseInt(item.id!!),  item.number.toString(),item.operator.toString(),
                        Integer.parseInt(item.status!!)
                    ).toInt()
                }
                updateConfigInitial(ctx)
            }

            override fun onFailure(call: ApiCall<NumberListResponse?>, t: Throwable) {
                DialogHelper.alert(this@uisx,"Tak dapat melanjutkan silahkn ulang kembali 2",null) {
                    setCancelable(false)
                    setPositiveButton(android.R.string.yes) { finish() }
                }.show()

            }
        })
    }

    /**
     * Third initial step. Like updateConfig, it clears and refills the config table and sets
     * configVersion from the item whose id is 15.
     */
    fun updateConfigInitial(ctx: Context) {
        statusView!!.text = "Sedang Update Config Awal"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.configPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)
        val call = RetrofitProvider().getApiService().getCategoryList(token)
        Log.v("CEKTOKENCONFIG", token)
        call.enqueue(object : ApiCallback<CategoryListResponse?> {
            override fun onResponse(
                call: ApiCall<CategoryListResponse?>,
                response: ApiResponse<CategoryListResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.`items`

                db.deleteConfig()
                items?.forEach { item ->
                    if(Integer.parseInt(item.id!!) == 15){
                        configVersion =  Integer.parseInt(item.format!!)
                    }
                    db.saveConfig(
                        Integer.parseInt(item.id!!),
                        item.name.toString(),
                        item.format.toString()
                    )
                }
                updateMenusInitial(ctx)
            }

            override fun onFailure(call: ApiCall<CategoryListResponse?>, t: Throwable) {
                DialogHelper.alert(this@uisx, "Tak dapat melanjutkan silahkn ulang kembali 3", null) {
                    setCancelable(false)
                    setPositiveButton(android.R.string.yes) { finish() }
                }.show()
            }
        })
    }

    /**
     * Final initial step. Unlike updateMenus, success opens uiJID instead of calling
     * routeAfterUpdate.
     */
    fun updateMenusInitial(ctx: Context) {
        statusView!!.text = "Sedang Update Menu"
        val deviceTokens = buildDeviceTokens(ctx)
        val plainToken = ApiEndpoints.menuPath + deviceTokens + getJakartaDateTime()
        val token = encrypt(plainToken)

        val call = RetrofitProvider().getApiService().getStatement(token)
        call.enqueue(object : ApiCallback<StatementResponse?> {
            override fun onResponse(
                call: ApiCall<StatementResponse?>,
                response: ApiResponse<StatementResponse?>?
            ) {
                val responseBody = response?.body() ?: return onFailure(call, Throwable("HTTP ${response?.code()}"))
                val items = responseBody?.items

                db.deleteMenu()
                items?.forEach { item ->
                    db.saveMenu(
                        Integer.parseInt( item.id!!),
                         item.name.toString(),
                        Integer.parseInt(item.parentId!!),
                         Integer.parseInt(item.menuType!!),
                     item.url.toString(),
                        item.icon.toString(),
                          item.color.toString(),
                          item.badge.toString(),
                        Integer.parseInt(item.position!!),
                          item.title.toString(),
                        item.subtitle.toString(),
                        Integer.parseInt(item.visible!!),
                        item.description.toString(),
                        Integer.parseInt(item.groupId!!),
                        Integer.parseInt(item.sortOrder!!)
                    )
                }
                // The initial chain reaches uiJID only after all four tables are refilled. A
                // failure at any step shows a dialog instead.
                val intent = Intent(this@uisx, uiJID::class.java)
                startActivity(intent)
                finish()
            }

            override fun onFailure(call: ApiCall<StatementResponse?>, t: Throwable) {
                DialogHelper.alert(this@uisx,"Tak dapat melanjutkan silahkn ulang kembali 4" ,null) {
                    setCancelable(false)
                    setPositiveButton(android.R.string.yes) { finish() }
                }.show()

            }
        })
    }

    /**
     * The "~"-split config needs at least five fields, because indexes 1 and 4 are read. Example:
     * "a~2~b~c~1" has "2" at index 1 and "1" at index 4, which opens uiLockc. "a~0~b~c~1" opens
     * uiMenuUtama.
     */
    fun routeAfterUpdate(ctx: Context) {
        val config = buildConfigTokens(ctx).split("~")
        if(operatorId!="" && operatorId!="0" && operatorId.isNotEmpty()) {
            if (config[1] != "0" && config[4] == "1") {
                startActivity(Intent(this, uiLockc::class.java))
                finish()
            } else {
                startActivity(Intent(this, uiMenuUtama::class.java))
                finish()
            }
        }else{
            // No stored account yet: run the initial download chain
            updateOperatorsInitial(ctx)
        }
    }

    /**
     * Removes the receiver that onResume registered, so each resume/pause pair registers and
     * unregisters exactly one receiver instance.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(transactionReceiver)
    }

    /**
     * A new receiver object is built on every resume and listens only for the action returned by
     * RoosterConnectionService.getReadyAction.
     */
    override fun onResume() {
        super.onResume()
        if (operatorId != "0" || operatorId != "") {
            transactionReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Matching broadcasts only show a toast. They do not change any field or
                    // trigger routing.
                    if(intent.action == RoosterConnectionService.getReadyAction()) {
                        val toast = Toast.makeText(this@uisx,"Siap Bertransaksi", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
            val filter = IntentFilter(RoosterConnectionService.getReadyAction())
            registerReceiver(transactionReceiver, filter)
        }
    }


    /**
     * The last account returned by db.jabberAccounts wins. jabberPassword is only replaced when
     * secondaryPassword is not "0". With no accounts, operatorId stays "".
     */
    fun loadOperator() {
        for (jbr in db.getJabberAccounts()) {
            operatorId = jbr.memberId.toString()
            if (jbr.secondaryPassword.toString() != "0") {
                jabberPassword = jbr.secondaryPassword.toString()
            }
        }
    }
    /**
     * Writes the account id, password and a logged-in flag to the default shared preferences and
     * then starts RoosterConnectionService. Because apply updates the in-memory preferences at
     * once, a reader of the same preferences that runs after this call sees the new values even
     * before the disk write finishes.
     */
    private fun saveLoginAndStartService() {
        val ctx = this@uisx
        val prefManager = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefManager.edit()
            .putString(ApiEndpoints.xmppJidKey, operatorId)
            .putString(ApiEndpoints.xmppPasswordKey, jabberPassword)
            .putBoolean(ApiEndpoints.xmppLoggedInKey, true)
            .apply()
        ctx.startService(Intent(ctx, RoosterConnectionService::class.java))
    }
}
