/*
 * Robolectric tests of BleDeviceScanner and PermissionUtils, driven through shadows of the default
 * adapter, its LE scanner and the activity. They check the permission list, check that a scanner
 * created while Bluetooth is off asks to enable it, and check that a scan keeps one named result
 * per address and stops when its time runs out on the main looper.
 */
package com.calsario.updatedblelibrary

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.calsario.updatedblemodule.Utils.PermissionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleDeviceScannerTest {
    /**
     * A set-up activity records the activities the scanner starts for a result.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    @Suppress("DEPRECATION")
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Builds a result for a shadow device with the given name, no scan record, rssi -50 and
     * timestamp 0.
     */
    private fun result(address: String, name: String?) = ScanResult(
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }, null, -50, 0L
    )

    @Test
    fun permissionsOnSdk35() {
        // Order matters, because assertEquals compares the lists element by element.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            PermissionUtils.permissions)
    }

    @Test
    fun asksToTurnBluetoothOn() {
        shadowOf(adapter).setEnabled(false)
        // With the adapter off and BLE scanning not always available, constructing the scanner
        // alone must start ACTION_REQUEST_ENABLE with request code 1.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        val scanner = BleDeviceScanner(activity)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        // Once scan permission is granted and the adapter is on, one start registers exactly one
        // scan callback.
        scanner.startScanning(1_000)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun scanKeepsFirstNamedResultPerAddressAndStopsAfterTime() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val scanner = BleDeviceScanner(activity)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        scanner.startScanning(1_000)
        val leScanner = shadowOf(adapter.bluetoothLeScanner)
        val first = result("00:11:22:33:44:01", "Rover")
        val named = result("00:11:22:33:44:02", "Base")
        // Feeds, in order, a named device, an unnamed one, a repeat of the first address and a
        // second named device; the unnamed one and the repeat must be dropped.
        for (found in listOf(first, result("00:11:22:33:44:03", null), result("00:11:22:33:44:01", "Rover"), named)) {
            leScanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found)
        }
        assertEquals(listOf(first, named), scanner.scanResults)

        // The 1000 ms limit is measured on the main looper: after 999 ms the scan is still
        // registered, and after one more millisecond it has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(1, leScanner.scanCallbacks.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(leScanner.scanCallbacks.isEmpty())
    }
}
