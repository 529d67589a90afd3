/*
 * Hosts one fixed website in a full-screen WebView, showing a progress bar while pages load and a
 * reload-or-quit dialog when the main page fails. onCreate sets the layout, configures the action
 * bar, then calls applySettings before setupWebView, which attaches the clients and starts the
 * first load. Links followed inside the page stay in the same WebView. The view properties look up
 * their views on each access, so they work only after setContentView.
 */
package com.zendelin.apkservpul.ui

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.zendelin.uctronik2.R
import unnamed.alert

class uiWebView : AppCompatActivity(){
    /**
     * Custom getter: findViewById runs on every access and nothing is cached.
     */
    private val loading: ProgressBar get() = findViewById(R.id.loading)
    private val websiteku: WebView get() = findViewById(R.id.websiteku)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the settings and setup calls, because the view getters look up views in
        // this layout.
        setContentView(R.layout.activity_web_view)

        // Action bar handling
        supportActionBar!!.apply {
            // The title comes from a string resource and the subtitle is fixed text.
            val list = arrayOf(getString(R.string.override_name),"Official Web")
            setTitle(list[0])
            subtitle = list[1]
            setDisplayHomeAsUpEnabled(true)
        }

        // progress bar range
        loading.max = 100

        // webSetting handling
        applySettings()
        // Runs last because it starts loading the page, so the settings above are already in
        // effect.
        setupWebView()
    }

    /**
     * Both the system up button and a menu item with the app's own home id close the activity; any
     * other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home ->{
                finish()
                true
            }
            R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    //region WebView handling
    private fun applySettings(){
        websiteku.settings.apply {
            javaScriptEnabled = true
            allowContentAccess = true
            useWideViewPort = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setEnableSmoothTransition(true)
            domStorageEnabled = true
        }
    }

    private fun setupWebView(){

        // API 19 and later draw the WebView on a hardware layer, and older versions on a software
        // layer.
        if (Build.VERSION.SDK_INT>=19){
            websiteku.setLayerType(View.LAYER_TYPE_HARDWARE,null)
        } else {
            websiteku.setLayerType(View.LAYER_TYPE_SOFTWARE,null)
        }

        websiteku.webChromeClient = object :WebChromeClient (){
            // Each update shows the bar and sets its value; only at exactly 100 is it hidden
            // again. For example, 40 leaves the bar visible at 40, and 100 hides it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                loading.visibility = View.VISIBLE
                loading.progress = newProgress
                if(newProgress == 100){
                    loading.visibility = View.GONE
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        websiteku.webViewClient = object: WebViewClient(){

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loading.visibility = View.GONE
            }

            // On API 21 and above the requested URL is loaded in this same WebView. Returning true
            // stops the system from handling the link. Below 21 nothing is loaded here; only the
            // bar is shown.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (Build.VERSION.SDK_INT>=21){
                    view?.loadUrl(request?.url.toString())
                }
                loading.visibility = View.VISIBLE
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing asks; a failed image or script does not.
                if (request?.isForMainFrame == true) this@uiWebView.alert("Gagal memuat Website \n Mau memuat ulang lagi ?"){
                    setPositiveButton(android.R.string.yes){
                        // Calls setupWebView again, which replaces both clients and reloads the
                        // fixed start URL rather than the page that failed.
                        setupWebView()
                    }
                    setNegativeButton(android.R.string.no){
                        finish()
                    }
                }.show()
                super.onReceivedError(view, request, error)
            }

            // Older string-based overload: it always loads the URL in this WebView and claims the
            // navigation by returning true.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                loading.visibility = View.VISIBLE
                return true
            }

        }

        websiteku.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // The fixed start page; every reload from the error dialog comes back here.
        websiteku.loadUrl("http://official-site.example")

    }
}
