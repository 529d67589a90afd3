/*
 * Shows a chat conversation kept in a local message table and sent through a connection service.
 * onCreateView builds the UI, reads the peer jid from config record "17" through loadJid and fills
 * the list through loadMessages. sendMessage sends typed text as a package-scoped broadcast and
 * stores it locally with status 0. Between onResume and onPause, a receiver appends incoming
 * messages from the same jid. onStart and onDestroy set a "chataktif" flag in shared preferences
 * to 1 and 0.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.chatuiku.ChatView
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids

import java.text.SimpleDateFormat

class ChatFragment : Fragment() {

    private val settings = MessageBroadcaster()
    private val logTag = "ChatActivity"

    private var name:String? = null
    private var chatView: ChatView? = null
    /**
     * Peer address set by loadJid. It stays null if no config record qualifies, and both sending
     * and incoming-message filtering use it.
     */
    private var jid: String? = null
    private var receiver: BroadcastReceiver? = null
    private var cache: HashMap<*, *>? = null

    /**
     * Builds and returns a new instance carrying the name in its arguments. The instance it is
     * called on is left unchanged.
     */
    fun withName(name: String): ChatFragment {
        val args = Bundle()
        args.putString("name", name)
        val fragment = ChatFragment()
        fragment.setArguments(args)

        return fragment
    }

    /**
     * Reads "name" from the given bundle. A null bundle leaves name as it was.
     */
    private fun loadName(savedInstance: Bundle?) {
        savedInstance?.let {
            name =  it.getString("name").toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_uif_pesan_cepat, container, false)
        chatView = view.findViewById(Ids.rooster_chat_view)
        // Arguments are passed here, so the name comes from the bundle set in withName.
        loadName(arguments)

        // Chat disabled: show the empty-state layout instead of the chat view
        if (settings.hasMultipleParts(activity!!, "CekCS") == 0) {
            val lyKosong = view.findViewById<LinearLayout>(Ids.lyKosong)
            lyKosong.visibility = View.VISIBLE
            chatView!!.visibility = View.GONE
        }

        // The marquee only scrolls when the view is selected and single-line, so all three
        // settings are needed.
        val tvRunningChat2 = view.findViewById<TextView>(Ids.tvRuning2)
        tvRunningChat2.isSelected = true
        tvRunningChat2.ellipsize = TextUtils.TruncateAt.MARQUEE
        tvRunningChat2.setSingleLine(true)

        // Tapping the banner asks for confirmation first. Only the positive button deletes the
        // stored chat rows and empties the view; the neutral button does nothing.
        tvRunningChat2.setOnClickListener {
            val messageStore = ArsSatuDbHelper(activity!!)
            val builder = AlertDialog.Builder(activity!!)
            builder.setCancelable(false)
            builder.setTitle("Konfirmasi")
            builder.setMessage("Yakin Mau Bersihin Cath Nya ?")
            builder.setNeutralButton("Ga Yakin") { _, _ -> }
            builder.setPositiveButton("100% Yakin !") { _, _ ->
                messageStore.deleteChat2()
                chatView!!.clearMessages()
            }
            builder.create().show()
        }
        // The jid must be loaded before any send, because sendMessage puts it in the broadcast as
        // the recipient.
        loadJid(context!!)
        this.chatView!!.setOnSentMessageListener(object : ChatView.OnSentMessageListener {
            override fun onSentMessage(message: ChatMessage): Boolean {
                this@ChatFragment.sendMessage()
                // Returns true only when connected. The disconnected case is reported separately
                // by the toast in sendMessage.
                return RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED
            }
        })

        loadMessages(activity!!)

        return view

    }

    @SuppressLint("SimpleDateFormat")
    fun loadMessages(ctx: Context) {
        val messageStore = ArsSatuDbHelper(ctx)
        val messageList = messageStore.getChat2()
        this.chatView!!.clearMessages()
        for (record in messageList) {
            if (record.pesan.toString() == "") {
                continue
            }
            // Dashes become slashes, so a stored "yyyy-MM-dd HH:mm:ss" value matches the parse
            // pattern. A value in any other shape makes parse throw.
            val d = record.tanggal.toString().replace("-", "/")
            val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(d)

            // Status 1 is shown as received. Null or any other value, such as the 0 written by
            // sendMessage, is shown as sent.
            if (record.status == null || record.status!!.toInt() != 1) {
                val dateTime = date.time
                val sentMessage = ChatMessage(record.pesan.toString(), dateTime, ChatMessage.MessageDirection.SENT)
                this.chatView!!.addMessage(sentMessage)
            } else {
                val dateTime = date.time
                val receivedMessage = ChatMessage(record.pesan.toString(), dateTime, ChatMessage.MessageDirection.RECEIVED)
                this.chatView!!.addMessage(receivedMessage)
            }
        }
    }

    /**
     * Sends only while connected: the broadcast carries the typed text and jid, and the same text
     * is saved with status 0 and the time from getJakartaDateTime.
     */
    fun sendMessage() {
        val messageStore = ArsSatuDbHelper(activity!!)
        if (RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED) {
            Log.d(logTag, "The client is connected to the server,Sending Message")
            val intentActionName = RoosterConnectionService.sendMessageAction()
            val sendIntent = Intent(intentActionName)
            // Setting the package limits delivery of the broadcast to this app.
            sendIntent.setPackage(context!!.packageName)
            val msg_key =  RoosterConnectionService.bodyExtra()
            sendIntent.putExtra(msg_key, chatView!!.getTypedMessage())
            sendIntent.putExtra(RoosterConnectionService.recipientKey(), jid)
            context!!.sendBroadcast(sendIntent)
            messageStore.insertChat2(chatView!!.getTypedMessage(), getJakartaDateTime(), 0)
            Log.d(logTag, "Got a message from jid :" + jid)

        }else{
            Toast.makeText(context,"Client not connected to server ,Message not sent!", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Reloads the list from storage, then registers a new receiver each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        val messageStore = ArsSatuDbHelper(activity!!)
        loadMessages(activity!!)
        this.receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == RoosterConnectionService.action()) {

                    val extra_from_jid = intent.getStringExtra(RoosterConnectionService.senderExtra())
                    val extra_msg = intent.getStringExtra(RoosterConnectionService.bodyExtra())
                    //If the message received is from the current jid
                    if (extra_from_jid == jid) {

                        val messageReceived = extra_msg
                        val rightNow = System.currentTimeMillis()
                        val chatMessage = ChatMessage(messageReceived, rightNow, ChatMessage.MessageDirection.RECEIVED)
                        this@ChatFragment.chatView!!.addMessage(chatMessage)
                    } else {
                        //If received message is not from current jid
                        Log.d(logTag, "Got a message from jid :" + extra_from_jid)
                    }
                }

            }

        }

        val intentFilter =  IntentFilter(RoosterConnectionService.action());
        // The overload with an export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context!!.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context!!.registerReceiver(this.receiver, intentFilter)
        }

    }

    /**
     * Pairs one-to-one with the registration in onResume. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    override fun onPause() {
        super.onPause()
        context!!.unregisterReceiver(this.receiver)

    }

    /**
     * Marks the chat as active (1) in "APKServPul" prefs. onDestroy resets the flag to 0.
     */
    override fun onStart() {
        val cekEditor = context!!.getSharedPreferences("APKServPul", Context.MODE_PRIVATE).edit()
        cekEditor.putInt("chataktif", 1)
        Log.v("cekChat", "ChatCek : 1")
        cekEditor.apply()

        super.onStart()
    }

    override fun onDestroy() {
        val cekEditor = context!!.getSharedPreferences("APKServPul", Context.MODE_PRIVATE).edit()
        cekEditor.putInt("chataktif", 0)
        Log.v("cekChat", "ChatCek : 0")
        cekEditor.apply()

        super.onDestroy()
    }

    /**
     * Takes the second ";"-separated part of each config record's operator text. For example,
     * "a;b;c" gives jid "b". Records without ";" are skipped, and the last qualifying record wins.
     */
    fun loadJid(ctx: Context) {
        val messageStore = ArsSatuDbHelper(ctx)
        val messageList = messageStore.getConfigById("17")
        for (record in messageList) {
            // The jid is the second ";"-separated part of the record content
            if (record.operator != "" && record.operator.toString().split(";").size > 1) {
                jid = record.operator.toString().split(";")[1]
            }
        }
    }

    /**
     * Empties the map if one is set. A null map is a no-op.
     */
    fun clearCache() {
        if (this.cache != null) {
            this.cache!!.clear()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
