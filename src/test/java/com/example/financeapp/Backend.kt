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

/** Starts each test logged out (or as the seed user) against the stand-in. */
class SessionRule(private val loggedIn: Boolean = false) : ExternalResource() {
    override fun before() {
        Backend.server
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val session = SessionManager.init(ctx)
        session.clearSession()
        if (loggedIn) session.saveSession(null, "1", "Ana Souza", "ana@example.com")
    }
}
