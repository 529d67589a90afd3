/*
 * Shows a price list of products for one mobile operator, picked from operators stored in the
 * local database. Every load path goes through fetchProducts. When getCode15 returns 0, it reads
 * the products cached in the local database. Otherwise it sends an encrypted request. A reply
 * replaces that operator's cached products and fills the shared items list that the adapter
 * displays. A pull to refresh, the refresh posted at startup and each pick in the operator dialog
 * all restart that path. Only the newest request's reply is applied.
 */
package com.zendelin.apkservpul.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.uctronik2.R

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.DialogBuilder
import unnamed.DialogHelper
import unnamed.HistoryListAdapter
import unnamed.ItemListener
import unnamed.PriceListItem
import unnamed.PriceListResponse
import unnamed.RetrofitProvider
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getCode15
import unnamed.getJakartaDateTime

class uiHargaProduk : AppCompatActivity(), ItemListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HistoryListAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var operatorButton: Button

    /**
     * Starts as TELKOMSEL but is overwritten by loadOperators with the first stored operator if
     * the button has no text; every request and cache lookup is keyed by it.
     */
    private var selectedOperator: String = "TELKOMSEL"
    // The newest price request. A reply to an earlier one (another operator, or before a refresh)
    // arrives late and is dropped.
    private var priceCall: ApiCall<PriceListResponse>? = null
    private var refreshState = 0
    /**
     * Holds the rows shown by the adapter; it is cleared and refilled in place, so the adapter
     * must be told of each change.
     */
    private val items = arrayListOf<Any>()
    /**
     * Filled by loadOperators before the operator dialog is built with it.
     */
    private val operators = arrayListOf<String>()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var operatorDialog: unnamed.OperatorDialog
    private var selectedIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_harga_produk)

        supportActionBar!!.apply {
            title = getString(R.string.override_name)
            subtitle = "Harga Produk"
            setDisplayHomeAsUpEnabled(true)
        }
        recyclerView = findViewById<RecyclerView>(R.id.rvView).apply {
            adapter = HistoryListAdapter("Harga", items, this@uiHargaProduk, this@uiHargaProduk)
                .also { this@uiHargaProduk.adapter = it }
            layoutManager = LinearLayoutManager(this@uiHargaProduk).also { this@uiHargaProduk.layoutManager = it }
        }

        operatorButton = findViewById(R.id.btnSpiner)
        progressBar = findViewById(R.id.lo_progress)
        emptyLayout = findViewById(R.id.lyKosong)
        errorText = findViewById(R.id.tvError)

        swipeRefresh = findViewById(R.id.swRefrash)

        with (swipeRefresh) {
            setOnRefreshListener({
                refreshState = 1
                fetchProducts(this@uiHargaProduk)
            })
            // The posted runnable runs after onCreate returns, so loadOperators has already chosen
            // the initial operator before this first fetch.
            post({
                isRefreshing = true
                fetchProducts(this@uiHargaProduk)
            })
        }

        loadOperators(this)
        operatorDialog = unnamed.OperatorDialog(
            this,
            operators,
            "Pilih Operator",
            R.style.DialogAnimations_SmileWindow,
            "Tutup"
        )

        operatorDialog.setOnOperatorSelectedListener(object : unnamed.OnOperatorSelectedListener {
            // The refresh spinner is turned on here because fetchProducts only turns it off.
            override fun onSelected(item: String, position: Int) {
                selectedOperator = item
                selectedIndex = position

                operatorButton.text = selectedOperator
                swipeRefresh.isRefreshing = true
                fetchProducts(this@uiHargaProduk)
            }
        })

        operatorButton.setOnClickListener { operatorDialog.show() }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both the platform and app home ids close the screen instead of navigating up.
            android.R.id.home, R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Tapping a price row shows a toast with that item's Denom.
     */
    override fun onPriceSelected(item: PriceListItem) {
        showToast(this, item.Denom)
    }


    /**
     * Configures the failure alert; its positive button ends the whole process with status 1
     * rather than just closing the dialog.
     */
    object FailureDialog {
        fun buildDialog(builder: DialogBuilder<DialogInterface>) {
            with(builder) {
                setTitle("Gagal")
                setPositiveButton(android.R.string.yes) { System.exit(1) }
            }
        }
    }

    /**
     * Rebuilds the operator list from the database. Each entry with an empty operator name shows
     * its own failure alert and is not added, so several empty rows open several alerts.
     */
    fun loadOperators(context: Context) {
        operators.clear()
        val data = ArsSatuDbHelper(context).getOperators()
        for (op in data) {
            if (op.operator == "") DialogHelper.alert(
                this,
                "Gagal menghubungi Server mohon masuk kembali beberapa saat",
                function = FailureDialog::buildDialog
            ).show() else {
                // The first operator becomes the initial selection
                if (operatorButton.text == "") operatorButton.text = op.operator.toString()
                    .also { selectedOperator = op.operator.toString() }
                operators.add(op.operator.toString())
            }
        }
    }

    /**
     * Shows the cached products for selectedOperator. The empty layout is hidden only once a row
     * is added, so with no usable rows it keeps its previous visibility. The spinners are stopped
     * either way.
     */
    fun loadLocal(context: Context) {
        clearItems()
        val data = ArsSatuDbHelper(context).getProdukByOperator(selectedOperator)
        for (dt in data) {
            // A cached row with an empty denomination is not displayed.
            if (dt.denomination == "") {
                continue
            } else {
                items += PriceListItem(dt.denomination.toString(), dt.note.toString(), dt.price.toString(), dt.operator.toString(), dt.status.toString())
                adapter.notifyDataSetChanged()
                showEmptyState(false, "zz", 1)
            }
        }
        showToast(context, "Local ")
        progressBar.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }

    fun fetchProducts(c: Context) {
        // The list is emptied at once, so the old operator's rows vanish while the new ones load.
        clearItems()
        val dbHelper = ArsSatuDbHelper(c)
        val tokens = buildDeviceTokens(c)
        if (getCode15(c) == 0) {
            loadLocal(c)
        } else {

            // Request token: secret, device tokens and current time, followed by the operator
            val selData = encrypt(
                ApiEndpoints.productPricePath + tokens + getJakartaDateTime() + "~" + selectedOperator
            )
            val call = RetrofitProvider().getApiService().getPriceList(selData)
            priceCall = call
            call.enqueue(object : ApiCallback<PriceListResponse> {
                override fun onFailure(
                    call: ApiCall<PriceListResponse>,
                    error: Throwable
                ) {
                    // onFailure hides the progress bar, and showEmptyState(true, ...) stops the
                    // refresh spinner, showing the no-connection animation.
                    if (call !== priceCall) return
                    showEmptyState(true, "Gagal menghubungi Server", 1)
                    progressBar.visibility = View.GONE
                }

                override fun onResponse(
                    call: ApiCall<PriceListResponse>,
                    response: ApiResponse<PriceListResponse>?
                ) {
                    // A stale reply is discarded before it can touch the spinner, the cache or the
                    // list.
                    if (call !== priceCall) return
                    swipeRefresh.isRefreshing = false
                    // A missing body or missing item list takes the branch after the elvis
                    // operator. That branch shows the empty animation (type 0) with its message
                    // and leaves the cache untouched.
                    response?.body()?.items?.let { item ->
                        dbHelper.deleteProdukByOperator(selectedOperator)
                        for (i in item) {
                            // Only products that carry a status are cached locally
                            if (i.status.toString() != "null") {
                                dbHelper.saveProduk(
                                    i.id!!.toInt(),
                                    i.code.toString(),
                                    i.name.toString(),
                                    i.price!!.toInt(),
                                    i.operator.toString(),
                                    i.status!!.toInt(),
                                    i.type.toString(),
                                    i.note.toString()
                                )
                            }
                            // Every returned item is displayed, whether or not it was cached. The
                            // first two fields come from code and name here, but from denomination
                            // and note in loadLocal.
                            items += PriceListItem(
                                i.code.toString(),
                                i.name.toString(),
                                i.price.toString(),
                                i.operator.toString(),
                                i.status.toString()
                            )
                        }
                        // Hiding the layout still sets the error text to this message, but it is
                        // not visible.
                        showEmptyState(false, "Gagal menghubungi Server", 1)
                    } ?: showEmptyState(true, "Data Kosong Bos", 0)
                    adapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    showToast(c, "Online")
                }
            })

        }
    }

    /**
     * Type 0 picks the empty animation and 1 the no-connection one. Any other value keeps the
     * current animation, which is still played and looped. Hiding the layout stops nothing, so
     * callers stop the refresh spinner themselves.
     */
    fun showEmptyState(show: Boolean, message: String, type: Int) {
        try {
            if (show) {
                emptyLayout.visibility = View.VISIBLE
                swipeRefresh.isRefreshing = false
            } else {
                emptyLayout.visibility = View.GONE
            }
            val lottieView = findViewById<LottieAnimationView>(R.id.LottieAnim)
            when (type) {
                0 -> lottieView.setAnimation("empty.json")
                1 -> lottieView.setAnimation("no_internet_connection.json")
            }
            lottieView.playAnimation()
            lottieView.loop(true)

            errorText.text = message
        } catch (e: Exception) {
        }
    }

    /**
     * Notifies the adapter right after clearing so it never binds a position that no longer
     * exists.
     */
    fun clearItems() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Uses the long duration for every message, including the Local and Online source notices.
     */
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
