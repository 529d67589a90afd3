/*
 * Drives the main menu's Chat tab under Robolectric against an XMPP server from AppHost.standIn
 * with the center on, and checks both what the chat views show and what lands in the two local
 * chat tables. Each test signs in, may start RoosterConnectionService through AppHost.chatService,
 * opens the main menu and uses tab to get the Transaksi and CS page views. send, bubbles and clear
 * then work those views. The CS side is played by a separate Smack connection from csAccount.
 * setUp makes a new server for every test, and tearDown releases service, cs and the server.
 */
package com.zendelin.apkservpul.ui

import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.zendelin.apkservpul.AppHost
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.chatuiku.ChatView
import com.zendelin.uctronik2.R
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.iqregister.AccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.ArsSatuDbHelper
import unnamed.ChatFragment
import unnamed.TransactionChatFragment
import unnamed.ChatMessage

/** The Chat tab of the main menu: the transaction chat with the center and the CS chat, over prosody. */
@RunWith(RobolectricTestRunner::class)
class ChatTabTest {
    /**
     * Reads the app's local database directly; the assertions show getChat holding the Transaksi
     * conversation and getChat2 the CS one.
     */
    private val db = ArsSatuDbHelper(RuntimeEnvironment.getApplication())
    private lateinit var server: StandInServer
    /**
     * Set only by tests that start the chat service and null otherwise, so tearDown skips destroy
     * when no service was started.
     */
    private var service: ServiceController<RoosterConnectionService>? = null
    /**
     * Kept so tearDown can disconnect the Smack login that csAccount made.
     */
    private var cs: XMPPTCPConnection? = null

    @Before
    fun setUp() {
        server = AppHost.standIn(center = true)
    }

    @After
    fun tearDown() {
        // The service and the CS client are closed before the server they are connected to is
        // stopped.
        service?.destroy()
        cs?.disconnect()
        server.stop()
    }

    /** The main menu switched to [tab]; on the Chat tab, its Transaksi and CS pages' chat views. */
    private fun tab(menu: uiMenuUtama, tab: Int = R.id.navigation_chat): List<View> {
        // Setting selectedItemId switches the tab the way a tap on the bottom bar would.
        menu.findViewById<BottomNavigationView>(R.id.bottomBarPulsa).selectedItemId = tab
        // Other tabs have no chat pages to return, so the list is empty; the main looper is run so
        // the switch finishes before the caller goes on.
        if (tab != R.id.navigation_chat) return emptyList<View>().also { shadowOf(Looper.getMainLooper()).idle() }
        var pages = emptyList<Fragment>()
        // Rechecked until the Chat tab's fragment in frame_container has both child pages and each
        // has a view; before that the fragment or its children may be missing, which is why the
        // chain is null-tolerant and ends in orEmpty.
        AppHost.settle {
            pages = menu.supportFragmentManager.findFragmentById(R.id.frame_container)?.childFragmentManager?.fragments.orEmpty()
            pages.size == 2 && pages.all { it.view != null }
        }
        // Pages are picked by type, not by position, so the result is always the Transaksi page
        // followed by the CS page; the tests' destructuring depends on that order.
        return listOf(pages.first { it is TransactionChatFragment }, pages.first { it is ChatFragment }).map { it.view!! }
    }

    private fun View.chat() = findViewById<ChatView>(R.id.rooster_chat_view)

    private fun View.bubbles(): List<String> {
        // ChatView's first child is the message ListView, and each of its adapter items is a
        // ChatMessage.
        val items = (chat().getChildAt(0) as ListView).adapter
        // Each bubble becomes "type message", for example "SENT S10.081298765432.5678" for an
        // outgoing message and "RECEIVED ..." for a reply.
        return (0 until items.count).map { (items.getItem(it) as ChatMessage).let { m -> "${m.type} ${m.message}" } }
    }

    /** Types [text] into the page's chat field and presses send. */
    private fun View.send(text: String) {
        // ChatView's second child is the input row: its first child is the text field and its
        // second the send button.
        val row = chat().getChildAt(1) as ViewGroup
        (row.getChildAt(0) as EditText).setText(text)
        row.getChildAt(1).performClick()
    }

    /** "Clear history": the confirmation, answered "100% Yakin !". */
    private fun View.clear() {
        findViewById<View>(R.id.tvRuning2).performClick()
        // The confirmation is the latest dialog shown, and its positive button is the "100% Yakin
        // !" answer.
        val confirm = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmation queued, so the view and the table are both cleared before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Turns stored rows into "typenya pesan"; in the assertions 0 marks a message the app sent and
     * 1 a message it received.
     */
    private fun stored(rows: List<unnamed.InboxMessage>) = rows.map { "${it.typenya} ${it.pesan}" }

    /** The CS account of config 17, logged in with Smack, registered first when new. */
    private fun csAccount(): XMPPTCPConnection {
        val c = server.chatConnection()
        c.connect()
        val accounts = AccountManager.getInstance(c)
        // Allows account registration over the plain connection that server.chatConnection
        // returns.
        accounts.sensitiveOperationOverInsecureConnection(true)
        try {
            // Throws XMPPErrorException when cs already exists; that is ignored, so the login
            // below works either way.
            accounts.createAccount(Localpart.from("cs"), "cspw")
        } catch (e: XMPPException.XMPPErrorException) {
            // registered by an earlier run
        }
        c.login("cs", "cspw")
        // Kept in cs so tearDown disconnects it even when the test fails.
        return c.also { cs = it }
    }

    @Test
    fun transactionChatSendsToTheCenterAndKeepsTheConversation() {
        AppHost.signIn(server)
        service = AppHost.chatService()
        val menu = AppHost.mainMenu()
        val (trx, csPage) = tab(menu)
        trx.send("S10.081298765432.5678")
        // The outgoing bubble appears at once, before any reply has come.
        assertEquals(listOf("SENT S10.081298765432.5678"), trx.bubbles())
        // The center's reply arrives through the service and shows as the second bubble.
        AppHost.settle { trx.bubbles().size == 2 }
        val reply = trx.bubbles()[1]
        // Only the start is checked because the reply goes on past the price; the full text is
        // reused below for the stored-row and reload checks.
        assertTrue(reply, reply.startsWith("RECEIVED SUKSES Telkomsel 10.000 (S10) ke 081298765432 harga Rp10.500"))
        // Both sides are stored in order, 0 for the order sent and 1 for the reply;
        // substringAfter(" ") drops the "RECEIVED" word to get the bare message.
        assertEquals(listOf("0 S10.081298765432.5678", "1 " + reply.substringAfter(" ")), stored(db.getChat()))
        // the center's reply is not the CS account's
        assertEquals(emptyList<String>(), csPage.bubbles())
        assertEquals(emptyList<String>(), stored(db.getChat2()))

        // After a visit to Home and a return to Chat, the Transaksi page still shows both bubbles.
        tab(menu, R.id.navigation_home)
        val again = tab(menu)[0]
        assertEquals(listOf("SENT S10.081298765432.5678", reply), again.bubbles())
        // Clearing empties both the view and the getChat table.
        again.clear()
        assertEquals(emptyList<String>(), again.bubbles())
        assertEquals(emptyList<String>(), stored(db.getChat()))
    }

    @Test
    fun csChatShowsWhatCameWhileClosedAndTalksToTheCsAccount() {
        AppHost.signIn(server)
        val cs = csAccount()
        val heard = mutableListOf<String>()
        // The listener is added before the app connects, so every message the app sends to cs is
        // recorded as "sender body".
        ChatManager.getInstanceFor(cs).addIncomingListener { from, message, _ -> heard += "$from ${message.body}" }
        service = AppHost.chatService()
        val menu = AppHost.mainMenu()
        val rs0002 = JidCreate.entityBareFrom("rs0002@j011.chat.example")
        // Sent before the Chat tab is ever opened; the wait below makes sure the message was
        // stored in getChat2 while no page was showing.
        ChatManager.getInstanceFor(cs).chatWith(rs0002).send("Selamat pagi, ada yang bisa dibantu?")
        AppHost.settle { db.getChat2().isNotEmpty() }

        // Opening the tab now has to show the stored message, so the page is filled from the
        // database.
        val (trx, csPage) = tab(menu)
        assertEquals(listOf("RECEIVED Selamat pagi, ada yang bisa dibantu?"), csPage.bubbles())
        csPage.send("Deposit saya belum masuk")
        AppHost.settle { heard.isNotEmpty() }
        // The app's message comes from rs0002's bare JID, the address the CS account writes to in
        // this test.
        assertEquals(listOf("rs0002@j011.chat.example Deposit saya belum masuk"), heard)
        ChatManager.getInstanceFor(cs).chatWith(rs0002).send("Sudah kami proses")
        // Waits for the third bubble, the reply that arrives while the page is open.
        AppHost.settle { csPage.bubbles().size == 3 }
        assertEquals(listOf("RECEIVED Selamat pagi, ada yang bisa dibantu?", "SENT Deposit saya belum masuk", "RECEIVED Sudah kami proses"), csPage.bubbles())
        // Stored in arrival order, with 1 for received and 0 for sent.
        assertEquals(listOf("1 Selamat pagi, ada yang bisa dibantu?", "0 Deposit saya belum masuk", "1 Sudah kami proses"), stored(db.getChat2()))
        // the CS account's messages are not the center's
        assertEquals(emptyList<String>(), trx.bubbles())
        assertEquals(emptyList<String>(), stored(db.getChat()))

        // Clearing the CS page leaves getChat2 empty as well.
        csPage.clear()
        assertEquals(emptyList<String>(), csPage.bubbles())
        assertEquals(emptyList<String>(), stored(db.getChat2()))
    }

    @Test
    fun withoutTheChatServiceNothingIsSent() {
        // There is no chatService in this test, so the app has no XMPP connection.
        AppHost.signIn(server)
        val pages = tab(AppHost.mainMenu())
        for (page in pages) {
            // Each page answers with the toast and neither shows nor stores the message.
            page.send("halo")
            assertEquals("Client not connected to server ,Message not sent!", ShadowToast.getTextOfLatestToast())
            assertEquals(emptyList<String>(), page.bubbles())
        }
        // Both tables are checked together after both pages have tried to send.
        assertEquals(emptyList<String>(), stored(db.getChat()) + stored(db.getChat2()))
    }

    @Test
    fun csPageIsEmptyWhenConfigHasNoCsAccount() {
        // Gives config row 17 a "format" of the center's address, and Map plus a pair overrides
        // that key while other rows stay unchanged. The change is made before sign-in so the app
        // reads it when it signs in.
        server.state.config.replaceAll { if (it["id"] == "17") it + ("format" to "center@j011.chat.example") else it }
        AppHost.signIn(server)
        val (trx, csPage) = tab(AppHost.mainMenu())
        // With that config, the CS page shows its empty layout and hides its chat view, while the
        // Transaksi chat stays visible.
        assertEquals(View.VISIBLE, csPage.findViewById<View>(R.id.lyKosong).visibility)
        assertEquals(View.GONE, csPage.chat().visibility)
        assertEquals(View.VISIBLE, trx.chat().visibility)
    }
}
