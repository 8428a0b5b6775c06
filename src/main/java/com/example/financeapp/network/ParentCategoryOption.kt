/*
 * Holds a category option's id and name, and an optional type.
 */
package com.example.financeapp.network

data class ParentCategoryOption(
    val id: String,
    val name: String,
    val type: String? = null,
)
