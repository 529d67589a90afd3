/*
 * Shows a pull-to-refresh list of registered phone numbers fetched from the server. onCreate finds
 * the RecyclerView and SwipeRefreshLayout, then posts a first load; that load and every later
 * swipe call reloadInfo, which passes the stored list view to fetchInfo. fetchInfo builds a fresh
 * encrypted token and enqueues getPhoneList. Either callback turns the spinner off and replaces
 * the adapter with the fetched rows or a single placeholder row. Both view fields must be assigned
 * in onCreate before any reload, since every later use force-unwraps them.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import com.zendelin.uctronik2.R
import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.LatestInfo
import unnamed.PhoneListResponse
import unnamed.RegisteredItemAdapter
import unnamed.RetrofitProvider
import unnamed.SpaceItemDecoration
import com.zendelin.uctronik2.R.id as ViewIds
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getJakartaDateTime

class uiNoTerdaftar : AppCompatActivity()
{
    /**
     * Set once in onCreate; reloadInfo and both request callbacks read it with !!, so they would
     * throw if it were still null.
     */
    private var recyclerView: RecyclerView? = null
    private var swipeLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_no_terdaftar)

        // === ActionBar setup ===
        supportActionBar!!.apply {
            title = getString(R.string.override_name)
            subtitle = "Nomor Terdaftar"
            setDisplayHomeAsUpEnabled(true)
        }

        // === RecyclerView setup ===
        recyclerView = findViewById(ViewIds.rvInfoTerkini)
        recyclerView!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView!!.addItemDecoration(SpaceItemDecoration(5))
        recyclerView!!.setHasFixedSize(true)

        // === Swipe refresh ===
        swipeLayout = findViewById(ViewIds.srTiket)
        swipeLayout!!.setOnRefreshListener { reloadInfo() }

        // Tampilkan loading immediate
        swipeLayout!!.post {
            // Runs inside post, so the spinner is switched on and the first request starts only
            // after the view is attached, not during onCreate itself.
            swipeLayout!!.isRefreshing = true
            reloadInfo()
        }
    }

    private fun reloadInfo()
    {
        // The activity itself is the Context handed on to buildDeviceTokens.
        fetchInfo(this, recyclerView!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home, R.id.home -> {
            finish()
            true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fetch info terkini
     */
    fun fetchInfo(ctx: Context, rcView: RecyclerView)
    {
        val deviceTokens = buildDeviceTokens(ctx)
        // The token mixes the request path, the device tokens and the current Jakarta time, so it is
        // rebuilt for every request.
        val tokenEnc = encrypt(ApiEndpoints.unregisteredPath + deviceTokens + getJakartaDateTime())
        val api = RetrofitProvider().getApiService()


        // The call is enqueued, so fetchInfo returns before any result arrives; the spinner stays
        // on until onResponse or onFailure clears it.
        api.getPhoneList(tokenEnc).enqueue(object : ApiCallback<PhoneListResponse> {
            override fun onResponse(
                call: ApiCall<PhoneListResponse>?,
                response: ApiResponse<PhoneListResponse>?
            ) {
                swipeLayout!!.isRefreshing = false
                // A null response, null body or null items list all fall into the placeholder
                // branch, while a non-null empty list yields an adapter with no rows and no
                // placeholder.
                val latest = response?.body()?.items

                val latestInfo = mutableListOf<LatestInfo>()
                if (latest != null) {
                    for (item in latest) {
                        // Each server item becomes one LatestInfo of id text and phone text, in
                        // the order the server sent them.
                        val nomor = item.id.toString()
                        val telepon = item.phone.toString()
                        val info = LatestInfo(nomor, telepon)
                        latestInfo.add(info)
                    }
                }else{
                    // The placeholder's second field holds the current Jakarta time in place of a
                    // phone number.
                    latestInfo.add(LatestInfo("Tidak ada Info", getJakartaDateTime()))
                }

                // A new adapter is built on every response and replaces the previous list
                // wholesale; the click callback does nothing with the tapped item.
                rcView.adapter = RegisteredItemAdapter(latestInfo) { tahap ->
                    // Optional: bisa tambahkan log atau aksi khusus di sini
                }
            }

            // Every failure, whatever Throwable is passed, shows the same single
            // connection-message row stamped with the current time.
            override fun onFailure(call: ApiCall<PhoneListResponse>?, e: Throwable?) {
                swipeLayout!!.isRefreshing = false
                val latestInfo = mutableListOf<LatestInfo>()
                latestInfo.add(LatestInfo("Tidak dapat menampilkan Info, karena internet tidak terhubung", getJakartaDateTime()))
                rcView.adapter = RegisteredItemAdapter(latestInfo) { tahap ->
                    // Optional: bisa tambahkan log atau aksi khusus di sini
                }
            }
        })
    }
}
