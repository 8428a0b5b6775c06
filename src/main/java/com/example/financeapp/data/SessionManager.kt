/*
 * The logged-in user's session, kept in SharedPreferences so that it survives a restart.
 * init must run (MainActivity, the receiver) before getInstance is called.
 */
package com.example.financeapp.data

import android.content.Context
import android.content.SharedPreferences

class SessionManager private constructor(private val appContext: Context) {

    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val userName: String? get() = prefs.getString(KEY_NAME, null)
    val userEmail: String? get() = prefs.getString(KEY_EMAIL, null)

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    /** The user id decides; a token dropped by clearInvalidToken keeps the user logged in. */
    fun isLoggedIn(): Boolean = !getUserId().isNullOrBlank()

    fun saveSession(token: String?, userId: String, name: String?, email: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .commit()
    }

    fun clearInvalidToken() {
        prefs.edit().remove(KEY_TOKEN).commit()
    }

    fun clearSession() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFS = "finance_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NAME = "user_name"
        private const val KEY_EMAIL = "user_email"

        @Volatile
        private var instance: SessionManager? = null

        /** Binds to the application's preferences; a new application (a test's) gets a new binding. */
        fun init(context: Context): SessionManager = synchronized(this) {
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: SessionManager(context.applicationContext).also { instance = it }
        }

        fun getInstance(): SessionManager =
            instance ?: throw IllegalStateException("SessionManager.init was not called")
    }
}
