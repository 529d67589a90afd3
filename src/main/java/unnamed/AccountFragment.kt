/*
 * Shows one account's details in a screen of text views, loaded once when the screen first appears
 * and again on each pull-to-refresh gesture. onCreateView looks up the text views and hands them
 * all to fetchAccount, which builds a token string, requests the profile, writes each returned
 * item into the views and stores it through ArsSatuDbHelper. When the request fails,
 * loadLocalAccount fills the same views from the stored rows instead. The swipeRefresh field is
 * shared by all three methods: every path turns its spinner off, so onCreateView must have set it
 * before either loader runs.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as ViewIds

class AccountFragment : Fragment() {

    /**
     * Read with !! in both loaders and their callback, so fetchAccount and loadLocalAccount may
     * only run after onCreateView has assigned it.
     */
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * appCode and appVersion are appended to the token string with "~" separators, for example
     * "...~221~3.0.1".
     */
    private val appCode = 221
    private val appVersion = "3.0.1"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_uif_akun, container, false)

        // All fifteen lookups search the view inflated above; the resulting TextViews are passed
        // on by position, never by name.
        val mTvIdReseller = view.findViewById<TextView>(ViewIds.tvIdRsAkun)
        val mTvNama = view.findViewById<TextView>(ViewIds.tvNamaRsAkun)
        val mTvAlamat = view.findViewById<TextView>(ViewIds.tvAlamatAkun)

        val mTvTakun = view.findViewById<TextView>(ViewIds.tvTAkun)
        val mTvSakun = view.findViewById<TextView>(ViewIds.tvSAkun)
        val mTvGakun = view.findViewById<TextView>(ViewIds.tvGAkun)

        val mTvTvakun = view.findViewById<TextView>(ViewIds.tvTVAkun)
        val mTvSvakun = view.findViewById<TextView>(ViewIds.tvSVAkun)
        val mTvGvakun = view.findViewById<TextView>(ViewIds.tvGVAkun)

        val mTvSaldo = view.findViewById<TextView>(ViewIds.tvSaldoAkun)
        val mTvRebat = view.findViewById<TextView>(ViewIds.tvRebatAkun)
        val mTvHutang = view.findViewById<TextView>(ViewIds.tvHutangAkun)

        val mTvJDownline = view.findViewById<TextView>(ViewIds.tvDownlineAkun)

        val mTvUpline = view.findViewById<TextView>(ViewIds.tvUpline)
        val mTvUpdate = view.findViewById<TextView>(ViewIds.tvUpdate)

        // This SwipeRefreshLayout supplies both the pull gesture and the spinner that each loader
        // stops.
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(ViewIds.srTiket)

        swipeRefresh!!.setOnRefreshListener {
            fetchAccount(activity!!, mTvIdReseller, mTvNama, mTvAlamat, mTvTakun, mTvSakun, mTvGakun, mTvSaldo, mTvRebat, mTvHutang, mTvJDownline, mTvUpline, mTvUpdate, mTvTvakun, mTvSvakun, mTvGvakun)
        }

        // post waits until the layout is attached and running, so the spinner can be shown;
        // setting isRefreshing from code does not call the refresh listener, which is why
        // fetchAccount is called here directly.
        swipeRefresh!!.post {
            swipeRefresh!!.isRefreshing = true
            fetchAccount(activity!!, mTvIdReseller, mTvNama, mTvAlamat, mTvTakun, mTvSakun, mTvGakun, mTvSaldo, mTvRebat, mTvHutang, mTvJDownline, mTvUpline, mTvUpdate, mTvTvakun, mTvSvakun, mTvGvakun)
        }

        return view
    }


    // Loads the account from the server, shows it and stores it locally; on failure the stored data is shown.
    fun fetchAccount(ctx: Context,
                           oIdRs: TextView,
                           oNamaRs: TextView,
                           oAlamat: TextView,
                           oSt: TextView,
                           oSs: TextView,
                           oSg: TextView,
                           oSaldo: TextView,
                           oRebat: TextView,
                           oHutang: TextView,
                           oJDownline: TextView,
                           oUpline: TextView,
                           oUpdate: TextView,
                           oStv: TextView,
                           oSsv: TextView,
                           oSgv: TextView
    ){
        // The device tokens are concatenated into the token string together with the path, the
        // time from getJakartaDateTime and the app code and version.
        val devId = buildDeviceTokens(ctx)
        // Created before the request so the callback can store each item it receives.
        val helper = ArsSatuDbHelper(ctx)

        // Kirim token ke server
        val getToken: String = encrypt(ApiEndpoints.accountInfoPath + devId + getJakartaDateTime() + "~" + appCode + "~" + appVersion)

        // A new provider is built on every call, and getProfile takes the encrypted token as its
        // only argument.
        val retrofit = RetrofitProvider()
        val apiService: ApiService = retrofit.getApiService()
        val callRequest = apiService.getProfile(getToken)
        // The result arrives later through this callback rather than as a return value, so the
        // views passed in are updated only after fetchAccount has returned.
        callRequest.enqueue(object : ApiCallback<BannerResponse> {
            // Only this failure path falls back to the stored data; a response that arrives but
            // carries no items does not.
            override fun onFailure(call: ApiCall<BannerResponse>, t: Throwable) {
                Log.v("cektoken", "request failed")
                swipeRefresh!!.isRefreshing = false
                loadLocalAccount(ctx, oIdRs, oNamaRs, oAlamat, oSt, oSs, oSg, oSaldo, oRebat, oHutang, oJDownline, oUpline, oUpdate, oStv, oSsv, oSgv)
            }

            override fun onResponse(call: ApiCall<BannerResponse>, response: ApiResponse<BannerResponse>?) {
                // The safe calls give null for a missing response, body or item list; then the
                // spinner still stops, but the views keep their old text and nothing is stored.
                val accountItems = response?.body()?.items
                swipeRefresh!!.isRefreshing = false

                if (accountItems != null) {
                    // Each item overwrites the same views, so with several items only the last one
                    // stays visible, while updateReseller runs once per item.
                    for(item in accountItems) {
                        oIdRs.text = item.kodeReseller
                        oNamaRs.text = item.namaReseller
                        oAlamat.text = item.alamat
                        oSt.text = item.jmlTrxt
                        oSs.text = item.jmlTrxs
                        oSg.text = item.jmlTrxg
                        oStv.text = formatRupiah(item.jmlTrxtv.toString())
                        oSsv.text = formatRupiah(item.jmlTrxsv.toString())
                        oSgv.text = formatRupiah(item.jmlTrxgv.toString())
                        oSaldo.text = formatRupiah(item.deposit.toString())
                        oRebat.text = formatRupiah(item.rebat.toString())
                        oHutang.text = formatRupiah(item.hutang.toString())
                        oJDownline.text = item.jmlDownline
                        oUpline.text = item.upline
                        oUpdate.text = item.myupdate

                        // Every argument goes through toString(), so any null field would be
                        // stored as the text "null"; the code is uppercased before storing (for
                        // example "ab12" becomes "AB12"), although the view shows it unchanged,
                        // and point, alamats, slogan, namaServer and reg are stored but never
                        // displayed.
                        helper.updateReseller(
                            item.kodeReseller.toString().uppercase(),
                            item.namaReseller.toString(),
                            item.alamat.toString(),
                            item.deposit.toString(),
                            item.rebat.toString(),
                            item.hutang.toString(),
                            item.point.toString(),
                            item.jmlDownline.toString(),
                            item.jmlTrxs.toString(),
                            item.jmlTrxt.toString(),
                            item.jmlTrxg.toString(),
                            item.upline.toString(),
                            item.alamats.toString(),
                            item.slogan.toString(),
                            item.namaServer.toString(),
                            item.jmlTrxsv.toString(),
                            item.jmlTrxtv.toString(),
                            item.jmlTrxgv.toString(),
                            item.reg.toString()
                        )
                    } // @endOf for loop
                }

            }

        })
    }


    // Shows the locally stored account data.
    fun loadLocalAccount(ctx: Context,
                     oIdRs: TextView,
                     oNamaRs: TextView,
                     oAlamat: TextView,
                     oSt: TextView,
                     oSs: TextView,
                     oSg: TextView,
                     oSaldo: TextView,
                     oRebat: TextView,
                     oHutang: TextView,
                     oJDownline: TextView,
                     oUpline: TextView,
                     oUpdate: TextView,
                     oStv: TextView,
                     oSsv: TextView,
                     oSgv: TextView
    ){
        // Reads every stored row; the helper is a new instance on each call, separate from the one
        // fetchAccount uses.
        val helper = ArsSatuDbHelper(ctx)
        val resellers = helper.getResellersFull()

        // The spinner stops even when no rows exist; in that case the views keep whatever they
        // showed before.
        swipeRefresh!!.isRefreshing = false

        for(item in resellers) {
            // Rows whose myupdate is empty are skipped; each remaining row overwrites the views,
            // so the last such row is the one shown.
            if(item.myupdate != ""){
                oIdRs.text = item.kodeReseller
                oNamaRs.text = item.namaReseller
                oAlamat.text = item.alamat
                oSt.text = item.jmlTrxt
                oSs.text = item.jmlTrxs
                oSg.text = item.jmlTrxg
                oStv.text = formatRupiah(item.jmlTrxtv.toString())
                oSsv.text = formatRupiah(item.jmlTrxsv.toString())
                oSgv.text = formatRupiah(item.jmlTrxgv.toString())
                oSaldo.text = formatRupiah(item.deposit.toString())
                oRebat.text = formatRupiah(item.rebat.toString())
                oHutang.text = formatRupiah(item.hutang.toString())
                oJDownline.text = item.jmlDownline
                oUpline.text = item.upline
                oUpdate.text = item.myupdate
            }
        }
    }


    /**
     * Only delegates to super; swipeRefresh keeps pointing at the old layout until the next
     * onCreateView replaces it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
