package com.example.financeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.financeapp.data.SessionManager
import org.junit.rules.ExternalResource
import stubs.FinanceStubServer

/** One stand-in server for the test JVM; the app is pointed at it before NetworkModule is first read. */
object Backend {
    val server: FinanceStubServer by lazy {
        FinanceStubServer().start().also { System.setProperty("financeapp.baseUrl", it.baseUrl) }
    }
}

/** A transaction stored on the stand-in for the seed user, as the app would have sent it. */
fun storeTransaction(description: String, amount: Double, type: String = "expense", status: String = "paid",
                     date: String = java.time.LocalDate.now().toString(), extra: Map<String, Any?> = emptyMap()) =
    Backend.server.insert("transactions", (mutableMapOf<String, Any?>(
        "user_id" to "1", "description" to description, "amount" to amount, "type" to type,
        "status" to status, "date" to date, "account_id" to "1", "category_id" to "1"
    ) + extra).toMutableMap())

/** Starts each test logged out (or as the seed user) against the stand-in. */
class SessionRule(private val loggedIn: Boolean = false) : ExternalResource() {
    override fun before() {
        Backend.server.reset()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val session = SessionManager.init(ctx)
        session.clearSession()
        if (loggedIn) session.saveSession(null, "1", "Ana Souza", "ana@example.com")
    }
}
