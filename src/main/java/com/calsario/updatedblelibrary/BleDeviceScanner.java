package com.calsario.updatedblelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to scan for nearby Bluetooth LE devices.
 */
@SuppressLint("MissingPermission")
public class BleDeviceScanner {

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 2;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private Handler handler;

    private List<ScanResult> scanResults;

    /**
     * When the device has no Bluetooth adapter, both the adapter and the LE scanner stay null and
     * the constructor returns without asking the user to turn Bluetooth on.
     */
    public BleDeviceScanner(Activity activity) {
        // A no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one, such as the main thread.
        handler = new Handler();
        scanResults = new ArrayList<>();

        // Get the Bluetooth adapter
        //noinspection deprecation
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

        // Check if Bluetooth is supported and enabled
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            return;
        }
        // The user's answer goes to the activity's onActivityResult with request code
        // REQUEST_ENABLE_BT, not to this class.
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Start scanning for nearby Bluetooth LE devices.
     *
     * @param scanTimeInMillis the time to scan for devices, in milliseconds
     */
    public void startScanning(long scanTimeInMillis) {
        // Fetched here, as the adapter gives no scanner while Bluetooth is off.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Stop scanning after the specified time period
        handler.postDelayed(() -> bluetoothLeScanner.stopScan(scanCallback), scanTimeInMillis);

        // Start scanning for devices
        bluetoothLeScanner.startScan(scanCallback);
    }

    /**
     * Get the list of discovered Bluetooth LE devices.
     */
    public List<ScanResult> getScanResults() {
        // Returns the live list, which the scan callback keeps adding to while a scan runs.
        return scanResults;
    }

    /**
     * Keeps only devices that report a name, and only the first result seen for each address;
     * later results for the same address are dropped.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Add discovered device to the list of scan results
            if (result != null && result.getDevice() != null && result.getDevice().getName() != null) {
                String deviceAddress = result.getDevice().getAddress();
                boolean isNewDevice = true;
                // Check if the device already exists in the scan results list
                for (ScanResult existingResult : scanResults) {
                    if (existingResult.getDevice().getAddress().equals(deviceAddress)) {
                        isNewDevice = false;
                        break;
                    }
                }
                if (isNewDevice) {
                    // Add device to the scan results list if it is a new device
                    scanResults.add(result);
                }
            }
        }
    };

}
