/*
 * Lists notifications kept in a local database helper and lets the user delete them by status, one
 * by one, or all at once. onCreate sets up the list, loads it once, and wires three delete
 * buttons; each asks for confirmation, deletes by status "1", "0" or both, then reloads the same
 * list. loadNotifications rebuilds the adapter from the store on every call, and tapping a row
 * marks it read and, if that returns anything but -1, offers to delete that one entry. Both the Up
 * arrow and the back key restart the main menu activity with clear-top flags and finish this one.
 */
package com.zendelin.apkservpul.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.zendelin.apkservpul.ui.fUtama.uiMenuUtama
import com.zendelin.uctronik2.R
import unnamed.ArsSatuDbHelper
import unnamed.DialogHelper
import unnamed.Notification
import unnamed.NotifikasiAdapter
import unnamed.SpaceItemDecoration
import com.zendelin.uctronik2.R.id as ViewIds
import unnamed.getJakartaDateTime

class uiNotifikasiTampil : AppCompatActivity()
{
    /**
     * A single helper instance serves every load, delete and mark-read call in this activity.
     */
    private val notifStore = ArsSatuDbHelper(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ui_notifikasi_tampil)

        supportActionBar!!.apply {
            title = getString(R.string.override_name)
            subtitle = "Notifikasi"
            setDisplayHomeAsUpEnabled(true)
        }

        val recyclerView: RecyclerView = findViewById(ViewIds.rvNotifikasi)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(SpaceItemDecoration(8))


        // The buttons below reload this same RecyclerView after deleting, so the list always
        // mirrors the store.
        loadNotifications(recyclerView)
        val tHapusBaca: Button = findViewById(ViewIds.btnNotifBaca)
        val tHapusAll: Button = findViewById(ViewIds.btnNotifSemua)
        val tHapusBelum: Button = findViewById(ViewIds.btnNotifBelum)
        tHapusBaca.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                // Only the positive button deletes; the negative button's empty body simply closes
                // the dialog.
                var alDialog = DialogHelper.alert(this@uiNotifikasiTampil, "Yakin ingin menghapus semua pesan yang sudah di baca ?"){
                    setTitle("Hapus Sudah dibaca")
                    setPositiveButton(android.R.string.yes){
                        // Status "1" is the value this "already read" button removes; reloading
                        // afterwards drops the deleted rows from view.
                        notifStore.deleteNotifikasiByStatus("1")
                        loadNotifications(recyclerView)
                    }
                    setNegativeButton(android.R.string.no){

                    }
                }.show()
                // Called on the dialog returned by show(), so the dialog is already visible when
                // it is made non-cancelable and can then be closed only through its buttons.
                alDialog.setCancelable(false)

            }
        })
        tHapusAll.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                var alDialog = DialogHelper.alert(this@uiNotifikasiTampil, "Yakin ingin menghapus semua ?"){
                    setTitle("Hapus Semua Pesan")
                    setPositiveButton(android.R.string.yes){
                        // Deletes status "1" then status "0"; rows holding any other status value
                        // stay in the store.
                        notifStore.deleteNotifikasiByStatus("1")
                        notifStore.deleteNotifikasiByStatus("0")
                        loadNotifications(recyclerView)
                    }
                    setNegativeButton(android.R.string.no){

                    }
                }.show()
                alDialog.setCancelable(false)
            }
        })
        tHapusBelum.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                var alDialog = DialogHelper.alert(this@uiNotifikasiTampil, "Yakin ingin menghapus semua pesan yang belum di baca ?"){
                    setTitle("Hapus Belum dibaca")
                    setPositiveButton(android.R.string.yes){
                        notifStore.deleteNotifikasiByStatus("0")
                        loadNotifications(recyclerView)
                    }
                    setNegativeButton(android.R.string.no){

                    }
                }.show()
                alDialog.setCancelable(false)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId) {
            android.R.id.home, R.id.home -> {
                // Kembali ke activity utama
                val intent = Intent(this, uiMenuUtama::class.java)
                // CLEAR_TOP brings an existing main menu instance forward and removes activities
                // above it, and NO_HISTORY keeps the main menu out of the back stack once the user
                // leaves it.
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                startActivity(intent)
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Overrides the default pop so that back behaves exactly like the Up arrow.
     */
    override fun onBackPressed() {
        // Panggil ulang yang sama seperti saat klik panah kiri
        val intent = Intent(this, uiMenuUtama::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
        finish()
    }

    fun loadNotifications(rcView: RecyclerView) {
        val lstNotif = notifStore.getNotifikasi()
        val latestNotif = arrayListOf<Notification>()

        // Each stored row with an empty message becomes a "no notifications" placeholder with
        // empty id, current time and type 0. An empty store gives an empty list with no
        // placeholder at all.
        for (notif in lstNotif) {
            if(notif.pesan.toString()==""){
                var tgl = getJakartaDateTime()
                val info = Notification(
                    "",
                    "Tak ada Notifikasi",
                    tgl,
                    "",
                    0
                )
                latestNotif.add(info)
            }else {
                // Every field except typenya is converted to text before building the display
                // item.
                val info = Notification(
                    notif.id.toString(),
                    notif.pesan.toString(),
                    notif.tanggal.toString(),
                    notif.status.toString(),
                    notif.typenya
                )
                latestNotif.add(info)
            }
        }

        // The click handler captures rcView, so a delete from the dialog reloads the same list
        // that was tapped.
        rcView.adapter = NotifikasiAdapter(latestNotif) { notification ->
            val perbarui = notifStore.markNotifikasiRead(notification.id)
            // A mark-read result of -1 skips the dialog entirely; the list itself is not reloaded
            // after marking, only after a delete.
            if (perbarui != -1) {
                val id = notification.id
                // The dialog shows the message with its date as title; "Hapus ?" deletes by the id
                // captured above and reloads, while "Jangan !" just closes.
                DialogHelper.alert(this@uiNotifikasiTampil, "${notification.message}"){
                    setTitle("${notification.date}")
                    setPositiveButton("Hapus ? "){
                        notifStore.deleteNotifikasiById(id)
                        loadNotifications(rcView)
                    }
                    setNeutralButton("Jangan !"){

                    }
                }.show()
            }

        }
    }

}
