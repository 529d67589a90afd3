@file:JvmName("DialogHelper")

package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

// Builds the dialog without showing it
fun Context.alert(message: CharSequence, title: CharSequence? = null, function: ((DialogBuilder<out DialogInterface>) -> Unit)? = null): DialogBuilder<AlertDialog> {
    val builder = AndroidDialogBuilder(this).apply {
        if(title!=null){
            setTitle(title)
        }
        setMessage(message)
    }

    if(function != null){
        function(builder)
    }

    return builder
}
