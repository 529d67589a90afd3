package com.zendelin.apkservpul.jabsmack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.ClientStates
import unnamed.MessageBroadcaster

/** Runs the service against the local prosody that `mvn test` starts (stubs/prosody/start.sh). */
@RunWith(RobolectricTestRunner::class)
class RoosterConnectionServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = ArsSatuDbHelper(ctx)
    private val domain = "j011.chat.example"
    /**
     * Every intent the receiver gets, in arrival order; repliesAreBroadcastAndStored relies on the
     * ready broadcast coming before the reply, so the reply is the last of two.
     */
    private val diterima = mutableListOf<Intent>()
    private val penerima = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { diterima += intent }
    }
    /**
     * Null until startService runs, so tearDown destroys only a service that was actually started.
     */
    private var service: ServiceController<RoosterConnectionService>? = null
    /**
     * Every connection login opened, including those already disconnected, so tearDown can close
     * them all.
     */
    private val akun = mutableListOf<XMPPTCPConnection>()

    @Before
    fun setUp() {
        // Set before any service is built, because the service reads this host when it connects.
        RoosterConnectionService.host = "127.0.0.1"
        db.saveConfig(17, "chat", "center@$domain;cs@$domain")
        // Registered before the service starts, so the ready broadcast cannot be sent before
        // anyone listens.
        ctx.registerReceiver(penerima, IntentFilter(RoosterConnectionService.getReadyAction()).apply {
            addAction(RoosterConnectionService.action())
        })
    }

    @After
    fun tearDown() {
        service?.destroy()
        akun.forEach { it.disconnect() }
    }

    /**
     * Polls kondisi for up to 20 seconds; each pass runs the looper's queued work and then sleeps
     * 50 ms so Smack's own threads can move on.
     */
    private fun tunggu(kondisi: () -> Boolean) {
        val batas = System.currentTimeMillis() + 20_000
        while (!kondisi()) {
            // Fails only when the condition is still false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < batas)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Logs [nama] in with Smack, registering the account in-band when it does not exist yet. */
    private fun login(nama: String): XMPPTCPConnection {
        val conn = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(domain).setHost("127.0.0.1")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())
        conn.connect()
        val accounts = AccountManager.getInstance(conn)
        // The connection has security disabled, so registration must be allowed over plain text or
        // it is refused.
        accounts.sensitiveOperationOverInsecureConnection(true)
        try {
            // The password is the name followed by "pw", e.g. rs01 gets rs01pw, the same rule
            // startService writes into the preferences.
            accounts.createAccount(Localpart.from(nama), "${nama}pw")
        } catch (e: XMPPException.XMPPErrorException) {
            // already registered by an earlier run
        }
        conn.login(nama, "${nama}pw")
        akun += conn
        return conn
    }

    /** Starts the service for rs01 as uisx does and waits for its ready broadcast. */
    private fun startService() {
        // Logs in only to make sure rs01 exists on the server, then frees the account for the
        // service's own login.
        login("rs01").disconnect()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString(ApiEndpoints.xmppJidKey, "rs01@$domain")
            .putString(ApiEndpoints.xmppPasswordKey, "rs01pw")
            .putBoolean(ApiEndpoints.xmppLoggedInKey, true)
            .apply()
        // Starts the service with flags 0 and start id 1; the receiver registered in setUp sees
        // what it broadcasts.
        service = Robolectric.buildService(RoosterConnectionService::class.java).create().startCommand(0, 1)
        tunggu { diterima.any { it.action == RoosterConnectionService.getReadyAction() } }
        assertEquals(ClientStates.ConnectionStatus.CONNECTED, RoosterConnectionService.connectionState())
    }

    @Test
    fun logsInAndSendsTransactionsToTheCenter() {
        val center = login("center")
        val masuk = mutableListOf<String>()
        ChatManager.getInstanceFor(center).addIncomingListener { from, message, _ -> masuk += "$from ${message.body}" }
        startService()
        // With the service connected the test expects 1; sendWithoutConnectionReturnsZero expects
        // 0 when no service was started.
        assertEquals(1, MessageBroadcaster().sendMessage(ctx, "S10.081234.1234"))
        tunggu { masuk.isNotEmpty() }
        assertEquals(listOf("rs01@$domain S10.081234.1234"), masuk)
    }

    @Test
    fun repliesAreBroadcastAndStored() {
        val center = login("center")
        val cs = login("cs")
        startService()
        val rs01 = JidCreate.entityBareFrom("rs01@$domain")
        ChatManager.getInstanceFor(center).chatWith(rs01).send("TRX S10 SUKSES")
        // Two broadcasts means the ready one plus the reply; the unread count comes back as the
        // string "1" once the reply is stored.
        tunggu { diterima.size == 2 && db.countUnreadNotifikasi() == "1" }
        val balasan = diterima.last()
        assertEquals(RoosterConnectionService.action(), balasan.action)
        assertEquals("center@$domain", balasan.getStringExtra(RoosterConnectionService.senderExtra()))
        assertEquals("TRX S10 SUKSES", balasan.getStringExtra(RoosterConnectionService.bodyExtra()))

        // A message from cs is checked in the chat2 table, not among the notifications the
        // center's reply went to.
        ChatManager.getInstanceFor(cs).chatWith(rs01).send("halo dari CS")
        tunggu { db.getChat2().isNotEmpty() }
        assertEquals(listOf("halo dari CS"), db.getChat2().map { it.pesan })
    }

    @Test
    fun sendWithoutConnectionReturnsZero() {
        // No service was started in this test, so nothing is connected and no broadcast may be
        // sent at all.
        assertEquals(0, MessageBroadcaster().sendMessage(ctx, "S10.081234.1234"))
        assertTrue(shadowOf(ctx).broadcastIntents.isEmpty())
    }
}
