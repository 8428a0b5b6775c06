package com.example.financeapp.ui.components

import java.text.NumberFormat
import java.util.Locale

/** 1234.5 -> "R$ 1.234,50" (Brazilian reais, as the server's amounts are). */
fun formatMoney(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value).replace('\u00A0', ' ')

/** 2345.67 -> "2.345,67", 3200.0 -> "3200": an amount as a user types it, for a form to edit. */
fun amountText(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString()
    else NumberFormat.getNumberInstance(Locale("pt", "BR")).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(value)
