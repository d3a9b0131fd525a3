/*
 * Wraps a BleManager built from the given device address and characteristic, service and
 * descriptor identifiers, and exposes connect, disconnect, reconnect, write and close as plain
 * delegating calls. On construction it starts a coroutine in the supplied context that forwards
 * every non-null value from the manager's data stream to responseHandler.
 */
package com.calsario.updatedblelibrary

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.calsario.updatedblelibrary.Utils.BleResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class BleConnector(
    private val context: Context,
    deviceAddress: String,
    readCharacteristic: String,
    writeCharacteristic: String,
    serviceUUIDId: String,
    descriptorId: String,
    override val coroutineContext: CoroutineContext,
    var responseHandler : BleResponseListener
) : CoroutineScope {

    /**
     * Declared before the init block, so it is already built when listenForResponse starts
     * collecting from it.
     */
    private val bluetoothController = BleManager(
        getBluetoothAdaptor(),
        context,
        deviceAddress,
        readCharacteristic,
        writeCharacteristic,
        serviceUUIDId,
        descriptorId
    )

    init {
        listenForResponse()
    }

    private fun listenForResponse(){
        launch {
            bluetoothController.data.collect{
                // Null values are skipped, and responseHandler is read for each value, so
                // reassigning it redirects later responses.
                it?.let { response -> responseHandler.onResponse(response) }
            }
        }
    }

    fun connect(){
        bluetoothController.connect()
    }

    fun disconnect(){
        bluetoothController.disconnect()
    }

    fun reconnect(){
        bluetoothController.reconnect()
    }

    fun write(response : Any){
        bluetoothController.writeToBle(response)
    }

    fun connectionClose(){
       bluetoothController.closeConnection()
    }

    private fun getBluetoothAdaptor(): BluetoothAdapter {
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
}
