/*
 * Keeps one XMPP connection for the login stored in the default preferences, with connect and
 * login run on a worker thread. Incoming messages are rebroadcast inside the app and passed to
 * sendChatMessage. Broadcasts of sendMessageAction are sent out over the current connection. The
 * connection state lives in the companion, shared across service instances, and decides whether a
 * start command begins a new connection.
 */
package com.zendelin.apkservpul.jabsmack

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate
import unnamed.ApiEndpoints
import unnamed.ClientStates.ConnectionStatus
import unnamed.sendChatMessage

/**
 * Keeps the chat (XMPP) login stored in the default preferences connected, broadcasts each
 * incoming message and sends the messages broadcast to it.
 */
class RoosterConnectionService : Service() {

    /**
     * The current connection. It is set before connect so the close listener and the send receiver
     * can see it, and cleared in onDestroy.
     */
    private var koneksi: AbstractXMPPConnection? = null

    private val kirimReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tujuan = JidCreate.entityBareFrom(intent.getStringExtra(recipientKey()))
            // With no connection yet, the receiver returns without sending.
            ChatManager.getInstanceFor(koneksi ?: return).chatWith(tujuan).send(intent.getStringExtra(bodyExtra()))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(sendMessageAction())
        // From API 33 the receiver is registered as not exported, so it takes only broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(kirimReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(kirimReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (state == ConnectionStatus.DISCONNECTED && prefs.getBoolean(ApiEndpoints.xmppLoggedInKey, false)) {
            // CONNECTING is set before the thread starts, so a repeated start command does not
            // begin a second connection.
            state = ConnectionStatus.CONNECTING
            Thread { hubungkan(prefs) }.start()
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY
    }

    private fun hubungkan(prefs: SharedPreferences) {
        try {
            val jid = JidCreate.entityBareFrom(prefs.getString(ApiEndpoints.xmppJidKey, ""))
            val config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid.localpart, prefs.getString(ApiEndpoints.xmppPasswordKey, ""))
                .setXmppDomain(jid.asDomainBareJid())
                .setHost(host)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build()
            val conn = XMPPTCPConnection(config)
            ChatManager.getInstanceFor(conn).addIncomingListener { from, message, _ ->
                val pesanBaru = Intent(action()).setPackage(packageName)
                pesanBaru.putExtra(senderExtra(), from.toString()).putExtra(bodyExtra(), message.body)
                sendBroadcast(pesanBaru)
                sendChatMessage(this, message.body, 1, from.toString())
            }
            conn.addConnectionListener(object : ConnectionListener {
                // The identity check stops a closed earlier connection from resetting the state of
                // a newer one.
                override fun connectionClosed() { if (koneksi === conn) state = ConnectionStatus.DISCONNECTED }
                override fun connectionClosedOnError(e: Exception) = connectionClosed()
            })
            koneksi = conn
            // connect and login block on the network, which is why hubungkan runs on its own
            // thread. Any failure lands in the catch and leaves the state DISCONNECTED, so a later
            // start command can retry.
            conn.connect().login()
            state = ConnectionStatus.CONNECTED
            sendBroadcast(Intent(getReadyAction()).setPackage(packageName))
        } catch (e: Exception) {
            Log.e("RoosterConnection", "Gagal login: $e")
            state = ConnectionStatus.DISCONNECTED
        }
    }

    override fun onDestroy() {
        unregisterReceiver(kirimReceiver)
        state = ConnectionStatus.DISCONNECTED
        val conn = koneksi
        // koneksi is cleared before disconnect, so the close listener's identity check fails and
        // the receiver stops sending; disconnect runs off the main thread.
        koneksi = null
        Thread { conn?.disconnect() }.start()
        super.onDestroy()
    }

    companion object {
        /** The chat server's address; the JID's domain is j011.chat.example. */
        var host = "j011.chat.example"

        /**
         * Volatile because the worker thread writes it while onStartCommand reads it on the main
         * thread.
         */
        @Volatile
        private var state = ConnectionStatus.DISCONNECTED

        fun connectionState() = state
        fun getReadyAction() = "com.zendelin.apkservpul.jabsmack.siap"
        fun action() = "com.zendelin.apkservpul.jabsmack.pesanbaru"
        fun senderExtra() = "b_from"
        fun bodyExtra() = "b_body"
        fun sendMessageAction() = "com.zendelin.apkservpul.jabsmack.kirimpesan"
        fun recipientKey() = "b_to"
    }
}
