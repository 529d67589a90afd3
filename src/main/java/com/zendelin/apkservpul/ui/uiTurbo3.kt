/*
 * Shows the price list for one product and lets the user enter a destination number, plus a
 * customer number when the check format asks for one, before opening a confirmation screen.
 * onCreate reads the product fields from the launching intent's extras and wires the inputs, the
 * contact picker and the operator dialog, then calls fetchPrices. fetchPrices either asks the
 * server for prices and stores them in the local database under the current serviceType, or skips
 * the network when getCode15 returns 0. In both cases loadPriceList rebuilds the shared items list
 * from the database. showStatus switches the empty/loading/error panel, and onPriceSelected checks
 * the inputs before openConfirmation passes the chosen price on under request code 102.
 */
package com.zendelin.apkservpul.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zendelin.uctronik2.R

import unnamed.ApiCall
import unnamed.ApiCallback
import unnamed.ApiResponse
import unnamed.ApiEndpoints
import unnamed.ArsSatuDbHelper
import unnamed.HistoryListAdapter
import unnamed.ItemListener
import unnamed.MenuItem2
import unnamed.OnOperatorSelectedListener
import unnamed.OperatorDialog
import unnamed.PriceListItem
import unnamed.PriceListResponse
import unnamed.RetrofitProvider
import unnamed.Section
import unnamed.SectionCallback
import com.zendelin.uctronik2.R.id as Ids
import unnamed.buildDeviceTokens
import unnamed.encrypt
import unnamed.getCode15
import unnamed.getJakartaDateTime

/**
 * Acts as the adapter's item listener through onPriceSelected; both SectionCallback methods are
 * left empty.
 */
class uiTurbo3 : AppCompatActivity(), ItemListener, SectionCallback {

    private lateinit var rvSecondary: RecyclerView
    private lateinit var recycleView: RecyclerView

    private lateinit var phoneInput: EditText
    private lateinit var customerInput: EditText
    private lateinit var customerLayout: LinearLayout
    private lateinit var clearButton: TextView
    private lateinit var contactButton: TextView
    private lateinit var charCounter: TextView

    private lateinit var priceAdapter: HistoryListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var emptyLayout: LinearLayout
    private lateinit var errorText: TextView

    /**
     * Holds PriceListItem entries and is passed to the adapter by reference, so each change shows
     * after notifyDataSetChanged; both loaders empty it through clearItems before refilling it.
     */
    private val items = ArrayList<Any>()

    /**
     * Starts at 0 and becomes 1 the first time loadPriceList finds a blank-denomination row and
     * asks the server once. Nothing resets it, so later blank rows are skipped and later fetch
     * failures show the error panel instead of falling back to the cache.
     */
    private var priceLoadedFlag = 0
    private var priceTag = ""
    /**
     * Operator key used both in the server request and in the database lookup; starts as "REGULER"
     * and is replaced by the operator dialog's selection.
     */
    private var serviceType = "REGULER"

    private var productId = 0
    private var productName: String? = ""
    private var productStatus = 0
    private var productType = 0
    /**
     * When this contains "[nopelanggan]", onCreate shows the customer number field, and
     * onPriceSelected then requires that number too.
     */
    private var kodeCek: String? = ""
    private var kodeBayar: String? = ""
    private var iconUrl: String? = ""
    private var url: String? = ""
    private var urut = 0
    private var opr: String? = ""
    private var oprs: String? = ""
    private var kelompokId = 0
    private var kelompokName: String? = ""
    private var kelompokStatus = 0
    private var kelompokUrut = 0

    private lateinit var operatorButton: Button
    /**
     * Filled in onCreate from oprs split on ";" and handed to OperatorDialog; for example "A;B"
     * gives two entries.
     */
    private val operatorNames: ArrayList<String> = ArrayList()
    private lateinit var operatorPicker: OperatorDialog

    /**
     * Checks run in order: an empty destination, a destination shorter than 9 characters, then the
     * customer number only while its layout is visible. For example, "0812345" has 7 characters,
     * so a "Nomor Kurang Tepat" toast appears and no confirmation opens.
     */
    override fun onPriceSelected(item: PriceListItem) {
        if (phoneInput.text.toString() == "") {
            Toast.makeText(this, "Tujuan belum diisi", Toast.LENGTH_SHORT).show()
        } else if (phoneInput.text.length < 9) {
            Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT).show()
        } else if (customerLayout.visibility == View.VISIBLE) {
            if (customerInput.text.toString() == "") {
                Toast.makeText(this, "No Pelanggan belum diisi", Toast.LENGTH_SHORT).show()
            } else if (customerInput.text.length < 9) {
                Toast.makeText(this, "Nomor Kurang Tepat", Toast.LENGTH_SHORT).show()
            } else {
                openConfirmation(item.Operator.toString(), item.Ket.toString(), item.Denom, item.Harga)
            }
        } else {
            openConfirmation(item.Operator.toString(), item.Ket.toString(), item.Denom, item.Harga)
        }
    }

    /**
     * Bundles the chosen price with this product's fields for uiKonfirmasi. productType goes under
     * both "format_type" and "type", and "nominal" is always "-". Request code 102 is what
     * onActivityResult checks to decide whether to close this screen as well.
     */
    private fun openConfirmation(txt1: String, txt2: String, txt3: String, txt4: String) {
        val intent = Intent(this, uiKonfirmasi::class.java)
        val bun = Bundle() //- menampung data yang akan di kirim

        bun.putString("Operator", txt1)
        bun.putString("Ket", txt2)
        bun.putString("Denom", txt3)
        bun.putString("Harga", txt4)
        bun.putString("Nomor", phoneInput.text.toString())
        bun.putString("format_cek", kodeCek)
        bun.putString("format_bayar", kodeBayar)
        bun.putInt("format_type", productType)
        bun.putInt("idnya", productId)
        bun.putInt("type", productType)
        bun.putString("nopelanggan", customerInput.text.toString())
        bun.putString("nominal", "-")
        bun.putString("url", url)
        bun.putString("icon", iconUrl)

        intent.putExtras(bun) //- passing data
        startActivityForResult(intent, 102)
    }

    override fun onSectionChanged(section: Section) {
        // Not used
    }

    override fun onRowChanged(item: MenuItem2) {
        // Not used
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_turbo3)

        val actionBar = supportActionBar

        val intent = intent
        // With no extras, every product field keeps its default: 0 or an empty string.
        val bnd = intent.extras
        if (bnd != null) {
            productId = bnd.getInt("id")
            productName = bnd.getString("nama")
            productStatus = bnd.getInt("status")
            productType = bnd.getInt("type")
            kodeCek = bnd.getString("kode_cek")
            kodeBayar = bnd.getString("kode_bayar")
            iconUrl = bnd.getString("icon")
            url = bnd.getString("url")
            urut = bnd.getInt("urut")
            opr = bnd.getString("opr")
            oprs = bnd.getString("oprs")
            kelompokId = bnd.getInt("id_kelompok")
            kelompokName = bnd.getString("nm_kelompok")
            kelompokStatus = bnd.getInt("status_kelompok")
            kelompokUrut = bnd.getInt("urut_kelompok")
        }

        rvSecondary = findViewById(Ids.rvView2)
        recycleView = findViewById(Ids.rvView)
        emptyLayout = findViewById(Ids.lyKosong)
        errorText = findViewById(Ids.tvError)

        clearButton = findViewById(Ids.tvHapus)
        contactButton = findViewById(Ids.tvKontak)
        charCounter = findViewById(Ids.tvKarakter)
        phoneInput = findViewById(Ids.edtNomor)
        customerInput = findViewById(Ids.edtNomor2)
        customerLayout = findViewById(Ids.lyNoPelanggan)
        operatorButton = findViewById(Ids.btnOpr)
        // parsing data
        val oprx = oprs!!.split(";")
        val sizeop = oprx.size

        val tmpcsv = oprs!!.split(";")
        operatorNames.clear()
        // Copies each piece in order. An empty oprs still yields one empty name, because splitting
        // an empty string returns a single empty element.
        for (x in 0 until sizeop) {
            operatorNames.add(tmpcsv[x])
        }

        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Runs on every edit: the counter shows the current length, and the clear button is
            // shown only while the field is non-empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                charCounter.text = "${s.length} Karakter"

                if (s.toString() == "") {
                    clearButton.visibility = View.GONE
                } else {
                    clearButton.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The same non-null requirement holds for kodeCek as for oprs.
        if (kodeCek!!.contains("[nopelanggan]")) {
            customerLayout.visibility = View.VISIBLE
        }

        // The adapter reports taps back through onPriceSelected, because this activity is passed
        // as its listener.
        priceAdapter = HistoryListAdapter("Harga", items, this, this)
        recycleView.adapter = priceAdapter

        layoutManager = LinearLayoutManager(this)
        recycleView.layoutManager = layoutManager

        clearButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Setting empty text also fires the text watcher, which hides the button and
                    // resets the counter to 0.
                    phoneInput.setText("")
                    clearButton.visibility = View.GONE
                }
            }

        )

        contactButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    )
                    // Request code 10 opens the phone contact picker; onActivityResult looks up
                    // the returned row by the last path segment of its data URI.
                    startActivityForResult(intent, 10)
                }
            }
        )


        // Runs before the action bar and operator dialog are set up, so the first load uses the
        // default "REGULER" serviceType.
        fetchPrices(this)
        val strings = arrayOf(
            resources.getString(R.string.override_name),
            productName
        )

        // The title comes from a string resource and the subtitle is the product name from the
        // extras.
        actionBar!!.let {
            it.title = strings[0]
            it.subtitle = strings[1]
            it.setDisplayHomeAsUpEnabled(true)
        }


        operatorPicker = OperatorDialog(
            this, operatorNames, "Pilih Operator",
            R.style.DialogAnimations_SmileWindow, "Tutup"
        )
        operatorPicker.setOnOperatorSelectedListener(object : OnOperatorSelectedListener {
            // Stores the choice, shows it on the button and reloads; fetchPrices clears the
            // current list first, so rows from the old operator never mix with the new ones.
            override fun onSelected(selected: String, position: Int) {
                serviceType = selected
                operatorButton.text = serviceType
                fetchPrices(this@uiTurbo3)
            }
        })
        operatorButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                operatorPicker.show()
            }
        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Either the platform's home id or the app's own home id closes the screen.
        if (id == android.R.id.home || id == R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Has two independent parts: a contact lookup whenever the result carries a data URI, then
     * closing on a confirmed result from request 102.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (data != null) {
            val contactData = data.data
            if (contactData != null) {
                // The picked row's _ID is taken from the URI's last path segment and used as the
                // query argument.
                val id = contactData.lastPathSegment
                val c = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone._ID + "=?", arrayOf(id), null
                )
                val phoneIdx =
                    c!!.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val name =
                    c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                if (c.moveToFirst()) {
                    val rawNumber = c.getString(phoneIdx)
                    // Strips spaces and dashes, then turns an international prefix into a leading
                    // 0. For example, "+62 812-3456" becomes "+628123456" and then "08123456", and
                    // "628123456" becomes "08123456". A number that already starts with 0 is kept.
                    // The two prefix checks never both match, because "+62" begins with "+".
                    val number: String = rawNumber.replace(" ", "").replace("-", "")
                    val prefix3: String = number.take(3)
                    val prefix2: String = number.take(2)
                    val numberLength = number.length
                    var localNumber: String
                    localNumber = if (prefix3 == "+62") {
                        "0" + number.substring(3, numberLength)
                    } else {
                        number
                    }
                    if (prefix2 == "62") {
                        localNumber = "0" + number.substring(2, numberLength)
                    }
                    phoneInput.setText(localNumber)
                    // Puts the cursor after the inserted number.
                    phoneInput.setSelection(localNumber.length)

                    // Reloads the prices for the current serviceType after the number is filled
                    // in.
                    fetchPrices(this)
                }
                // The cursor is closed only in this branch, after it has been read.
                c.close()
            }
        }

        if (reqCode == 102 && resultCode == Activity.RESULT_OK) {
            // The confirmation screen returns "finish1" = 1 to close this screen too; any other
            // value, or a missing one, keeps it open.
            val ky = data!!.getIntExtra("finish1", 0)
            if (ky == 1) {
                finish()
            }
        }

    }

    /**
     * Rebuilds items from the database rows for serviceType, converting each field with a string
     * template, so a null becomes "null". A blank-denomination row, while the flag is 0, starts
     * one server fetch and returns at once. Rows added so far are dropped, because fetchPrices
     * clears the list. An empty result leaves the list empty and does not touch the status panel.
     */
    fun loadPriceList(ctx: Context) {
        clearItems()
        val databaseHelper = ArsSatuDbHelper(ctx)
        val data = databaseHelper.getProdukByOperator(serviceType)
        for (dataitem in data) {
            if (dataitem.denomination == "")  // empty entry: fetch from the server once
            {
                if (priceLoadedFlag == 0) {
                    priceLoadedFlag = 1
                    fetchPrices(ctx)
                    // fetchPrices builds the list again (from this cache when prices are local only)
                    return
                }
            } else {
                items.add(PriceListItem("${dataitem.denomination}", "${dataitem.note}", "${dataitem.price}", "${dataitem.operator}", "${dataitem.status}"))
                // The adapter is notified and the panel hidden once per added row, not once at the
                // end.
                priceAdapter.notifyDataSetChanged()
                showStatus(false, "zz", 1)
            }
        }
    }

    /**
     * Shows the main list and hides the secondary one. When getCode15 returns 0, prices come only
     * from the database; otherwise the loader panel shows while an asynchronous request runs.
     */
    fun fetchPrices(ctx: Context) {
        clearItems()
        rvSecondary.visibility = View.GONE
        recycleView.visibility = View.VISIBLE
        val db = ArsSatuDbHelper(ctx)
        val token = buildDeviceTokens(ctx)
        val ikt = getCode15(ctx)
        if (ikt == 0) {
            loadPriceList(ctx)
        } else {
            showStatus(true, "", 2)  // Show loading

            // The device tokens, the Jakarta date-time, "~" and serviceType form one string. It is
            // prefixed with the price endpoint path and passed through encrypt as the single
            // request payload.
            val request = token + getJakartaDateTime() + "~" + serviceType
            val payload = encrypt(ApiEndpoints.productPricePath + request)
            val call: ApiCall<PriceListResponse> = RetrofitProvider().getApiService().getPriceList(payload)

            // The callbacks run after fetchPrices has returned; they use the db helper and
            // serviceType as they stand at that moment.
            call.enqueue(object : ApiCallback<PriceListResponse> {
                override fun onFailure(
                    call: ApiCall<PriceListResponse>?,
                    throwable: Throwable?,
                ) {
                    // Once a server fetch has already been forced, a failure shows the
                    // no-connection panel. Before that, the cached prices are shown with an
                    // "offline" toast.
                    if (priceLoadedFlag == 1) {
                        showStatus(true, "Gagal menghubungi Server", 1)
                    } else {

                        showStatus(false, "Gagal menghubungi Server", 1)
                        loadPriceList(ctx)

                        Toast.makeText(
                            this@uiTurbo3, "Harga Offline", Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onResponse(
                    call: ApiCall<PriceListResponse>?,
                    response: ApiResponse<PriceListResponse>?,
                ) {
                    // A missing response, body or item list leads to the empty panel and leaves
                    // the cache unchanged.
                    val body = response?.body()
                    val list: List<PriceListResponse.Item>? = body?.items
                    if (list != null) {
                        // Replaces every stored row for this operator. Items whose status is null
                        // are skipped, because the template turns null into the text "null".
                        db.deleteProdukByOperator(serviceType)
                        for (product in list) {
                            if ("${product.status}" != "null") {
                                db.saveProduk(
                                    product.id!!.toInt(),
                                    "${product.code}",
                                    "${product.name}",
                                    product.price!!.toInt(),
                                    "${product.operator}",
                                    product.status!!.toInt(),
                                    "${product.type}",
                                    "${product.note}"
                                )
                            }
                        }
                        // The list is rebuilt from the freshly saved rows. An empty item list from
                        // the server therefore clears the cache and leaves the screen empty with
                        // the panel hidden.
                        loadPriceList(ctx)
                        showStatus(false, "Data Kosong Bos", 0)
                    } else {
                        showStatus(true, "Data Kosong Bos", 0)
                    }
                    priceAdapter.notifyDataSetChanged()
                }

            })
        }

    }

    /**
     * visible toggles the panel. type picks the animation: 0 empty, 1 no connection, 2 loader; any
     * other value keeps the current one. Exceptions are caught here, so a missing view never stops
     * the caller.
     */
    fun showStatus(visible: Boolean, pesan: String, type: Int) {
        try {
            if (visible) {
                emptyLayout.visibility = View.VISIBLE
            } else {
                emptyLayout.visibility = View.GONE
            }
            val animationView = findViewById<LottieAnimationView>(Ids.LottieAnim)
            when (type) {
                0 -> {
                    animationView.setAnimation("empty.json")
                }
                1 -> {
                    animationView.setAnimation("no_internet_connection.json")
                }
                2 -> {
                    animationView.setAnimation("loader.json")
                }
            }
            animationView.playAnimation()
            animationView.loop(true)
            errorText.text = pesan
        } catch (_: Exception) {

        }
    }

    /**
     * Both loaders call this first, so the adapter never shows rows left over from an earlier
     * load.
     */
    fun clearItems() {
        items.clear()
        priceAdapter.notifyDataSetChanged()
    }

}
