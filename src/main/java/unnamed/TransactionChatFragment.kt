/*
 * Shows a one-to-one chat that is kept in a local database. Typed messages go out as
 * RoosterConnectionService broadcasts, and incoming ones arrive through a broadcast receiver.
 * onCreateView loads the partner jid, sets up the clear and send listeners, and fills the ChatView
 * from stored rows. onResume reloads the rows and registers the receiver, which onPause removes.
 * Each sent or received message is also stored with a type flag, 0 for sent and 1 for received,
 * which loadMessages uses to choose each row's direction. onStart and onDestroy switch a
 * "chataktif" preference flag between 1 and 0.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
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
import android.widget.TextView
import android.widget.Toast

import com.zendelin.apkservpul.jabsmack.RoosterConnectionService
import com.zendelin.chatuiku.ChatView
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids

import java.text.SimpleDateFormat

class TransactionChatFragment : Fragment() {

    /**
     * Filled from the "name" argument by readArguments; when the bundle lacks that key the stored
     * text is "null", because toString on a null String gives that.
     */
    private var viewName: String? = null
    private val logTag = "ChatActivity"
    private var chatView: ChatView? = null
    /**
     * Partner address set by loadJid; sendMessage passes it as the recipient, and incoming
     * broadcasts are shown only when their sender equals it.
     */
    private var jid: String? = null
    private var messageReceiver: BroadcastReceiver? = null


    /**
     * Builds a separate fragment that carries name under the "name" key, which readArguments reads
     * back in onCreateView; the instance it is called on is not changed.
     */
    fun newInstance(name: String): TransactionChatFragment {
        val fragment = TransactionChatFragment()
        val args = Bundle()
        args.putString("name", name)
        fragment.arguments = args
        return fragment
    }
    private fun readArguments(arguments: Bundle?) {
        if (arguments != null) {
            this.viewName = arguments.getString("name").toString()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_uif_pesan_cepat, container, false)
        // The cast throws if the view is not a ChatView; all later code reaches chatView through
        // !!, so it relies on this assignment.
        chatView = view.findViewById<View>(Ids.rooster_chat_view) as ChatView
        readArguments(getArguments())
        val tvRuning2 : TextView = view.findViewById(Ids.tvRuning2)
        // Selection is what starts the marquee scroll on this single-line text; tapping the text
        // asks for confirmation before clearing the history.
        tvRuning2.setSelected(true)
        tvRuning2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvRuning2.setSingleLine(true);
        tvRuning2.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val dB = ArsSatuDbHelper(activity as Context)
                AlertDialog.Builder(activity as Context).apply {
                    setCancelable(false)
                    setTitle("Konfirmasi")
                    setMessage("Yakin Mau Bersihin Cath Nya ?")
                    setNeutralButton("Ga Yakin", ChatFragmentNoopClickListener)
                    setPositiveButton("100% Yakin !", object : DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            // Stored rows are deleted before the view is emptied, so a later
                            // loadMessages does not bring them back.
                            dB.deleteChat()
                            chatView!!.clearMessages()
                        }
                    })
                }.create().show()
            }
        })
        // Runs before the send listener and the receiver use jid; if config entry 17 has no
        // non-empty row, jid stays null.
        loadJid(context as Context)
        chatView!!.setOnSentMessageListener(object : ChatView.OnSentMessageListener {
            override fun onSentMessage(chatMessage: ChatMessage?): Boolean {
                sendMessage()
                // Returns true only when connected, the same check sendMessage makes; sendMessage
                // runs either way and shows a toast when the client is not connected.
                return RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED
            }
        })
        loadMessages(activity as Context)
        return view
    }

    @SuppressLint("SimpleDateFormat")
    fun loadMessages(ctx: Context) {
        val db = ArsSatuDbHelper(ctx)
        val lh = db.getChat()
        // Clearing first lets each call, from onCreateView and again from onResume, rebuild the
        // list instead of adding duplicates.
        chatView!!.clearMessages()
        for (cn in lh) {
            // Rows with empty text are skipped.
            if (cn.pesan.toString() != "") {
                var text = cn.tanggal.toString()
                // Dashes in the stored timestamp are turned into the slashes the formatter
                // expects, then the time is converted to epoch milliseconds for ChatMessage.
                text = text.replace("-","/")
                val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                val newDate = formatter.parse(text)
                val milis = newDate!!.time

                // value 1 marks a received message, anything else a sent one
                if (cn.typenya == null || cn.typenya != 1) {
                    val sentMessage = ChatMessage(
                        cn.pesan.toString(),
                        milis,
                        ChatMessage.MessageDirection.SENT
                    )
                    chatView!!.addMessage(sentMessage)
                } else {
                    val sentMessage = ChatMessage(
                        cn.pesan.toString(),
                        milis,
                        ChatMessage.MessageDirection.RECEIVED
                    )
                    chatView!!.addMessage(sentMessage)
                }
            }
        }
    }
    fun sendMessage() {
        val dB = ArsSatuDbHelper(activity as Context)
        if (RoosterConnectionService.connectionState() == ClientStates.ConnectionStatus.CONNECTED) {
            Log.d(logTag, "The client is connected to the server,Sending Message")
            // The message goes out as a broadcast limited to this app's package, carrying the
            // typed text and jid as the recipient.
            val i = Intent(RoosterConnectionService.sendMessageAction())
            i.putExtra(RoosterConnectionService.bodyExtra(),  chatView!!.typedMessage)
            i.putExtra(RoosterConnectionService.recipientKey(), jid)
            i.setPackage(context!!.packageName)
            context!!.sendBroadcast(i)
            val pesan : String = chatView!!.typedMessage
            val cal = getJakartaDateTime()
            // Stored with type 0, which loadMessages shows as sent; a row is written only when the
            // client is connected, after the broadcast.
            dB.insertChat(pesan,cal,0)
        } else {
            Toast.makeText(context, "Client not connected to server ,Message not sent!", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()


        val dB = ArsSatuDbHelper(activity as Context)
        // Reloading here picks up rows stored while the fragment was paused and had no receiver
        // registered.
        loadMessages(activity as Context)
        messageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == RoosterConnectionService.action()) {
                    val from = intent.getStringExtra(RoosterConnectionService.senderExtra())
                    val message = intent.getStringExtra(RoosterConnectionService.bodyExtra())
                    // Messages from any other sender are only logged, not shown or stored.
                    if (from == jid) {
                        val receivedMessage = ChatMessage(
                            message,
                            System.currentTimeMillis(),
                            ChatMessage.MessageDirection.RECEIVED
                        )
                        chatView!!.addMessage(receivedMessage)

                        // Type 1 marks the row as received for later loadMessages calls; the time
                        // shown now comes from the device clock, while the stored time comes from
                        // getJakartaDateTime.
                        dB.insertChat(message, getJakartaDateTime(),1)
                    } else {
                        Log.d(
                            logTag,
                            "Got a message from jid :$from"
                        )
                    }
                }
            }
        }
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context!!.registerReceiver(
                messageReceiver,
                IntentFilter(RoosterConnectionService.action()),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context!!.registerReceiver(
                messageReceiver,
                IntentFilter(RoosterConnectionService.action())
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Matches the registration in onResume; each resume creates and registers a new receiver
        // object.
        context!!.unregisterReceiver(messageReceiver)
    }

    override fun onStart() {
        val prefLog =  context!!.getSharedPreferences("APKServPul", Context.MODE_PRIVATE)
        val editorLog = prefLog.edit()

        // Set to 1 on start and reset to 0 only in onDestroy, not in onStop.
        editorLog?.putInt("chataktif", 1)
        Log.v("cekChat","ChatCek : 1")
        editorLog?.apply()

        super.onStart()
    }

    override fun onDestroy() {
        val prefLog =  context!!.getSharedPreferences("APKServPul", Context.MODE_PRIVATE)
        val editorLog = prefLog.edit()

        editorLog?.putInt("chataktif", 0)
        Log.v("cekChat","ChatCek : 0")
        editorLog?.apply()

        super.onDestroy()
    }

    // Config entry "17" holds the chat partner's jid, optionally followed by ";"-separated parts
    fun loadJid(ctx: Context) {
        val db = ArsSatuDbHelper(ctx)
        val lh = db.getConfigById("17")
        for (cn in lh) {
            if (cn.operator != "") {

                    // Only the part before the first ";" is kept, so "a;b" gives "a", while a
                    // value without ";" is used whole; if several rows match, the last non-empty
                    // one wins.
                    if (cn.operator.toString().split(";").size>1) {
                        jid = cn.operator.toString().split(";")[0]
                    } else {
                        jid = cn.operator!!.toString()
                    }

            }
        }
    }

    override fun onDestroyView() {
        // Adds nothing beyond the base class behaviour.
        super.onDestroyView()
    }
}
