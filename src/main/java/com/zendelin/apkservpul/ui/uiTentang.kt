/*
 * About screen that sets the action bar title and subtitle, turns on the up arrow and passes the
 * imgLogo view to setLogoImage. Choosing android.R.id.home or the app's R.id.home finishes the
 * activity. Any other item goes to the default handling.
 */
package com.zendelin.apkservpul.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids
import unnamed.setLogoImage

class uiTentang : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_tentang)

        val ss=arrayOf(getString(R.string.override_name),"Tentang Aplikasi")
        supportActionBar!!.title=ss[0]
        supportActionBar!!.subtitle=ss[1]
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setLogoImage(findViewById(Ids.imgLogo))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home,R.id.home->{
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
