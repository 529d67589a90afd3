/*
 * Adapts the platform AlertDialog.Builder to the DialogBuilder interface. Each call is forwarded
 * to one builder, created at construction. show() builds the dialog and displays it. setMessage is
 * extra to the interface and is used by Context.alert.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AndroidDialogBuilder(context: Context): DialogBuilder<AlertDialog> {

    private val context = context

    /**
     * Property initializers run in declaration order, so context is already set when getContext()
     * runs here. Moving this line above the context field would pass null.
     */
    private val builder = AlertDialog.Builder(getContext())

    override fun show(): AlertDialog {
        return builder.show()
    }

    override fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    /**
     * Adapts the platform's two-argument click listener by dropping the button index and passing
     * on only the dialog.
     */
    override fun setPositiveButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) {
            dialog, _ -> onClicked(dialog)
        }
    }

    override fun setPositiveButton(textId: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textId) {
            dialog, _ -> onClicked(dialog)
        }
    }

    override fun setNegativeButton(textId: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textId) {
            dialog, _ -> onClicked(dialog)
        }
    }

    override fun setNeutralButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) {
            dialog, _ -> onClicked(dialog)
        }
    }

    fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    fun getContext(): Context {
        return context
    }
}
