package com.example.financeapp.ui.components

import java.text.NumberFormat
import java.util.Locale

/** 1234.5 -> "R$ 1.234,50" (Brazilian reais, as the server's amounts are). */
fun formatMoney(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value).replace('\u00A0', ' ')
