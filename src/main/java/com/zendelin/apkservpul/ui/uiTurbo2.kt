/*
 * Shows the price list for one operator, checks the destination number the user types, and passes
 * a chosen price to a confirmation screen. onCreate reads the product extras, wires the views and
 * calls fetchPrices. fetchPrices either loads the local cache directly or fetches the remote list,
 * replaces the cached rows for the operator and rebuilds from the cache through loadLocalPrices.
 * The shared items list backs the adapter, and each rebuild clears it first. onActivityResult
 * fills the number from a picked contact and closes this screen when the confirmation screen asks
 * it to.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as Ids

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiEndpoints
import unnamed.ApiResponse
import unnamed.ArsSatuDbHelper
import unnamed.DepositListItem
import unnamed.DownlineTransactionHistory
import unnamed.HistoryListAdapter
import unnamed.ItemListener
import unnamed.MenuItem2
import unnamed.PriceListItem
import unnamed.PriceListResponse
import unnamed.ResellerDownloadList
import unnamed.Section
import unnamed.SectionCallback
import unnamed.RetrofitProvider
import unnamed.TransactionHistory
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getCode15
import unnamed.getJakartaDateTime

/**
 * Of the listener callbacks, only onPriceSelected does any work here; the others either defer to
 * the interface defaults or do nothing.
 */
class uiTurbo2 : AppCompatActivity(), ItemListener, SectionCallback {

    private lateinit var adapter: HistoryListAdapter
    private lateinit var mRvView: RecyclerView
    private lateinit var mRecycleView: RecyclerView
    private lateinit var mLyKosong: LinearLayout
    private lateinit var mTvError: TextView

    private lateinit var linearLayoutManager: LinearLayoutManager

    private var filter = ""

    /**
     * The adapter holds this same list instance, so adding or clearing rows followed by
     * notifyDataSetChanged updates the screen.
     */
    private var items: ArrayList<Any> = ArrayList()
    /**
     * Set to 1 the first time loadLocalPrices finds a cached row with an empty denomination and
     * triggers fetchPrices, so that fallback runs only once. onFailure also reads it: when it is
     * 1, a failed request shows the error panel instead of loading the cache again.
     */
    private var offlineFetched = 0
    /**
     * Replaced in onCreate by opr.toString(), which gives the text "null" when the extras carry no
     * "opr" string; both the request and the cache query use this value.
     */
    private var operator = "REGULER"
    private lateinit var mEdtNomor: EditText
    private lateinit var mEdtNomor2: EditText
    private lateinit var mTvHapus: TextView
    private lateinit var mTvKontak: TextView
    private lateinit var mTvKarakter: TextView
    /**
     * This and the fields below are copied from the launching Intent's extras; getInt falls back
     * to 0, so productId and type stay non-null for the force-unwraps in openConfirmation.
     */
    private var productId: Int? = 0
    private var productName: String? = ""
    private var status: Int? = 0
    private var type: Int? = 0
    private var kodeCek: String? = ""
    private var kodeBayar: String? = ""
    private var icon: String? = ""
    private var url: String? = ""
    private var urut: Int? = 0
    private var opr: String? = ""
    private var oprs: String? = ""
    private var idKelompok: Int? = 0
    private var nmKelompok: String? = ""
    private var statusKelompok: Int? = 0
    private var urutKelompok: Int? = 0
    private lateinit var mLyNoPelanggan: LinearLayout

    override fun onDepositSelected(item: DepositListItem) {
        super.onDepositSelected(item)
    }

    override fun onProductSelected(item: TransactionHistory) {
        super.onProductSelected(item)
    }

    override fun onPaymentSelected(item: DownlineTransactionHistory) {
        super.onPaymentSelected(item)
    }

    override fun onHistorySelected(item: ResellerDownloadList) {
        super.onHistorySelected(item)
    }

    /**
     * Checks run in order: the number must not be empty and must have at least 9 characters, so
     * "08123" (5 characters) gets "Nomor Kurang Tepat". The customer-number field goes through the
     * same two checks only while its panel is visible.
     */
    override fun onPriceSelected(item: PriceListItem) {
        if(mEdtNomor.text.toString()==""){
            val toast: Toast = Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT)
            toast.show()
        }else{
            if(mEdtNomor.text.length<9){
                val toast: Toast = Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT)
                toast.show()
            }else{
                if(mLyNoPelanggan.visibility==View.VISIBLE){
                    if(mEdtNomor2.text.toString()==""){
                        val toast: Toast = Toast.makeText(this, "No Pelanggan belum diisi", Toast.LENGTH_SHORT)
                        toast.show()
                    }else{
                        if(mEdtNomor2.text.length<9){
                            val toast: Toast = Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT)
                            toast.show()
                        }else{
                            openConfirmation(item.Operator.toString(), item.Ket.toString(), item.Denom, item.Harga)
                        }
                    }
                }else{
                    openConfirmation(item.Operator.toString(), item.Ket.toString(), item.Denom, item.Harga)
                }
            }
        }
    }

    /**
     * Opens uiKonfirmasi with request code 102, which onActivityResult checks. type is stored
     * under both "format_type" and "type", "nominal" is always "-", and nopelanggan is sent even
     * when its panel is hidden, in which case it may be empty.
     */
    private fun openConfirmation(operator:String, keterangan:String, denom:String, harga:String) {
        val intent = Intent(this, uiKonfirmasi::class.java)
        val bundle = Bundle()
        bundle.putString("Operator", operator)
        bundle.putString("Ket", keterangan)
        bundle.putString("Denom", denom)
        bundle.putString("Harga", harga)
        bundle.putString("Nomor", mEdtNomor.text.toString())
        bundle.putString("format_cek", kodeCek)
        bundle.putString("format_bayar", kodeBayar)
        bundle.putInt("format_type", type!!)
        bundle.putInt("idnya", productId!!)
        bundle.putInt("type", type!!)
        bundle.putString("nopelanggan", mEdtNomor2.text.toString())
        bundle.putString("nominal", "-")
        bundle.putString("url", url)
        bundle.putString("icon", icon)
        intent.putExtras(bundle)
        startActivityForResult(intent, 102)
    }


    /**
     * The order matters here: the extras must be read before kodeCek and opr are used, and the
     * adapter must exist before fetchPrices runs, because clearItems notifies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_turbo2)
        val actionBar = supportActionBar
        val intent: Intent = intent
        val b = intent.extras
        if (b != null) {
            productId = b.getInt("id")
            productName = b.getString("nama")
            status = b.getInt("status")
            type = b.getInt("type")
            kodeCek = b.getString("kode_cek")
            kodeBayar = b.getString("kode_bayar")
            icon = b.getString("icon")
            url = b.getString("url")

            urut = b.getInt("urut")
            opr = b.getString("opr")
            oprs = b.getString("oprs")
            idKelompok = b.getInt("id_kelompok")
            nmKelompok = b.getString("nm_kelompok")
            statusKelompok = b.getInt("status_kelompok")
            urutKelompok = b.getInt("urut_kelompok")

        }

        mRvView = findViewById(Ids.rvView2)
        mRecycleView = findViewById(Ids.rvView)
        mLyKosong = findViewById(Ids.lyKosong)
        mTvError = findViewById(Ids.tvError)
        mTvHapus = findViewById(Ids.tvHapus)
        mTvKontak = findViewById(Ids.tvKontak)
        mTvKarakter = findViewById(Ids.tvKarakter)
        mEdtNomor = findViewById(Ids.edtNomor)
        mEdtNomor2 = findViewById(Ids.edtNomor2)
        mLyNoPelanggan = findViewById(Ids.lyNoPelanggan)

        // Keeps the character counter current and shows the clear control only while the field has
        // text.
        mEdtNomor.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

                mTvKarakter.text = p0.length.toString()+" Karakter"
                if(p0.toString()==""){
                    mTvHapus.visibility = View.GONE
                }else{
                    mTvHapus.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(p0: Editable) {

            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

            }
        })

        // Requires the extras to carry "kode_cek"; the customer-number panel appears only when
        // that format contains the "[nopelanggan]" placeholder.
        if(kodeCek!!.contains("[nopelanggan]")){
            mLyNoPelanggan.visibility = View.VISIBLE
        }

        // The "Harga" mode string is passed together with this activity as both listeners, so taps
        // reach onPriceSelected.
        adapter = HistoryListAdapter("Harga", items, this, this)
        mRecycleView.adapter = adapter
        linearLayoutManager = LinearLayoutManager(this)
        mRecycleView.layoutManager = linearLayoutManager

        mTvHapus.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                mEdtNomor.setText("")
                mTvHapus.visibility = View.GONE
            }
        })
        mTvKontak.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Opens the phone-number picker; the chosen row's Uri comes back in
                // onActivityResult.
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                startActivityForResult(intent, 10)
            }
        })

        // Set before fetchPrices because the request string and the cache query both use operator.
        operator = opr.toString()
        fetchPrices(this)
        // The force-unwrap requires a theme that provides an action bar.
        actionBar!!.title = getString(R.string.override_name)
        actionBar.subtitle = operator
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Both the framework's home id and the app's own R.id.home close the screen.
            android.R.id.home,
            R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * The contact branch runs for any result whose Intent carries a data Uri, not only the
     * picker's request 10.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if(data!=null){
            var contactData: Uri? = data.data
            if (contactData != null) {
                var id: String? = contactData.lastPathSegment
                // Uses the Uri's last path segment as the Phone._ID to read that single row's
                // number.
                val c =  contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone._ID + "=?", arrayOf(id), null)
                var phoneIdx = c!!.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                var columnIndexName = c!!.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                if(c.moveToFirst()) {
                    var mobileNo = c.getString(phoneIdx)
                    // Strips spaces and dashes, then rewrites the country prefix. For example,
                    // "+62 812-3456-789" becomes "+628123456789" and then "08123456789". Both
                    // prefixes are taken before any rewrite, so only one replacement applies.
                    val removedSpace = mobileNo.replace(" ", "")
                    mobileNo = removedSpace.replace("-", "")
                    val inputan = mobileNo.take(3)
                    val inputan2 = mobileNo.take(2)
                    val potong = mobileNo.length
                    // Replace the country code prefix with a leading 0
                    if(inputan=="+62"){
                        mobileNo = "0"+mobileNo.substring(3, potong)
                    }
                    if(inputan2=="62"){
                        mobileNo = "0"+mobileNo.substring(2, potong)
                    }
                    mEdtNomor.setText(mobileNo)
                    mEdtNomor.setSelection(mobileNo.length)
                    // Rebuilds the price list after filling in the number.
                    fetchPrices(this)

                }
                c.close();

            }

        }

        // When the confirmation screen returns RESULT_OK with finish1 equal to 1, this screen
        // closes too; this branch needs a non-null data Intent.
        if(reqCode==102 && resultCode== Activity.RESULT_OK){

            val finish = data!!.getIntExtra("finish1", 0)
            if(finish == 1){
                finish()
            }
        }

    }

    /**
     * Adds one PriceListItem for each cached row of the operator, in the order the store returns
     * them, and hides the status panel after each row. If the cache has no rows, the status panel
     * is left as it was.
     */
    fun loadLocalPrices(ctx: Context) {
        clearItems()
        val store = ArsSatuDbHelper(ctx)
        for (product in store.getProdukByOperator(operator)) {
            // The first row with an empty denomination triggers a single fetchPrices and returns;
            // rows added so far are dropped, because fetchPrices clears the list. Once
            // offlineFetched is 1, such rows are simply skipped.
            if(product.denomination==""){
                if (offlineFetched == 0) {
                    offlineFetched = 1
                    fetchPrices(ctx)
                    // fetchPrices builds the list again (from this cache when prices are local only)
                    return
                }
            }else{
                items.add(PriceListItem(product.denomination.toString(), product.note.toString(), product.price.toString(), product.operator.toString(), product.status.toString()))
                adapter.notifyDataSetChanged()
                showStatus(false, "zz", 1)
            }
        }
    }


    /**
     * When getCode15 returns 0, prices come only from the cache. Otherwise the loading panel is
     * shown and an encrypted request (path, device tokens, Jakarta time, "~", operator) is sent.
     */
    fun fetchPrices(ctx: Context) {
        clearItems()

        mRvView.visibility = View.GONE
        mRecycleView.visibility = View.VISIBLE
        val store = ArsSatuDbHelper(ctx)
        val tokens = buildDeviceTokens(ctx)
        if (getCode15(ctx)==0) {
            loadLocalPrices(ctx)
        } else {
            showStatus(true, "", 2)
            val request = ApiEndpoints.productPricePath+tokens+getJakartaDateTime()+"~"+operator
            val encrypted = encrypt(request)

            val service = RetrofitProvider().getApiService()
            val call: ApiCall<PriceListResponse> = service.getPriceList(encrypted)
            call.enqueue(object : ApiCallback<PriceListResponse> {
                // offlineFetched is not set here, so the cache load below can still trigger its
                // own single fetch.
                override fun onFailure(call: ApiCall<PriceListResponse>, t: Throwable) {
                    val alreadyFetched: Boolean
                    alreadyFetched = if (offlineFetched == 1) {
                        true
                    } else {
                        false
                    }
                    if (alreadyFetched) {
                        showStatus(true, "Gagal menghubungi Server", 1)
                    } else {
                        showStatus(false, "Gagal menghubungi Server", 1)
                        loadLocalPrices(ctx)
                        val toast: Toast = Toast.makeText(this@uiTurbo2, "Harga Offline", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                override fun onResponse(
                    call: ApiCall<PriceListResponse>,
                    response: ApiResponse<PriceListResponse>?
                ) {
                    // A non-null list replaces every cached row for the operator. Rows whose
                    // status is null are skipped, and saved rows need a non-null id and price. The
                    // list is then rebuilt from the cache, so the screen always shows the stored
                    // copy.
                    val priceList = response?.body()?.items
                    if (priceList != null) {
                        store.deleteProdukByOperator(operator)
                        for (item in priceList) {
                            if(item.status.toString()!="null"){
                                store.saveProduk(item.id!!.toInt(), item.code.toString(), item.name.toString(), item.price!!.toInt(), item.operator.toString(), item.status!!.toInt(), item.type.toString(), item.note.toString())
                            }
                        }
                        loadLocalPrices(ctx)
                        // Hides the panel; its message text changes but stays hidden.
                        showStatus(false, "Gagal menghubungi Server", 1)
                    }else{
                        // A missing body shows the empty panel (type 0).
                        showStatus(true, "Data Kosong Bos", 0)
                    }

                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    override fun onSectionChanged(section: Section) {
    }

    override fun onRowChanged(item: MenuItem2) {
    }

    /**
     * visible toggles the empty/error panel. type selects the animation: 0 is empty, 1 is no connection, 2
     * is loading, and any other value keeps the current animation. Any exception here is
     * swallowed, so a status update never stops the caller.
     */
    fun showStatus(visible: Boolean, Pesan: String, type: Int) {
        try {
            if (visible) {
                mLyKosong.visibility = View.VISIBLE
            } else {
                mLyKosong.visibility = View.GONE
            }
            // The animation view is looked up again on every call rather than kept in a field.
            val animationView: LottieAnimationView = findViewById(Ids.LottieAnim)
            when (type) {
                0 -> animationView.setAnimation("empty.json")
                1 -> animationView.setAnimation("no_internet_connection.json")
                2 -> animationView.setAnimation("loader.json")
                else -> {
                }
            }
            animationView.playAnimation()
            animationView.loop(true)

            // The message is written even when the panel is hidden, so it shows the next time the
            // panel is made visible.
            mTvError.text = Pesan
        } catch (ignored: Exception) {
        }
    }

    /**
     * Called at the start of each rebuild so rows from earlier loads never pile up in the shared
     * list.
     */
    fun clearItems() {
        items.clear()
        adapter.notifyDataSetChanged()

    }
}
