/*
 * Converts "yyyy-MM" month strings to and from YearMonth, shifts them by whole months and builds
 * their Brazilian Portuguese labels.
 */
package com.example.financeapp.ui.main

import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Months travel as "yyyy-MM" strings between the screens and the server. */
object MonthHelper {
    fun getCurrentMonth(): String = YearMonth.now().toString()

    /**
     * Rolls across years, so addMonths("2026-12", 1) gives "2027-01"; a malformed month string
     * makes parse throw DateTimeParseException.
     */
    fun addMonths(month: String, delta: Int): String = YearMonth.parse(month).plusMonths(delta.toLong()).toString()

    /** "2026-12" -> "Dezembro 2026". */
    fun label(month: String): String {
        val ym = YearMonth.parse(month)
        val name = ym.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("pt", "BR"))
        return name.replaceFirstChar { it.uppercase() } + " " + ym.year
    }
}
