/*
 * Serializable NavKey that carries the screen's arguments.
 */
package com.example.financeapp

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class PersonExtract(val month: String, val personId: String?) : NavKey
