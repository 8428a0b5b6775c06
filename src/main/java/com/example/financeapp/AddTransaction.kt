/*
 * Serializable singleton NavKey; as a data object it gets generated equals, hashCode and toString.
 */
package com.example.financeapp

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AddTransaction : NavKey
