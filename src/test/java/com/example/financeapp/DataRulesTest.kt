/*
 * Runs checks under Robolectric without any UI: session storage, the offline queue, window-size
 * classes, category icons and the HTTP client's headers. SessionRule starts each test logged out
 * against a reset Backend.server. The network test sends real requests through NetworkModule's
 * client to that server. It records the Authorization header of every request that leaves the
 * client, to see when a token is sent and when a request is retried without it.
 */
package com.example.financeapp

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CreditScore
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wifi
import androidx.test.core.app.ApplicationProvider
import com.example.financeapp.data.SessionManager
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.ui.components.AdaptiveNavType
import com.example.financeapp.ui.components.CategoryIconHelper
import com.example.financeapp.ui.components.WindowSizeTier
import com.example.financeapp.ui.components.adaptiveWindowInfo
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule val sessionRule = SessionRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun sessionLoginDependsOnUserIdAndSurvivesAnInvalidToken() {
        val session = SessionManager.getInstance()
        assertFalse(session.isLoggedIn())
        session.saveSession("t".repeat(32), "1", "Ana", "ana@example.com")
        // Dropping a bad token keeps the user id, so the user stays logged in, and running init
        // again over the saved data still reports a login.
        session.clearInvalidToken()
        assertNull(session.token)
        assertTrue(SessionManager.init(ctx).isLoggedIn())
        session.clearSession()
        assertFalse(session.isLoggedIn())
    }

    @Test fun offlineQueueSkipsFailedAndCountsRetries() {
        val db = OfflineDatabaseHelper.init(ctx)
        // Each insert returns the row id that the later status, retry and delete calls use.
        val a = db.insertPendingTransaction("{\"description\":\"a\"}", null)
        // This payload holds a quote and SQL text. It must be stored as plain data, and the
        // queries below still reach the table.
        val b = db.insertPendingTransaction("{\"description\":\"b'; DROP TABLE pending_transactions;--\"}", "/x.jpg")
        db.updatePendingTransactionStatus(a, "failed", "Falha na validação")
        db.updatePendingTransactionStatus(b, "syncing")
        // b was marked syncing, yet after incrementRetryCount the read shows it pending with one
        // retry. a, marked failed, is left out of the pending list.
        db.incrementRetryCount(b, "timeout")
        val pending = db.getPendingTransactions()
        assertEquals(listOf(b), pending.map { it.id })
        assertEquals("pending", pending[0].status)
        assertEquals(1, pending[0].retryCount)
        assertEquals("/x.jpg", pending[0].attachmentPath)
        db.deletePendingTransaction(b)
        assertTrue(db.getPendingTransactions().isEmpty())
    }

    @Test fun windowSizePicksNavigationChromeAndContentWidth() {
        // Arguments are width then height. Only phone gets the bottom bar and a compact width, and
        // tablet's height is expanded.
        val phone = adaptiveWindowInfo(360, 800)
        val tablet = adaptiveWindowInfo(700, 1000)
        val desktop = adaptiveWindowInfo(1280, 800)
        assertEquals(listOf(AdaptiveNavType.BOTTOM_BAR, AdaptiveNavType.NAVIGATION_RAIL, AdaptiveNavType.PERMANENT_DRAWER),
            listOf(phone, tablet, desktop).map { it.navType })
        assertEquals(listOf(WindowSizeTier.COMPACT, WindowSizeTier.EXPANDED), listOf(phone.widthTier, tablet.heightTier))
        assertEquals(listOf(false, true, true), listOf(phone, tablet, desktop).map { it.isTabletOrLarger })
        // A wider window allows wider content.
        assertTrue(phone.maxContentWidth < desktop.maxContentWidth)
    }

    @Test fun categoryBadgesByName() {
        // isRevenue picks between the expense and the revenue icon sets. Investimentos as an
        // expense and Dividendos as revenue both give TrendingUp.
        fun icon(name: String, revenue: Boolean = false) = CategoryIconHelper.getCategoryIcon(name, isRevenue = revenue)
        assertEquals(Icons.AutoMirrored.Filled.TrendingUp, icon("Investimentos"))
        assertEquals(Icons.Filled.CreditScore, icon("Empréstimo"))
        assertEquals(Icons.Filled.AccountBalance, icon("Impostos"))
        assertEquals(Icons.Filled.Payments, icon("Salário", revenue = true))
        assertEquals(Icons.Filled.PointOfSale, icon("Vendas", revenue = true))
        assertEquals(Icons.AutoMirrored.Filled.TrendingUp, icon("Dividendos", revenue = true))
        assertEquals(Icons.Filled.ContentCut, icon("Barbearia"))
        // Names that are not category words, such as shop names, still get a matching icon.
        assertEquals(listOf(Icons.Filled.LocalGasStation, Icons.Filled.Wifi, Icons.Filled.SportsEsports),
            listOf(icon("Posto Shell"), icon("Conta Tim"), icon("Bar do Zé")))
        // There is no assertion: the test only needs the lookup to return without throwing for
        // this name.
        icon("grupo zfhnqxp") // its hash is Int.MIN_VALUE
    }

    /** What reaches the server: the headers NetworkModule adds, and the 401 fallback without the token. */
    private fun call(): Pair<Int, List<String?>> {
        // Each request that reaches the network adds its Authorization header here, so a retry
        // adds a second entry.
        val seen = mutableListOf<String?>()
        val client = NetworkModule.httpClient.newBuilder()
            .addNetworkInterceptor { chain -> seen += chain.request().header("Authorization"); chain.proceed(chain.request()) }
            .build()
        // The URL is built from the base URL that NetworkModule's Retrofit holds, so the call
        // reaches the same server the app uses.
        val url = NetworkModule.retrofit.baseUrl().toString() + "manage_categories.php"
        // use closes the response. The pair holds the final status code and every header seen, in
        // order.
        client.newCall(Request.Builder().url(url).build()).execute().use { return it.code to seen }
    }

    @Test fun networkHeadersAndTokenFallback() {
        val session = SessionManager.getInstance()
        session.saveSession("short", "1", "Ana", "ana@example.com")
        // A five-character token is not sent: the one request has no Authorization header and
        // still gets 200.
        assertEquals(200 to listOf<String?>(null), call())

        val unknown = "0123456789abcdef0123"
        session.saveSession(unknown, "1", "Ana", "ana@example.com")
        // The unknown token is sent and rejected, and the client retries once without it and gets
        // 200. The token is then cleared while the user id keeps the session.
        assertEquals(200 to listOf("Bearer $unknown", null), call())
        assertNull(session.token)
        assertTrue(session.isLoggedIn())

        session.clearSession()
        // With no session at all, the request gets 401.
        assertEquals(401, call().first)
    }
}
