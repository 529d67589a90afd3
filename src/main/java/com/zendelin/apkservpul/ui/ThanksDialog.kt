/*
 * Builder callback that sets the dialog title and registers ExitOnOkDialog, which ends the
 * process, as the handler for the yes button.
 */
package com.zendelin.apkservpul.ui

import unnamed.DialogBuilder
import android.content.DialogInterface

object ThanksDialog:(DialogBuilder<DialogInterface>)->Unit{
    override fun invoke(dialog: DialogBuilder<DialogInterface>) {
        showThanks(dialog)
    }

    fun showThanks(dialog:DialogBuilder<DialogInterface>){
        dialog.setTitle("Terimakasih")
        dialog.setPositiveButton(android.R.string.yes, ExitOnOkDialog)
    }
}
