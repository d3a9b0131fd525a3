/*
 * Lists the runtime permissions needed for BLE, chosen once when the object initialises. On
 * Android 12 (API 31, S) and later these are scan, connect and location; otherwise location alone.
 */
package com.calsario.updatedblemodule.Utils

import android.Manifest
import android.os.Build

object PermissionUtils {

    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    } else {
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

}
