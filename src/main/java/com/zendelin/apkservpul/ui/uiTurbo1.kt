/*
 * Lets the user buy phone credit for a number that is typed in or picked from contacts, browsing
 * products by category and passing the chosen one to a confirmation screen. onCreate reads the
 * launch extras, caches the views and loads the category named by opr. The bottom tabs, the number
 * field's watcher and the contact picker then change kategori or operatorName and reload. Products
 * come either from a fixed denomination grid or from fetchPrices, which rewrites the local product
 * table from the price service and rebuilds pulsaList from it. A validated tap goes to
 * openKonfirmasi, and a confirmed result (request 102) can close this screen.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.airbnb.lottie.LottieAnimationView
import com.zendelin.uctronik2.R


import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.HistoryListAdapter
import unnamed.ItemListener
import unnamed.SectionedMenu
import unnamed.MenuItem2
import unnamed.PriceListItem
import unnamed.PriceListResponse
import unnamed.RetrofitProvider
import unnamed.Section
import unnamed.SectionCallback
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getCode15
import unnamed.getCodeForId
import unnamed.getJakartaDateTime

/**
 * The list adapter and the denomination grid are both given this activity as their listener, so
 * selections reach onPriceSelected and onRowChanged here.
 */
class uiTurbo1 : AppCompatActivity(), ItemListener, SectionCallback {
    /**
     * Each getter calls findViewById again on every access and only works after setContentView.
     * onCreate copies the views it needs into the m-prefixed fields once.
     */
    private val bottomBarPulsa get() = findViewById<BottomNavigationView>(R.id.bottomBarPulsa)
    private val rvView2 get() = findViewById<RecyclerView>(R.id.rvView2)
    private val rvView get() = findViewById<RecyclerView>(R.id.rvView)
    private val lyKosong get() = findViewById<LinearLayout>(R.id.lyKosong)
    private val tvError get() = findViewById<TextView>(R.id.tvError)
    private val tvHapus get() = findViewById<TextView>(R.id.tvHapus)
    private val tvKontak get() = findViewById<TextView>(R.id.tvKontak)
    private val tvKarakter get() = findViewById<TextView>(R.id.tvKarakter)
    private val edtNomor get() = findViewById<EditText>(R.id.edtNomor)
    private val LottieAnim get() = findViewById<LottieAnimationView>(R.id.LottieAnim)

    /**
     * mRvView holds the denomination grid (rvView2) and mRecycleView holds the price list
     * (rvView). showDenominations shows the grid and hides the list, and fetchPrices does the
     * reverse, so normally only one of them is visible.
     */
    private lateinit var mRvView: RecyclerView
    private lateinit var mRecycleView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var mTvHapus: TextView
    private lateinit var mTvKontak: TextView
    private lateinit var mTvKarakter: TextView
    private lateinit var mEdtNomor: EditText

    /**
     * Set from the first four digits of the number. It is empty until a lookup succeeds. It
     * filters the cached products, is appended to the request token and chooses which cached rows
     * a response replaces.
     */
    private var operatorName = ""
    /**
     * The backing list handed to the adapter. clearItems and loadLocalItems change it in place and
     * then notify the adapter.
     */
    private val pulsaList = ArrayList<Any>()
    private lateinit var adapter: HistoryListAdapter

    private lateinit var mLyKosong: LinearLayout


    /**
     * The current product category. onCreate replaces it with opr, and the tabs set it. It filters
     * the cache and decides whether the REGULER grid rules apply.
     */
    private var kategori  = "REGULER"
    private lateinit var mTvError: TextView

    /**
     * Set to 1 by loadLocalItems, and nothing in this class sets it back to 0. After that, a
     * failed request shows the error panel instead of reading the cache.
     */
    private var offline = 0

    /**
     * Packs the chosen product, the raw number field and the launch fields into a Bundle. The
     * value of type is sent under both format_type and type. The !! checks do not fail in
     * practice, because type and id start at 0 and getInt returns 0 for a missing key. Request
     * code 102 is matched in onActivityResult.
     */
    private fun openKonfirmasi(operator: String, ket: String, denom: String, harga: String) {
        val intent = Intent(this@uiTurbo1,uiKonfirmasi::class.java)
        val b = Bundle()
        b.putString("Operator", operator)
        b.putString("Ket", ket)
        b.putString("Denom",denom)
        b.putString("Harga", harga)
        b.putString("Nomor", mEdtNomor.text.toString())
        b.putString("format_cek", this.format_cek)
        b.putString("format_bayar", this.format_bayar)
        b.putInt("format_type", this.type!!)
        b.putInt("idnya", this.id!!)
        b.putInt("type", this.type!!)
        b.putString("nopelanggan", "-")
        b.putString("nominal", "-")
        b.putString("url", this.url)
        b.putString("icon", this.icon)
        intent.putExtras(b)
        startActivityForResult(intent, 102)
    }
    /**
     * Copied from the launch extras in onCreate and otherwise kept at these defaults. Only id,
     * type, format_cek, format_bayar, icon, url and opr are read elsewhere in this class.
     */
    private var id: Int? = 0
    private var nama: String? = ""
    private var status: Int? = 0
    private var type: Int? = 0
    private var format_cek: String? = ""
    private var format_bayar: String? = ""
    private var icon: String? = ""
    private var url: String? = ""
    private var urut: Int? = 0
    private var opr: String? = ""
    private var oprs: String? = ""
    private var id_kelompok: Int? = 0
    private var nm_kelompok: String? = ""
    private var status_kelompok: Int? = 0
    private var urut_kelompok: Int? = 0




    /**
     * Runs when a grid tile is picked. An empty field and a number shorter than 9 characters are
     * both refused with a toast. That length check also guarantees that substring(0, 4) below
     * cannot go out of range. Tile 0 asks for a product code of 2 to 10 characters and confirms it
     * with price "0". The operator is looked up again from the field rather than taken from
     * operatorName.
     */
    override fun onRowChanged(item: MenuItem2) {
        if (mEdtNomor.text.toString() == "") {
            val toast = Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT)
            toast.show()
        }
        else {
            if (mEdtNomor.text.length < 9) {
                val toast = Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT)
                toast.show()

            }
            else {
                if (item.id == 0) {
                    MaterialDialog.Builder(this)
                        .title("Isi Kode Produk")
                        .content("Kode")
                        .inputType( 8289 )
                        .inputRange(2,10)
                        .positiveText("LANJUT")
                        .negativeText("BATAL")
                        .input("Kode" , "", false,
                            object: MaterialDialog.InputCallback {
                                override fun onInput(dialog: MaterialDialog, input: CharSequence) {
                                    val o = getOperatorName(this@uiTurbo1, mEdtNomor.text.toString().substring(0, 4))

                                    openKonfirmasi(o,"Kode Khusus",input.toString(),"0")
                                }
                            }
                        ).show().setCancelable(false)
                }
                else {

                    val o = getOperatorName(this@uiTurbo1, mEdtNomor.text.toString().substring(0, 4))
                    // item.id counts thousands. For number 10 the label is "PULSA NOMINAL
                    // 10.000", Denom is "10" and Harga is "10000".
                    openKonfirmasi(o,"PULSA NOMINAL " + item.id.toString() + ".000", item.id.toString(), item.id.toString() + "000")
                }
            }
        }
    }

    /**
     * Applies the same empty and length checks as onRowChanged and then forwards the row's fields
     * as strings. A null field becomes the text "null".
     */
    override fun onPriceSelected(item: PriceListItem) {

        if (mEdtNomor.text.toString() == "") {
            val toast = Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT)
            toast.show()
        }
        else {

            if (mEdtNomor.text.length < 9) {
                val toast = Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT)
                toast.show()

            }
            else {
                openKonfirmasi(item.Operator.toString(),item.Ket.toString(),item.Denom.toString(),item.Harga.toString())
            }
        }

    }

    /**
     * Does nothing; section changes in the grid have no effect on this screen.
     */
    override fun onSectionChanged(section: Section) {

    }
    /**
     * Each tab stores its category, updates the subtitle and reloads the products. REGULER shows
     * the fixed grid instead, with the status panel hidden, when getCodeForId("7", this) returns
     * 1. The last tab opens a popup, and only that popup's choice changes the category.
     */
    private val navListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val bar = supportActionBar
        when (item.itemId) {
            R.id.nav_reguler -> {
                kategori ="REGULER"
                bar!!.subtitle = "Pulsa - $kategori"
                if (getCodeForId("7", this) == 1) {
                    showDenominations(this,mRvView)
                    showStatus(false,"Data Kosong Bos",0)
                }
                else {
                    fetchPrices(this)
                }
                true
            }
            R.id.nav_data -> {
                kategori ="DATA"
                bar!!.subtitle = "Pulsa - $kategori"
                fetchPrices(this )
                true
            }
            R.id.nav_transfer -> {
                kategori ="TRANSFER"
                bar!!.subtitle = "Pulsa - $kategori"
                fetchPrices(this )

                true
            }
            R.id.nav_voucher -> {
                kategori ="VOUCHER"
                bar!!.subtitle = "Pulsa - $kategori"
                fetchPrices(this )
                true
            }
            R.id.nav_lainnya ->  {
                val popup = PopupMenu(this, bottomBarPulsa, Gravity.END)
                popup.menuInflater.inflate(R.menu.popup_menu, popup.menu)

                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
                        // The choice is made by comparing the title text. Any title other than
                        // "SMS" selects TELEPON.
                        if (item.title == "SMS") {
                            kategori ="SMS"
                            bar!!.subtitle = "Pulsa - $kategori"
                            fetchPrices(this@uiTurbo1 )
                        }
                        else {
                            kategori ="TELEPON"
                            bar!!.subtitle = "Pulsa - $kategori"
                            fetchPrices(this@uiTurbo1 )
                        }
                        return true
                    }
                })
                popup.show()
                // Returning true marks the last tab as selected as soon as the popup opens, before
                // the user has picked anything.
                true
            }
            else -> false
        }
    }





    /**
     * The order matters. Views are read only after setContentView, the extras are read before opr
     * is used, and the adapter is created before any call that reaches clearItems or fetchPrices,
     * since those notify it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_turbo1)
        val actionBar = supportActionBar
        val tt = getString(R.string.override_name)
        actionBar!!.setTitle(tt)
        actionBar.setDisplayHomeAsUpEnabled(true)


        val intent = intent
        val b = intent.extras
        if (b != null) {
            id = b.getInt("id")
            nama = b.getString("nama")
            status = b.getInt("status")
            type = b.getInt("type")
            format_cek = b.getString("kode_cek")
            format_bayar = b.getString("kode_bayar")
            icon = b.getString("icon")
            url = b.getString("url")
            urut = b.getInt("urut")
            opr = b.getString("opr")
            oprs = b.getString("oprs")
            id_kelompok = b.getInt("id_kelompok")
            nm_kelompok = b.getString("nm_kelompok")
            status_kelompok = b.getInt("status_kelompok")
            urut_kelompok = b.getInt("urut_kelompok")
        }

        // When the extras have no "opr", the subtitle reads "Pulsa - null".
        actionBar.subtitle = "Pulsa - $opr"

        val navView = bottomBarPulsa
        navView.setOnNavigationItemSelectedListener(navListener)
        mRvView = rvView2
        mRecycleView = rvView

        mLyKosong = lyKosong
        mTvError = tvError

        mTvHapus = tvHapus
        mTvKontak = tvKontak
        mTvKarakter = tvKarakter
        var context = this
        mEdtNomor = edtNomor

        // Shows the grid early in grid mode. The REGULER branch below calls it again with a fresh
        // adapter.
        var r = getCodeForId("7",context)
        if (r == 1) {
            showDenominations(context,mRvView)

        }
        // Must happen before the category switch at the end of this method, because fetchPrices
        // notifies this adapter.
        adapter = HistoryListAdapter("Harga",this.pulsaList, context, this);
        mRecycleView.adapter = adapter
        linearLayoutManager = LinearLayoutManager(context)
        mRecycleView.layoutManager = linearLayoutManager

        mTvHapus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mEdtNomor.setText("")
                mTvHapus.setVisibility(View.GONE)
            }
        })
        mTvKontak.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent2 = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                startActivityForResult(intent2, 10)
            }
        })
        // Keeps the character counter and the clear button in step with the field. Clearing the
        // field hides the price list but not the grid, and empties operatorName. Only at lengths
        // 4, 10, 11 and 12 is the operator looked up and the products reloaded. For example,
        // typing "0812" reloads at the fourth digit, digits five to nine cause no reload, and a
        // 10-digit number reloads once more.
        mEdtNomor.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                mTvKarakter.setText(s.length.toString() + " Karakter")
                if (s.toString() == "") {
                    mTvHapus.setVisibility(View.GONE)
                    mRecycleView.visibility = View.GONE
                    operatorName=""
                }
                else {
                    mTvHapus.setVisibility(View.VISIBLE)
                }

                if (s.length == 4 || s.length == 10 || s.length == 11 || s.length == 12) {
                    operatorName = getOperatorName(this@uiTurbo1,s.subSequence(0,4).toString())

                    if (kategori!="REGULER") {
                        fetchPrices(this@uiTurbo1 )
                    }
                    else {
                        if (getCodeForId("7",this@uiTurbo1) == 1) {
                            showDenominations(this@uiTurbo1,mRvView)
                        }
                        else {
                            fetchPrices(this@uiTurbo1)
                        }
                    }
                }

            }



            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        }
        )

        // The launch extra chooses the first category. A missing opr becomes "null", which matches
        // no branch below, so no tab is checked and nothing is loaded.
        kategori = opr.toString()

        when (kategori) {
            "REGULER" -> {
                navView.menu.findItem(R.id.nav_reguler).setChecked(true)
                if (getCodeForId("7",context) == 1) {
                    showDenominations(context,mRvView)
                    showStatus(false,"Data Kosong Bos",0)
                }
                else {
                    fetchPrices(context )
                }

            }
            "DATA" -> {
                navView.menu.findItem(R.id.nav_data).setChecked(true)
                fetchPrices(context )
            }
            "VOUCHER" -> {
                navView.menu.findItem(R.id.nav_voucher).setChecked(true)
                fetchPrices(context )
            }
            "TELEPON" -> {
                // TELEPON and SMS have no tab of their own, so both mark the last tab.
                navView.menu.findItem(R.id.nav_lainnya).setChecked(true)
                fetchPrices(context )
            }
            "TRANSFER" -> {
                navView.menu.findItem(R.id.nav_transfer).setChecked(true)
                fetchPrices(context )
            }
            "SMS" -> {
                navView.menu.findItem(R.id.nav_lainnya).setChecked(true)
                fetchPrices(context )
            }
            else -> {
            }
        }

    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Both the app's own home id and the platform's up-button id close this screen.
            R.id.home, android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }






    /**
     * Handles two results. The contact branch runs for any result whose Intent carries a data Uri,
     * not only for request 10. The closing branch runs only for request 102.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (data != null) {
            val contactUri = data.getData()
            if (contactUri != null) {
                // The picked Uri ends in the phone row's _ID, which is queried back to read the
                // number. The !! throws if the resolver returns no cursor.
                val ID = contactUri.lastPathSegment
                val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone._ID + "=?",
                    arrayOf(ID), null)!!
                val numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)
                val displayName = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                if (phones.moveToFirst()) {
                    var phoneNumber = phones.getString(numberIndex)
                    phoneNumber = phoneNumber.replace(" ", "")
                    phoneNumber = phoneNumber.replace("-", "")
                    // turn a +62 / 62 country prefix into a leading 0
                    val digit3 = phoneNumber.take(3)
                    val digit2 = phoneNumber.take(2)
                    val pLen = phoneNumber.length
                    // Example: "+62 812-3456-7890" loses its spaces and dashes to give
                    // "+6281234567890", then becomes "081234567890". digit2 was taken before this
                    // rewrite, so the "62" check does not fire a second time on the same number.
                    if (digit3 == "+62") {
                        phoneNumber = "0" + phoneNumber.substring(3, pLen)
                    }
                    if (digit2 == "62") {
                        phoneNumber = "0" + phoneNumber.substring(2, pLen)
                    }
                    // setText also fires the text watcher, which may already reload for lengths 10
                    // to 12. The lookup and load below run either way.
                    mEdtNomor.setText(phoneNumber)
                    mEdtNomor.setSelection(phoneNumber.length)
                    operatorName =
                        getOperatorName(this, phoneNumber.take(4))

                    var r = getCodeForId("7",this)
                    // In grid mode on REGULER, only the status panel is hidden. Every other case
                    // fetches prices for the new operator.
                    if (r == 1 && kategori == "REGULER") {
                        mLyKosong.visibility = View.GONE
                    }
                    else {
                        fetchPrices(this )
                    }

                }
                phones.close()
            }
        }
        // The confirmation screen signals with finish1 = 1 that this screen should close as well.
        if (reqCode == 102 && resultCode == Activity.RESULT_OK) {
            if (data!!.getIntExtra("finish1",0) == 1) {
                finish()
            }
        }
    }



    /**
     * Looks up the operator rows for a number prefix and returns the operator of the last row. It
     * returns "" when there are no rows or the last row's operator is empty. For example, rows "A"
     * then "" give "". A new database helper is created on each call.
     */
    fun getOperatorName(ctx: Context, Nomor: String): String {
        val mOperatorList = ArsSatuDbHelper(ctx).getOperatorByHlr(Nomor)
        var result = ""
        for (ms in mOperatorList) {
            if (ms.operator == "") {
                result = ""
            }
            else {
                result = ms.operator.toString()
            }
        }
        return result
    }

    /**
     * Reads cached products for the current kategori and operatorName. A cached row with an empty
     * denomination sets offline to 1 and triggers one fetch, which builds the list again, so
     * later empty rows do not fetch again. While offline is 1, a failed request shows the error
     * instead of falling back to this cache. Each good row is shown, which also hides the status
     * panel.
     */
    fun loadLocalItems(ctx: Context) {
        // Empties the list first so that each rebuild starts from nothing rather than adding to
        // old rows.
        clearItems()
        for (ms in ArsSatuDbHelper(ctx).getProdukByLike(kategori,operatorName)) {
            if (ms.denomination == "") {
                if (offline == 0) {
                    offline = 1
                    fetchPrices(ctx)
                    // fetchPrices builds the list again (from this cache when prices are local only)
                    return
                }
            }
            else {
                // The constructor receives denomination, note, price, operator and status, in that
                // order. The adapter is notified after every row.
                pulsaList.add(PriceListItem(ms.denomination.toString(),ms.note.toString(),ms.price.toString(),ms.operator.toString(),ms.status.toString()))
                adapter.notifyDataSetChanged()
                showStatus(false,"zz",1)
            }
        }


    }

    /**
     * Always switches to the price list and starts from an empty list. When getCode15 returns 0,
     * only the cache is read. Otherwise the loader is shown and the list is built when the
     * asynchronous request finishes.
     */
    fun fetchPrices(ctx: Context) {
        clearItems()
        mRvView.visibility = View.GONE
        mRecycleView.visibility = View.VISIBLE

        val dbH = ArsSatuDbHelper(ctx)
        val s = buildDeviceTokens(ctx )
        if (getCode15(ctx) == 0) {
            loadLocalItems(ctx )
        }
        else {
            showStatus(true,"",2)
            // The token is encrypted from the price path, the device tokens, the current Jakarta
            // time, "~" and operatorName.
            val token = encrypt(ApiEndpoints.productPricePath + s + getJakartaDateTime() + "~" + operatorName)

            val call = RetrofitProvider().getApiService().getPriceList(token)

            call.enqueue(object : ApiCallback<PriceListResponse> {


                // Example trace with offline at 0: the first failure reads the cache, and an
                // empty-denomination row there sets offline to 1 and starts a second request. If
                // that request also fails, this branch shows the error panel.
                override fun onFailure(call: ApiCall<PriceListResponse>?, t: Throwable?) {

                    if (offline == 1) {
                        showStatus(true,"Gagal menghubungi Server",1)
                    }
                    else {
                        showStatus(false,"Gagal menghubungi Server",1)
                        loadLocalItems(ctx )
                        val toast = Toast.makeText(this@uiTurbo1, "Harga Offline", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                // A null body or a null item list shows the empty panel. Otherwise the cached rows
                // for operatorName are deleted, replaced by the returned rows and read back
                // through loadLocalItems.
                override fun onResponse(call: ApiCall<PriceListResponse>?, response: ApiResponse<PriceListResponse>?) {
                    val pricesResponse = response?.body()
                    val data: List<PriceListResponse.Item>?
                    data = pricesResponse?.items
                    if (data != null) {
                        dbH.deleteProdukByOperator(operatorName)
                        for (a in data) {
                            // Items with a null status are not saved. On the saved items, the !!
                            // on id, price and status throws if any of them is null.
                            if (a.status.toString() == "null" ) {}
                            else {
                                dbH.saveProduk(a.id!!.toInt(), a.code.toString(), a.name.toString(), a.price!!.toInt(), a.operator.toString(), a.status!!.toInt(), a.type.toString(), a.note.toString())
                            }
                        }
                        loadLocalItems(ctx )
                        // Hides the panel. The message is set but not shown.
                        showStatus(false,"Gagal menghubungi Server",1)
                    }
                    else {
                        showStatus(true,"Data Kosong Bos",0)
                    }
                    adapter.notifyDataSetChanged()

                }
            })
        }
    }

    /**
     * Shows or hides the status panel, then picks the animation: 0 empty, 1 no connection, 2
     * loader, and any other value keeps the current one. The animation always loops. In grid mode
     * on REGULER the panel is hidden whatever visible says. Any exception is caught and ignored,
     * so callers never see a failure from here.
     */
    fun showStatus(visible: Boolean, Pesan: String,type:Int) {

        try {
            if (visible) {
                mLyKosong.visibility = View.VISIBLE
            } else {
                mLyKosong.visibility = View.GONE
            }

            val animationView: LottieAnimationView = LottieAnim

            when (type) {
                0 -> animationView.setAnimation("empty.json")
                1 -> animationView.setAnimation("no_internet_connection.json")
                2 -> animationView.setAnimation("loader.json")
                else -> {
                }
            }

            animationView.playAnimation()
            animationView.loop(true)
            mTvError.text = Pesan
            var r = getCodeForId("7",this)
            if (r == 1 && kategori == "REGULER") {
                mLyKosong.visibility = View.GONE
            }
        } catch (t: Exception) {

        }
    }

    /**
     * Needs the adapter that onCreate creates, because it notifies it.
     */
    fun clearItems() {
        pulsaList.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Makes the grid visible and hides the price list, then builds a new SectionedMenu on each
     * call. The grid holds 15 fixed tiles: 14 amounts and the manual-code tile.
     */
    fun showDenominations(ctx: Context,mRvMenu: RecyclerView) {

        mRvMenu.setVisibility(View.VISIBLE)
        mRecycleView.setVisibility(View.GONE)
        val mAdapter2 =
            SectionedMenu(ctx,mRvMenu, this, 5)

        val items = ArrayList<MenuItem2>()
        // The first argument is the amount in thousands, which onRowChanged reads as item.id.
        // The tile with 0 opens manual code entry.
        items.add(MenuItem2(1, "1.000", 1, 1, "", "", "icm_1", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(2, "2.000", 1, 1, "", "", "icm_2", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(3, "3.000", 1, 1, "", "", "icm_3", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(4, "4.000", 1, 1, "", "", "icm_4", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(5, "5.000", 1, 1, "", "", "icm_5", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(10, "10.000", 1, 1, "", "", "icm_10", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(15, "15.000", 1, 1, "", "", "icm_15", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(20, "20.000", 1, 1, "", "", "icm_20", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(25, "25.000", 1, 1, "", "", "icm_25", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(30, "30.000", 1, 1, "", "", "icm_30", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(50, "50.000", 1, 1, "", "", "icm_50", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(100, "100.000", 1, 1, "", "", "icm_100", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(150, "150.000", 1, 1, "", "", "icm_150", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(200, "200.000", 1, 1, "", "", "icm_200", "", 1, "","",1, "",1,1))
        items.add(MenuItem2(0, "kode Khusus", 1, 1, "", "", "icm_0", "", 1, "","",1, "",1,1))


        mAdapter2.addSection("Untuk Kode Khusus isi Kode manual", items)
        mAdapter2.refresh()
        mAdapter2.refresh()

    }
}
