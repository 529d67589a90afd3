/*
 * Builds Retrofit clients for ApiService against either the primary or the backup base URL from
 * AppConfig. Both use 30-second connect, read and write timeouts and Gson conversion. Each call to
 * a getter builds a new OkHttpClient and Retrofit instance, so callers that keep the returned
 * service reuse one client, while calling a getter per request creates a fresh client each time.
 */
package unnamed

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitProvider {
    
    fun createRetrofit(): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(AppConfig.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getApiService(): ApiService {
        return createRetrofit().create(ApiService::class.java)
    }

    fun createBackupRetrofit(): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(AppConfig.backupUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getBackupApiService(): ApiService {
        return createBackupRetrofit().create(ApiService::class.java)
    }
}
