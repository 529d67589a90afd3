package com.zendelin.apkservpul

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.apkservpul.ui.uisx
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandInServer
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.ClientStates
import unnamed.RetrofitProvider
import java.time.Duration

/**
 * The host's part for the tests and the start: this machine's servers (the stand-in, prosody on
 * 127.0.0.1), the device's IMEI, and the main looper that network replies are posted to.
 */
object AppHost {
    /** The device bound to RS0002 in the stand-in's seed. */
    const val IMEI = "356938035643809"

    fun standIn(center: Boolean = false): StandInServer {
        System.setProperty("java.vm.name", "Dalvik")
        RoosterConnectionService.host = "127.0.0.1"
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei(IMEI)
        return StandInServer(center = center).also { it.start(); it.pointApp() }
    }

    /** Runs the main looper until [done] holds, at most 20 s; replies arrive on other threads. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Leaves what the start jobs leave for reseller [code] on this device: its row (login), the
     * bound IMEI (verification), and its chat account made by the backup server and stored with
     * the preferences the launcher writes (chat identity).
     */
    fun signIn(server: StandInServer, code: String = "RS0002") {
        val app = RuntimeEnvironment.getApplication()
        val r = server.state.reseller(code)!!
        val db = ArsSatuDbHelper(app)
        db.insertReseller(r.kode, r.hp, r.pin, "")
        db.updateImei(r.kode, IMEI)
        val jid = r.kode.lowercase() + "@j011.chat.example"
        val reply = RetrofitProvider().getBackupApiService()
            .postLoveMom(r.kode.lowercase(), r.kode.lowercase(), "j011", jid, "sampleshop", "rahasia1").execute().body()!!
        db.updateJabber(jid, r.kode, reply.jabberPassword.toString())
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApiEndpoints.xmppJidKey, jid)
            .putString(ApiEndpoints.xmppPasswordKey, reply.jabberPassword.toString())
            .putBoolean(ApiEndpoints.xmppLoggedInKey, true)
            .apply()
    }

    /** After [signIn]: launches uisx with its permissions granted and follows the table download to the main menu. */
    fun mainMenu(): uiMenuUtama {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        val start = Robolectric.buildActivity(uisx::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        var next: Intent? = null
        settle { shadowOf(start).nextStartedActivity?.also { next = it } != null }
        return Robolectric.buildActivity(uiMenuUtama::class.java, next).setup().get()
    }

    /** Starts the chat service as uisx asks for it and waits until it is logged in to prosody. */
    fun chatService(): ServiceController<RoosterConnectionService> =
        Robolectric.buildService(RoosterConnectionService::class.java).create().startCommand(0, 1)
            .also { settle { RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED } }
}
