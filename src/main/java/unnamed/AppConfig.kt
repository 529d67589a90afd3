/*
 * Holds process-wide, reassignable base URLs that RetrofitProvider reads when it builds a Retrofit
 * instance, so a new value affects only instances built afterwards.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder

interface AppConfig {

    companion object {
        var baseUrl: String = "https://services.example:32416/app/"
        var backupUrl: String = "https://203.0.113.10:3000/"
        private var appName = "samplestore"
        private val gson: Gson = GsonBuilder().create()
    }
}
