/*
 * Treats null, empty, whitespace-only or literal "null" text as missing.
 */
package com.calsario.updatedblelibrary.Utils

fun checkString(input: String?): Boolean {
    return input.isNullOrEmpty() || input.isNullOrBlank() || input == "null"
}
