/*
 * Drives the home screen: it inflates the layout, fills three balance labels, builds a sectioned
 * menu from stored groups and items, loads a banner slider, and restores whether the menu panel is
 * shown. Balances come from the local reseller table when there is no network. Otherwise they come
 * from a profile request, whose answer is both displayed and written back through updateReseller.
 * onCreateView must run first because it binds every lateinit view and viewContext, which
 * loadData, the listeners and onResume rely on. Tapping a menu row reaches onRowChanged, which
 * copies the row into a Bundle and opens one of five screens chosen by its type.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.zendelin.apkservpul.ui.uiTopup
import com.zendelin.apkservpul.ui.uiTransfer
import com.zendelin.apkservpul.ui.uiTurbo1
import com.zendelin.apkservpul.ui.uiTurbo2
import com.zendelin.apkservpul.ui.uiTurbo3
import com.zendelin.apkservpul.ui.uiTurbo4
import com.zendelin.apkservpul.ui.uiTurbo5
import com.zendelin.uctronik2.R
import com.daimajia.slider.library.SliderLayout
import com.daimajia.slider.library.Animations.DescriptionAnimation
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.TextSliderView
import com.daimajia.slider.library.Tricks.ViewPagerEx
import com.zendelin.uctronik2.R.id as Ids

/**
 * Serves as the section adapter's row callback and as the slider's click and page listener; the
 * three page callbacks at the end are empty.
 */
class HomeFragment : Fragment(), SectionCallback, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    private lateinit var sliderBanner: SliderLayout
    private lateinit var mLyMenu: RelativeLayout
    private lateinit var mTglBtnMenu: ToggleButton
    private lateinit var mTvLihatSemua: TextView
    /**
     * Nullable and handed to SectionedMenu as it stands in loadMenus.
     */
    private var menuRecycler: RecyclerView? = null
    private lateinit var mBtnTransferSaldo: Button
    private lateinit var mBtnIsiSaldo: Button
    private lateinit var mTvSaldo: TextView
    private lateinit var mTvPont: TextView
    private lateinit var mTvBonus: TextView
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Set in onCreateView and read with !! in loadData, so calling loadData before the view exists
     * throws.
     */
    private var viewContext: Context? = null
    /**
     * Its loadRange supplies both the menu groups and each group's items in loadMenus.
     */
    private val menuRepository = MessageBroadcaster()
    /**
     * These three start empty and are filled by loadLocalUser; they stay empty when the reseller
     * table has no rows.
     */
    private var accountCode: String = ""
    private var phoneNumber: String = ""
    private var pin: String = ""
    /**
     * appCode and appVersion are appended with "~" separators to the profile token in
     * loadOnlineData.
     */
    private var appCode: Int = 221
    private var appVersion: String = "3.0.1"

    override fun onSliderClick(slider: BaseSliderView?) {
        // The "extra" entry is the same key used as the slide caption in loadBanners, so the toast
        // repeats the tapped banner's title. A null slider throws here. Auto cycling is restarted
        // after the tap.
        Toast.makeText(activity, slider!!.bundle.get("extra").toString(), Toast.LENGTH_SHORT).show()
        sliderBanner.startAutoCycle()
    }

    /**
     * Copies every field of the row under fixed keys so the opened screen can read them from its
     * extras. The type picks the screen, and a type outside 1 to 5 opens nothing.
     */
    override fun onRowChanged(item: MenuItem2) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("nama", item.nama)
        bundle.putInt("status", item.status)
        bundle.putInt("type", item.type)
        bundle.putString("kode_cek", item.kodeCek)
        bundle.putString("kode_bayar", item.kodeBayar)
        bundle.putString("icon", item.icon)
        bundle.putString("url", item.url)
        bundle.putInt("urut", item.urut)
        bundle.putString("opr", item.operator)
        bundle.putString("oprs", item.operators)
        bundle.putInt("id_kelompok", item.kelompokId)
        bundle.putString("nm_kelompok", item.nmKelompok)
        bundle.putInt("status_kelompok", item.statusKelompok)
        bundle.putInt("urut_kelompok", item.urutKelompok)
        val type: Int = item.type
        // For example, a row with type 3 skips the first two branches and starts uiTurbo3 carrying
        // the bundle.
        if (type == 1) {
            val intent1 = Intent(getContext(), uiTurbo1::class.java)
            intent1.putExtras(bundle)
            startActivity(intent1)
        } else if (type == 2) {
            val intent2 = Intent(getContext(), uiTurbo2::class.java)
            intent2.putExtras(bundle)
            startActivity(intent2)
        } else if (type == 3) {
            val intent3 = Intent(getContext(), uiTurbo3::class.java)
            intent3.putExtras(bundle)
            startActivity(intent3)
        } else if (type == 4) {
            val intent4 = Intent(getContext(), uiTurbo4::class.java)
            intent4.putExtras(bundle)
            startActivity(intent4)
        } else if (type == 5) {
            val intent5 = Intent(getContext(), uiTurbo5::class.java)
            intent5.putExtras(bundle)
            startActivity(intent5)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view: View = inflater.inflate(R.layout.fragment_uif_home, container, false)
        sliderBanner = view.findViewById<SliderLayout>(Ids.slide_berita)
        mTvLihatSemua = view.findViewById<TextView>(Ids.tvLihatSemua)
        mTvSaldo = view.findViewById<TextView>(Ids.tvSaldo)
        mTvPont = view.findViewById<TextView>(Ids.tvPoint)
        mTvBonus = view.findViewById<TextView>(Ids.tvBonus)
        mBtnIsiSaldo = view.findViewById<Button>(Ids.btnIsiSaldo)
        mBtnTransferSaldo = view.findViewById<Button>(Ids.btnTransferSaldo)
        menuRecycler = view.findViewById<RecyclerView>(Ids.rvMenuUtama)
        // viewContext has to be assigned before loadLocalUser and the first loadData, which both
        // dereference it with !!.
        viewContext = view.getContext()
        loadLocalUser(viewContext!!)
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swRefrash)
        refreshLayout!!.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })
        // Posting defers the first load until the layout is attached, so the spinner is visibly
        // turned on before loadData runs; swipe refreshes call loadData without this step because
        // the layout shows its own spinner.
        refreshLayout!!.post(object: Runnable {
            override fun run() {
                refreshLayout!!.setRefreshing(true)
              loadData()
            }
        })
        mBtnIsiSaldo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(getActivity()!!, uiTopup::class.java))
            }
        })
        mBtnTransferSaldo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(getActivity()!!, uiTransfer::class.java))
            }
        })
        // loadMenus reads stored data at once, while loadBanners only enqueues a request, so the
        // slides arrive later.
        loadMenus()
        loadBanners(getActivity()!!)
        mTvLihatSemua.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The "see all" label only shows a fixed toast.
                Toast.makeText(getContext(), "This is Success Toast", Toast.LENGTH_SHORT).show()
            }
        })
        mTglBtnMenu = view.findViewById<ToggleButton>(Ids.tglbtnMenu)
        mLyMenu = view.findViewById<RelativeLayout>(Ids.rtlSlide)
        // Remember whether the menu panel is shown
        mTglBtnMenu.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The "slide" preference holds 1 when the panel is shown and 0 when hidden.
                val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                if (mTglBtnMenu.isChecked()) {
                    editor.putInt("slide", 1)
                    mLyMenu.setVisibility(View.VISIBLE)
                } else {
                    mLyMenu.setVisibility(View.GONE)
                    editor.putInt("slide", 0)
                }
                editor.apply()
            }
        })
        return view
    }

    private fun loadData() {
        // With no connection, labels are filled from the local table. With a connection the
        // profile request runs, and its handler stops the spinner itself.
        if(!isNetworkConnected(viewContext!!)) {
            loadLocalData(viewContext!!)
        }else{
            loadOnlineData(viewContext!!)
        }
    }

    /**
     * Uses LENGTH_LONG, unlike the slider and "see all" toasts.
     */
    fun showMessage(ctx: Context, Pesan: String) {
        Toast.makeText(ctx, Pesan, Toast.LENGTH_LONG).show()
    }

    fun loadLocalData(ctx: Context) {
        // Rows with an empty reseller code are skipped. When several rows match, the last one wins. With no
        // rows the labels stay unchanged, but the spinner still stops.
        for (reseller in ArsSatuDbHelper(ctx).getResellersFull()) {
            if (reseller.kodeReseller != "") {
                mTvSaldo.setText(formatRupiah(reseller.deposit.toString()))
                mTvPont.setText(formatRupiah(reseller.point.toString()))
                mTvBonus.setText(formatRupiah(reseller.rebat.toString()))
            }
        }
        // The spinner stops whether or not any row was found.
        refreshLayout!!.setRefreshing(false)
        showMessage(ctx, "Local Data")
    }

    fun loadOnlineData(ctx: Context) {
        // The token joins accountInfoPath, the device token and the Jakarta date-time, then "~" +
        // 221 + "~" + "3.0.1", giving a tail of "~221~3.0.1" with the default fields. The whole
        // string is passed through encrypt before it is sent.
        val db = ArsSatuDbHelper(ctx)
        val dtoken = buildDeviceTokens(ctx)
        val sendToken = encrypt(ApiEndpoints.accountInfoPath + dtoken + getJakartaDateTime() + "~" + appCode + "~" + appVersion)
        // The request runs asynchronously, and all label and database updates happen in the
        // callbacks below.
        RetrofitProvider().getApiService().getProfile(sendToken).enqueue(object: ApiCallback<BannerResponse> {
            override fun onResponse(call: ApiCall<BannerResponse>, response: ApiResponse<BannerResponse>?) {
                // Stopped before the body is examined, so the spinner stops even when the body is
                // missing.
                refreshLayout!!.setRefreshing(false)
                var holder: List<BannerResponse.UpdateModel>? = null
                // A null response or body leaves holder null. The labels then keep their values
                // and only the "Online Data" toast appears.
                response?.body()?.let {
                    holder = it.items
                }
                if (holder != null) {
                    // Each item overwrites the labels, so the last item's values remain on screen.
                    // Each item is also stored with its reseller code upper-cased.
                    for (reseller in holder!!) {
                        mTvSaldo.setText(formatRupiah(reseller.deposit.toString()))
                        mTvPont.setText(formatRupiah(reseller.point.toString()))
                        mTvBonus.setText(formatRupiah(reseller.rebat.toString()))
                       val update =  db.updateReseller(
                                reseller.kodeReseller.toString().uppercase(),
                                reseller.namaReseller.toString(),
                                reseller.alamat.toString(),
                                reseller.deposit.toString(),
                                reseller.rebat.toString(),
                                reseller.hutang.toString(),
                                reseller.point.toString(),
                                reseller.jmlDownline.toString(),
                                reseller.jmlTrxs.toString(),
                                reseller.jmlTrxt.toString(),
                                reseller.jmlTrxg.toString(),
                                reseller.upline.toString(),
                                reseller.alamats.toString(),
                                reseller.slogan.toString(),
                                reseller.namaServer.toString(),
                                reseller.jmlTrxsv.toString(),
                                reseller.jmlTrxtv.toString(),
                                reseller.jmlTrxgv.toString(),
                                reseller.reg.toString()
                        )
                       // When updateReseller returns -1, loadLocalData refills the labels from the
                       // stored table, replacing the values just set. It also stops the spinner
                       // again and shows its "Local Data" toast.
                       if(update==-1){
                           loadLocalData(ctx)
                       }

                    }
                }
                showMessage(ctx, "Online Data")
            }

            override fun onFailure(call: ApiCall<BannerResponse>, t: Throwable) {
                // A failed request only stops the spinner; the labels keep their previous values
                // and the local table is not read.
                refreshLayout!!.setRefreshing(false)
            }
        })
    }

    private fun loadLocalUser(context: Context) {
        // With several rows the last one's values are kept.
        for (user in ArsSatuDbHelper(context).getResellers()) {
            this.accountCode = user.accountCode.toString()
            this.phoneNumber = user.phoneNumber.toString()
            this.pin = user.pin.toString()
        }
    }

    fun loadBanners(ctx: Context) {
        try {
            // A HashMap, so slides are added in hash order rather than server order, and a
            // repeated key replaces the earlier entry.
            val banners: HashMap<String, String> = HashMap()
            val deviceToken = buildDeviceTokens(ctx)
            // Unlike the profile token, this one carries no app code or version.
            val ptoken = encrypt(ApiEndpoints.latestInfoPath + deviceToken + getJakartaDateTime())
            val req = RetrofitProvider().getApiService().getPaymentList(ptoken)
            Log.v("CEKTOKENSLIDE", ptoken)
            req.enqueue(object: ApiCallback<InfoListResponse> {
                override fun onResponse(call: ApiCall<InfoListResponse>, response: ApiResponse<InfoListResponse>?) {
                    var holder: List<InfoListResponse.InfoItem>? = null
                    // Counts items whose url is non-empty.
                    var good = 0
                    response?.body()?.let {
                        holder = it.items
                    }
                    if (holder != null) {
                        for (info in holder!!) {
                            if (info.url.toString() != "") {
                                // The key is the info text wrapped in double quotes, so an item
                                // with info Promo gets the key "Promo" including the quote marks.
                                // Two items with the same info keep only the later url.
                                banners.put("\"" + info.info + "\"", info.url.toString())
                                good+=1
                            }
                        }
                        Log.v("CEKISI", "ADA "+banners.size)
                    }else{
                        // A missing list or body falls back to three built-in slides.
                        banners.put("Iphone Null", "https://i.ibb.co/rmMKjxj/072372500-1530843994-iphones.jpg")
                        banners.put("Android", "https://i.ibb.co/PhwXrX2/089249100-1474976574-cover-aplikasi.jpg")
                        banners.put("Pengguna", "https://i.ibb.co/qpS3k0V/pegang.jpg")
                    }

                    // No usable banner from the server: show the built-in ones
                    if(good==0 && holder != null){
                        // Reached only when a list arrived but every url was empty, so banners is
                        // still empty at this point.
                        banners.put("Iphone Hit", "https://i.ibb.co/rmMKjxj/072372500-1530843994-iphones.jpg")
                        banners.put("Android", "https://i.ibb.co/PhwXrX2/089249100-1474976574-cover-aplikasi.jpg")
                        banners.put("Pengguna", "https://i.ibb.co/qpS3k0V/pegang.jpg")
                    }
                    for (entry in banners.entries) {
                        val key = entry.key
                        val value = entry.value
                        Log.v("CEKISI", "KEY "+key + " VALUE "+value)
                        // Each entry becomes one slide whose caption and "extra" value are both
                        // the key, and taps go to onSliderClick.
                        val slide = TextSliderView(getContext())
                        slide.image(value).description(key).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this@HomeFragment)
                        // The bundle must exist before putString, since onSliderClick reads
                        // "extra" back from it.
                        slide.bundle(Bundle())
                        slide.bundle.putString("extra", key)
                        sliderBanner.addSlider(slide)
                    }
                }

                override fun onFailure(call: ApiCall<InfoListResponse>, t: Throwable) {
                    // A failed request shows only two built-in slides.
                    banners.put("Android", "https://i.ibb.co/PhwXrX2/089249100-1474976574-cover-aplikasi.jpg")
                    banners.put("Pengguna", "https://i.ibb.co/qpS3k0V/pegang.jpg")
                    for (entry in banners.entries) {
                        val key = entry.key
                        val value = entry.value
                        Log.v("CEKISI", "KEY "+key + " VALUE "+value)
                        val slide = TextSliderView(getContext())
                        slide.image(value).description(key).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this@HomeFragment)
                        slide.bundle(Bundle())
                        slide.bundle.putString("extra", key)
                        sliderBanner.addSlider(slide)
                    }
                }

            })
            // Applied right after enqueuing, before any slide is added by the callbacks. Each
            // slide stays 4000 ms.
            sliderBanner.setPresetTransformer(SliderLayout.Transformer.Default)
            sliderBanner.setPresetIndicator(SliderLayout.PresetIndicators.Left_Top)
            sliderBanner.setCustomAnimation(DescriptionAnimation())
            sliderBanner.setDuration(4000)
        } catch (e: Exception) {
            showMessage(getActivity()!!, "Tak Ada Banner")
        }
    }

    fun loadMenus() {
        // Passes this fragment as the row callback, so taps on rows reach onRowChanged.
        val adapter = SectionedMenu(getContext()!!, menuRecycler, this, 4)
        for (group in menuRepository.loadRange(getActivity()!!, 1, 0)) {
            // Only groups whose statusKelompok is 1 become sections; a null status throws through
            // !!.
            if (group.statusKelompok!! == 1) {
                val items = ArrayList<MenuItem2>()
                for (menu in menuRepository.loadRange(getActivity()!!, 0, group.kelompokId!!)) {
                    // Only items with status 1 are kept. Nulls in the !! fields throw, while null
                    // text fields become the string "null" through toString.
                    if (menu.status!! == 1) {
                        items.add(MenuItem2(
                                menu.id!!,
                                menu.nama.toString(),
                                menu.status,
                                menu.type!!,
                                menu.kodeCek.toString(),
                                menu.kodeBayar.toString(),
                                menu.icon.toString(),
                                menu.url.toString(),
                                menu.urut!!,
                                menu.operator.toString(),
                                menu.operators.toString(),
                                menu.kelompokId!!,
                                menu.nmKelompok.toString(),
                                menu.statusKelompok!!,
                                menu.urutKelompok!!
                        ))
                    }
                }
                // A group with no active items is still added, as an empty section.
                adapter.addSection(group.nmKelompok.toString(), items)
            }
        }
        // Called once, after all sections are added.
        adapter.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Defaults to 1 when nothing was saved, so the panel is shown on first use. Each resume
        // also syncs the toggle with the stored value.
        val slide: Int = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("slide", 1)
        if (slide == 1) {
            mLyMenu.setVisibility(View.VISIBLE)
            mTglBtnMenu.setChecked(true)
        } else {
            mLyMenu.setVisibility(View.GONE)
            mTglBtnMenu.setChecked(false)
        }
    }

    /**
     * Page callbacks are required by the listener interface and do nothing here.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageSelected(position: Int) {}
}
