/*
 * Single callback through which BleResponse events reach the caller.
 */
package com.calsario.updatedblelibrary.Utils

interface BleResponseListener {
    fun onResponse(res: BleResponse)
}
