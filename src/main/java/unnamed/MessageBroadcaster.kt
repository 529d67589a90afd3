package unnamed

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zendelin.apkservpul.jabsmack.RoosterConnectionService

class MessageBroadcaster {

    /**
     * Loads the items between [start] and [end] from the database.
     */
    fun loadRange(ctx: Context, start: Int, end: Int): List<MenuItem2> {
        var db = ArsSatuDbHelper(ctx)
        return db.getMenu(start, end)
    }


    /**
     * Broadcasts the message to the connection service, addressed to the first
     * address stored in the config entry with id 17.
     *
     * Returns 1 if the message was handed over, 0 if the client is not connected.
     */
    fun sendMessage(ctx: Context, message: String): Int {
        //creates object of database helper for the context
        var db = ArsSatuDbHelper(ctx)

        //gets default address (id = 17)
        var data = db.getConfigById("17")
        var sent = 0
        var address = ""
        // Each non-empty entry overwrites address, so the last one wins. For "a;b" only "a" is
        // used. With no such entry the address stays empty.
        for (entry in data) {
            if (entry.operator != "") {
                if (entry.operator.toString().split(";").size > 1) {
                    address = (entry.operator).toString().split(";")[0]
                } else {
                    address = entry.operator!!.toString()
                }
            }
        }

        //If RoosterConnectionService is actively connected
        if (RoosterConnectionService.Companion.connectionState() == ClientStates.ConnectionStatus.CONNECTED) {
            var intent = Intent(RoosterConnectionService.Companion.sendMessageAction())
            intent.putExtra(RoosterConnectionService.Companion.bodyExtra(), message)
            intent.putExtra(RoosterConnectionService.Companion.recipientKey(), address)
            // Restricts delivery to receivers inside this app's own package.
            intent.setPackage(ctx.packageName)
            ctx.sendBroadcast(intent)
            sent = 1
        } else {
            Toast.makeText(ctx, "Client not connected to server ,Message not sent!", Toast.LENGTH_LONG).show()
        }
        return sent
    }

    /**
     * Returns 1 if the config entry with id 17 holds more than one
     * ";"-separated part, else 0.
     */
    fun hasMultipleParts(ctx: Context, PesanNya: String): Int {

        //creates object of database helper for the context
        var db = ArsSatuDbHelper(ctx)
        var data = db.getConfigById("17")
        var hasMultipleParts = 0

        //the last non-empty entry decides the result
        for (entry in data) {
            if (entry.operator != "") {
                // For example, "x;y" gives 1 and "x" gives 0.
                hasMultipleParts = if (entry.operator.toString().split(";").size > 1) 1 else 0
            }
        }
        return hasMultipleParts
    }
}
