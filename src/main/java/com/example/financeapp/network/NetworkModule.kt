/*
 * Builds one shared HTTP stack: a DNS resolver with a single host override, an OkHttpClient whose
 * interceptor adds session credentials and retries, and a Retrofit instance on top of it that
 * parses with lenient Gson. The client and Retrofit are both created lazily on first use. Callers
 * get either the Retrofit object or the raw client, and both share one connection pool and one
 * interceptor.
 */
package com.example.financeapp.network

import android.os.Build
import com.example.financeapp.data.SessionManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    /**
     * Resolves the local test host name to one fixed address; every other name goes to the system
     * resolver.
     */
    private val customDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (hostname.equals("finance.test", ignoreCase = true)) {
                return listOf(InetAddress.getByName("10.0.2.2"))
            }
            return Dns.SYSTEM.lookup(hostname)
        }
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(customDns)
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(10, 2, TimeUnit.MINUTES))
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val request = chain.request()
                
                // Both stay null if SessionManager.getInstance throws, and the request then goes
                // out with neither header.
                var token: String? = null
                var userId: String? = null
                try {
                    val session = SessionManager.getInstance()
                    token = session.token
                    userId = session.getUserId()
                } catch (e: Exception) {
                    // Session unavailable; continue without the user id
                }

                val newRequestBuilder = request.newBuilder()
                
                // A token is attached only if it is non-blank, is not the text null in any case,
                // and has at least 16 characters; a 12-character token, for example, goes out with
                // no Authorization header.
                if (!token.isNullOrBlank() && 
                    token.equals("null", ignoreCase = true).not() &&
                    token.length >= 16) {
                    newRequestBuilder.addHeader("Authorization", "Bearer $token")
                }
                
                if (!userId.isNullOrBlank() && userId.equals("null", ignoreCase = true).not()) {
                    newRequestBuilder.addHeader("X-User-Id", userId)
                }

                val newRequest = newRequestBuilder.build()
                // GET requests get one retry after a socket timeout
                val maxAttempts = if (request.method.equals("GET", ignoreCase = true)) 2 else 1
                var proceedResponse: Response? = null
                // For a GET, a timeout on attempt 1 loops to attempt 2, and a timeout there is
                // rethrown. Other methods get one attempt, so their first timeout is rethrown.
                // Other exceptions leave the loop uncaught.
                for (attempt in 1..maxAttempts) {
                    try {
                        proceedResponse = chain.proceed(newRequest)
                        break
                    } catch (timeoutError: SocketTimeoutException) {
                        if (attempt >= maxAttempts) {
                            throw timeoutError
                        }
                    }
                }
                var response = proceedResponse ?: chain.proceed(newRequest)
                
                // This depends on a token having been read, not on it having been attached. The
                // stored token is cleared and the first response is closed. The request is then
                // sent once more without Authorization, and that second response is returned
                // whatever its code.
                if (response.code == 401 && !token.isNullOrBlank()) {
                    try {
                        SessionManager.getInstance().clearInvalidToken()
                    } catch (_: Exception) {}
                    response.close()
                    val fallbackRequest = newRequest.newBuilder()
                        .removeHeader("Authorization")
                        .build()
                    response = chain.proceed(fallbackRequest)
                }

                response
            }
            .build()
    }

    /**
     * Lenient mode lets Gson accept malformed JSON that strict parsing rejects.
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * The base URL is chosen the first time this is read and stays fixed after that.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(getCurrentBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Returns true if any of these build fields contains one of the listed substrings, ignoring
     * case; true selects the local base URL.
     */
    private fun isEmulator(): Boolean {
        return Build.FINGERPRINT.contains("sdk", ignoreCase = true) ||
                Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
                Build.MODEL.contains("sdk", ignoreCase = true) ||
                Build.MODEL.contains("Emulator", ignoreCase = true) ||
                Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
                Build.HARDWARE.contains("ranchu", ignoreCase = true)
    }

    const val LOCAL_BASE_URL = "http://finance.test/api/mobile/"
    const val PROD_BASE_URL  = "https://api.payments.example/api/mobile/"

    /** The financeapp.baseUrl system property, when set, points the app at another server. */
    fun getCurrentBaseUrl(): String {
        System.getProperty("financeapp.baseUrl")?.takeIf { it.isNotBlank() }?.let { return it }
        return if (isEmulator()) LOCAL_BASE_URL else PROD_BASE_URL
    }

    val httpClient: OkHttpClient
        get() = okHttpClient
}
