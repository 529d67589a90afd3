/*
 * Settings screen that opens the paper setup screen and manages the app's local password: changing
 * it, turning it on and turning it off. Each flow re-reads a "~"-separated token string from
 * buildConfigTokens. Index 1 is compared against entered passwords, and index 4 drives the switch
 * ("0" means off, anything else means on). Dialogs are built with MaterialDialog, and their edit
 * fields are stored in the activity's fields after show(), so the button callbacks read them at
 * click time. A new password goes through savePassword to the server first. Turning an existing
 * password on or off writes straight to settings.updatePwd. Every successful local write returns
 * RESULT_OK with "finish1" = 1 and closes the screen.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zendelin.apkservpul.btprint4.Setting_Kertas
import com.zendelin.uctronik2.R
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.RetrofitProvider
import unnamed.alert
import unnamed.buildConfigTokens
import unnamed.buildDeviceTokens
import unnamed.buildDeviceTokensShort
import unnamed.encrypt
import unnamed.getJakartaDateTime

class uiPengaturan : AppCompatActivity() {
    /**
     * Holds edtTiPwd of the most recently shown dialog. Each flow reassigns it after show(), so
     * while one dialog is open its callbacks read that dialog's field.
     */
    private var newPasswordField: TextInputEditText? = null
    private var confirmPasswordField: TextInputEditText? = null
    /**
     * Set only by the change-password dialog; the switch flows leave it pointing at an earlier
     * dialog's view or at null.
     */
    private var oldPasswordField: TextInputEditText? = null
    /**
     * Local store written through updatePwd; a return of -1 is treated as failure everywhere in
     * this class.
     */
    private val settings = ArsSatuDbHelper(this)
    private var localPwdSwitch: SwitchCompat? = null
    /**
     * These getters call findViewById on every access, so they return views only after
     * setContentView has run in onCreate.
     */
    private val btnMCHeader: Button get() = findViewById(R.id.btnMCHeader)
    private val btnPKchange: Button get() = findViewById(R.id.btnPKchange)
    private val swtLocalPwd: SwitchCompat get() = findViewById(R.id.swtLocalPwd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_pengaturan)

        // The action bar is assumed present; the title is the app-name override and the subtitle
        // names this screen.
        supportActionBar!!.apply {
            val titles = arrayOf(getString(R.string.override_name), "Pengaturan")
            title = titles[0]
            subtitle = titles[1]
            setDisplayHomeAsUpEnabled(true)
        }

        val btnMCHeader = btnMCHeader
        val btnPKchange = btnPKchange
        localPwdSwitch = swtLocalPwd

        //SET Kertas
        btnMCHeader.setOnClickListener {

            // Opens the paper setup screen with startActivity, so no result comes back to this
            // activity.
            val intent = Intent(this, Setting_Kertas::class.java)
            startActivity(intent)


        }
        // Change-password flow. Cancel does nothing, and cancelable(false) means only the two
        // buttons close the dialog.
        btnPKchange.setOnClickListener {
            val dialogBuilder = MaterialDialog.Builder(this@uiPengaturan)
                .title("Password Baru")
                .customView(R.layout.dialog_pwd_change, true)
                .positiveText("Terapkan")
                .negativeText(android.R.string.cancel)
                .cancelable(false)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // Read at click time rather than at build time, so the check uses the
                        // password currently stored at index 1.
                        val e = buildConfigTokens(this@uiPengaturan).split("~")

                        if (e[1] != oldPasswordField!!.text.toString()) {
                            val toast = Toast.makeText(
                                this@uiPengaturan,
                                "Password Lama Tidak Sesuai",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        } else if (newPasswordField?.text.isNullOrEmpty() || newPasswordField?.text.toString() != confirmPasswordField?.text.toString()) {
                            // Resyncs the switch with the stored flag at index 4 before showing
                            // the error; nothing stored is changed.
                            localPwdSwitch?.isChecked = e[4] != "0"
                            val dialog = this@uiPengaturan.alert(
                                "Pasword Konfirmasi tidak sesuai"
                            ) {
                                setTitle("Gagal")
                                setPositiveButton(android.R.string.yes) { }
                            }.show()


                            dialog.setCancelable(false)
                        } else {
                            // Data is sent only when the old password matches and the new one is
                            // non-empty and equal to the confirmation; the outcome is handled in
                            // savePassword's callbacks.
                            savePassword(this@uiPengaturan, newPasswordField?.text.toString())
                        }
                    }
                })
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {}
                })
                .build()


            dialogBuilder.show()
            // The custom view exists only once the dialog is built. The fields are captured here
            // after show() and read by onPositive when the user taps Apply.
            oldPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwdOld)
            newPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwd)

            confirmPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwdKonfirmasi)
        }

        // The initial switch state comes from index 4; for example "0" leaves it off and "1" turns
        // it on.
        val e = buildConfigTokens(this).split("~")
        localPwdSwitch?.isChecked = e[4] != "0"
        // A click listener runs after the switch has already toggled, so isChecked is the state
        // the user asked for. Each dialog's cancel or error path puts the switch back.
        localPwdSwitch?.setOnClickListener {
            // Declared var because the success branch reassigns it to the device tokens. It is
            // re-read on each click, so changes made since onCreate are seen.
            var e = buildConfigTokens(this@uiPengaturan).split("~")

            if (localPwdSwitch!!.isChecked) {
                // An index 1 of "0" is treated as no stored password and leads to the new-password
                // dialog. Otherwise the user must re-enter the stored password.
                if (e[1] != "0") {
                    val dialogBuilder = MaterialDialog.Builder(this@uiPengaturan)
                        .title("Password Diaktifkan")
                        .customView(R.layout.dialog_pwd_onoff, true)
                        .positiveText("Terapkan")
                        .negativeText(android.R.string.cancel)
                        .cancelable(false)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                                // newPasswordField here is edtTiPwd of dialog_pwd_onoff, assigned
                                // after show() further down.
                                if (newPasswordField?.text.toString() != e[1]) {

                                    localPwdSwitch?.isChecked=false
                                        val dialog = this@uiPengaturan.alert(
                                            "Pasword Tidak sama"
                                        ) {
                                            setTitle("Gagal")
                                            setPositiveButton(android.R.string.yes) { }
                                        }.show()


                                        dialog.setCancelable(false)
                                }else{
                                    localPwdSwitch?.isChecked=true
                                    // From here on, e holds the short device tokens. Its index 1
                                    // is shown in the message and passed as the second argument to
                                    // updatePwd.
                                    e = buildDeviceTokensShort(this@uiPengaturan).split("~")
                                    val dialog = this@uiPengaturan.alert(
                                        "Password " + newPasswordField?.text.toString() + " : " + e[1] + " Telah di Hidupkan Kembali. \n Silahkan Masukan pasword ketika aplikasi mulai ulang"
                                    ) {
                                        setTitle("Sukses")
                                        setPositiveButton(android.R.string.yes) {
                                            // The enabled flag "1" is written only when the user
                                            // confirms the success alert. On -1 a toast shows and
                                            // the screen stays open; otherwise the caller gets
                                            // RESULT_OK with finish1 = 1.
                                            if (settings.updatePwd(
                                                    newPasswordField?.text.toString(),
                                                    e[1],
                                                    "1"
                                                ) == -1
                                            ) {
                                                val toast = Toast.makeText(
                                                    this@uiPengaturan,
                                                    "gagal Set Password",
                                                    Toast.LENGTH_SHORT
                                                )
                                                toast.show()
                                            } else {
                                                val ret1 = Intent()
                                                ret1.putExtra("finish1", 1)
                                                setResult(AppCompatActivity.RESULT_OK, ret1)
                                                finish()
                                            }
                                        }
                                    }.show()


                                    dialog.setCancelable(false)
                                }
                            }
                        })
                        .onNegative(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // Cancelling reverts the toggle so the switch matches the stored
                                // state again.
                                localPwdSwitch?.isChecked = false
                            }
                        })
                        .build()

                    dialogBuilder.show()
                    newPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwd)
                }else{
                    val dialogBuilder = MaterialDialog.Builder(this@uiPengaturan)
                        .title("Password Baru")
                        .customView(R.layout.dialog_pwd_new, true)
                        .positiveText("Terapkan")
                        .negativeText(android.R.string.cancel)
                        .cancelable(false)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // No old password is asked for here because none is stored. The
                                // new one must be non-empty and equal to the confirmation: "1234"
                                // with "1234" passes, while "1234" with "1243" fails and unchecks
                                // the switch.
                                if (newPasswordField?.text.isNullOrEmpty() || newPasswordField?.text.toString() != confirmPasswordField?.text.toString()
                                ) {
                                    localPwdSwitch?.isChecked=false
                                    val dialog = this@uiPengaturan.alert(
                                        "Pasword Konfirmasi tidak sesuai"
                                    ) {
                                        setTitle("Gagal")
                                        setPositiveButton(android.R.string.yes) { }
                                    }.show()
                                    dialog.setCancelable(false)
                                } else {
                                    // The switch stays checked while the request runs;
                                    // savePassword's callbacks set its final state.
                                    savePassword(this@uiPengaturan, newPasswordField?.text.toString())
                                }
                            }
                        })
                        .onNegative(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                localPwdSwitch?.isChecked = false
                            }
                        })
                        .build()

                    dialogBuilder.show()
                    newPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwd)
                    confirmPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwdKonfirmasi)
                }
            }else{
                // Turning off prompts only when index 4 is "1". With any other value the switch
                // simply stays off and nothing is stored.
                if (e[4] == "1") {
                    val dialogBuilder = MaterialDialog.Builder(this@uiPengaturan)
                        .title("Password Dimatikan")
                        .customView(R.layout.dialog_pwd_onoff, true)
                        .positiveText("Terapkan")
                        .negativeText(android.R.string.cancel)
                        .cancelable(false)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // The entered password must equal the stored index 1. On a
                                // mismatch the switch is turned back on.
                                if (newPasswordField?.text.toString() != e[1]) {

                                    localPwdSwitch?.isChecked=true
                                    val dialog = this@uiPengaturan.alert(
                                        "Pasword Tidak sama"
                                    ) {
                                        setTitle("Gagal")
                                        setPositiveButton(android.R.string.yes) { }
                                    }.show()


                                    dialog.setCancelable(false)



                                } else {
                                    localPwdSwitch?.isChecked=false
                                    e = buildDeviceTokensShort(this@uiPengaturan).split("~")

                                    val dialog = this@uiPengaturan.alert(
                                        "Password " + newPasswordField?.text.toString() + " : " + e[1] + " Telah di Matikan. \n Aplikasi akan di Restart"
                                    ) {
                                        setTitle("Sukses")
                                        setPositiveButton(android.R.string.yes) {
                                            // Same write as the enable path but with the flag "0";
                                            // success likewise closes the screen with RESULT_OK.
                                            if (settings.updatePwd(
                                                    newPasswordField?.text.toString(),
                                                    e[1],
                                                    "0"
                                                ) == -1
                                            ) {
                                                val toast = Toast.makeText(
                                                    this@uiPengaturan,
                                                    "gagal Set Password",
                                                    Toast.LENGTH_SHORT
                                                )
                                                toast.show()
                                            } else {
                                                val ret1 = Intent()
                                                ret1.putExtra("finish1", 1)
                                                setResult(AppCompatActivity.RESULT_OK, ret1)
                                                finish()
                                            }
                                        }
                                    }.show()


                                    dialog.setCancelable(false)
                                }
                            }
                        })
                        .onNegative(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // Cancelling keeps the password on, so the switch is checked
                                // again.
                                localPwdSwitch?.isChecked = true
                            }
                        })
                        .build()

                    dialogBuilder.show()
                    newPasswordField = dialogBuilder.customView?.findViewById<TextInputEditText>(R.id.edtTiPwd)
                }
            }
        }
        // The change button is enabled only here, from the switch state read at creation. Toggling
        // the switch later does not change the button.
        if (localPwdSwitch?.isChecked == true) {
            btnPKchange.setEnabled(true)

        }
    }

    /**
     * Sends the new password to the server, then offers to store it locally. The payload is the
     * endpoint prefix, the device tokens, the Jakarta date-time, "~" and the password, encrypted
     * as one string. A null field is sent as "null" through toString().
     */
    fun savePassword(ctx: Context, MyWdd: String) {
        val e =
            encrypt(ApiEndpoints.setPasswordPath + buildDeviceTokens(ctx) + getJakartaDateTime() + "~" + MyWdd)
        val call = RetrofitProvider().getApiService().getPing(e)

        // The callback only decides the outcome. Any reply with a success status counts as success
        // and the response itself is not read.
        call.enqueue(object : ApiCallback<Any> {
            override fun onResponse(
                call: ApiCall<Any>,
                response: ApiResponse<Any>
            ) {
                // A non-success status is routed into onFailure with a Throwable naming the HTTP
                // code, so both kinds of failure share one message and one switch reset.
                if (!response.isSuccessful) return onFailure(call, Throwable("HTTP ${response.code()}"))
                val e = buildDeviceTokensShort(this@uiPengaturan).split("~")
                // The switch is checked, and "Online" is shown, as soon as the server accepts.
                // This happens before the local write, which runs only if the user confirms the
                // alert.
                localPwdSwitch?.isChecked = true
                    val dialog = this@uiPengaturan.alert(
                        "Password " + newPasswordField?.text.toString() + " : " + e[1] + " Telah di setting. \n Silahkan Masukan pasword ketika aplikasi mulai ulang"
                    ) {
                        setTitle("Sukses")
                        setPositiveButton(android.R.string.yes) {
                            // Flag "1" stores the password as enabled, with index 1 of the short
                            // device tokens as the second argument.
                            if (settings.updatePwd(newPasswordField?.text.toString(), e[1], "1") == -1) {
                                val toast = Toast.makeText(
                                    this@uiPengaturan,
                                    "gagal Set Password",
                                    Toast.LENGTH_SHORT
                                )
                                toast.show()
                            } else {
                                val ret1 = Intent()
                                ret1.putExtra("finish1", 1)
                                setResult(AppCompatActivity.RESULT_OK, ret1)
                                finish()
                            }
                        }
                    }.show()


                    dialog.setCancelable(false)
                val toast = Toast.makeText(this@uiPengaturan, "Online", Toast.LENGTH_SHORT)

                toast.show()
            }

            override fun onFailure(
                call: ApiCall<Any>,
                e: Throwable
            ) {
                // The message starts with the Throwable's string form. For a rejected reply that
                // is, for example, "java.lang.Throwable: HTTP 500".
                val dialog = this@uiPengaturan.alert(
                    "$e Pasword Gagal di Terapkan, karena koneksi kurang baik, \n silahkan mengulang kembali"
                ) {
                    setTitle("Gagal")
                    setPositiveButton(android.R.string.yes) { }
                }.show()


                dialog.setCancelable(false)
                // On failure nothing is stored and the switch shows the stored state again.
                localPwdSwitch?.isChecked = buildConfigTokens(this@uiPengaturan).split("~")[4] != "0"
                val toast = Toast.makeText(this@uiPengaturan, "Offline", Toast.LENGTH_SHORT)
                toast.show()

            }

        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both the platform home id and the app's own R.id.home close the screen; this path
            // sets no result itself.
            android.R.id.home, R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
