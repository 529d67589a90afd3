/*
 * Dialog callback that ends the whole process with exit status 1 when invoked.
 */
package com.zendelin.apkservpul.ui

import android.content.DialogInterface

object ExitOnOkDialog:(DialogInterface)->Unit{
    override fun invoke(dialog: DialogInterface) {
        exitApp(dialog)
    }

    fun exitApp(dialog: DialogInterface){
        System.exit(1)
    }
}
