/*
 * Provides a Context extension, plus an object wrapper for it, that builds an AndroidDialogBuilder
 * with a message, an optional title and optional caller setup.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object DialogHelper {
    /**
     * Forwards all arguments unchanged to the Context.alert extension below.
     */
    fun alert(ctx: Context, message: CharSequence, title: CharSequence? = null, function: (DialogBuilder<DialogInterface>.() -> Unit)? = null) = ctx.alert(message, title, function)
}

// Builds the dialog without showing it
fun Context.alert(message: CharSequence, title: CharSequence? = null, function: (DialogBuilder<DialogInterface>.() -> Unit)? = null): DialogBuilder<AlertDialog> {
    // The title is set only when one is given, while the message is always set.
    val builder = AndroidDialogBuilder(this).apply {
        if(title!=null){
            setTitle(title)
        }
        setMessage(message)
    }

    // The caller's block runs on the builder before it is returned, so buttons are added there;
    // the caller must still call show().
    if(function != null){
        function(builder)
    }

    return builder
}
