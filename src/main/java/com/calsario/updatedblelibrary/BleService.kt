/*
 * Bound service that owns a BleManager and forwards its non-null responses to a listener. A client
 * gets the service through the SerialBinder returned by onBind, attaches a listener, then calls
 * connect, which builds the manager, connects and collects responses inside the caller's
 * coroutine. Every other call delegates to the manager and needs connect to have run first,
 * because the manager is lateinit.
 */
package com.calsario.updatedblelibrary

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.calsario.updatedblelibrary.Utils.BleResponseListener

class BleService : Service() {

    private lateinit var bluetoothController : BleManager
    /**
     * Null until attach is called, and responses that arrive while it is null are dropped.
     */
    private var responsehandler : BleResponseListener? = null

    fun attach(listener : BleResponseListener){
        responsehandler = listener
    }

    inner class SerialBinder : Binder() {
        val service: BleService
            get() = this@BleService
    }

    private val iBinder: IBinder? = SerialBinder()

    override fun onBind(intent: Intent?): IBinder? = iBinder

    suspend fun connect(
        deviceAddress: String,
        readCharacteristic: String,
        writeCharacteristic: String,
        serviceUUIDId: String,
        descriptorId: String
    ) {
        bluetoothController = BleManager(
            getBluetoothAdaptor(),
            this,
            deviceAddress,
            readCharacteristic,
            writeCharacteristic,
            serviceUUIDId,
            descriptorId
        )
        bluetoothController.connect()
        // Suspends here for as long as the collection runs, so connect does not return until it
        // ends.
        readData()
    }


    fun disConnect(){
        bluetoothController.disconnect()
    }

    fun closeConnection(){
        bluetoothController.closeConnection()
    }

    private suspend fun readData(){
        // collecting emitted responses on data flow
        bluetoothController.data.collect{
                it?.let { response -> responsehandler?.onResponse(response) }
        }
    }

    fun write(writeData : Any){
        bluetoothController.writeToBle(writeData)
    }

    fun reConnect(){
        bluetoothController.reconnect()
    }

    private fun getBluetoothAdaptor(): BluetoothAdapter {
        return (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
}
