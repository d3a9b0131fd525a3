/*
 * Connects to one BLE device over GATT and reports every step as a BleResponse pushed into an
 * unlimited channel, which callers read through data. connect() starts the link; the callback then
 * discovers services, enables notifications on the read characteristic by writing its descriptor,
 * and passes each notified byte to ReadData, whose listener turns parsed frames into
 * OnResponseRead answers. writeToBle, reconnect, disconnect and closeConnection all act on the
 * shared gatt field. That field stays null until connect() succeeds and again after
 * closeConnection(), so writes made then answer "Not connected" and reconnect returns false.
 */
package com.calsario.updatedblelibrary

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.calsario.updatedblelibrary.Utils.BLEReceivedManger
import com.calsario.updatedblelibrary.Utils.BleResponse
import com.calsario.updatedblelibrary.Utils.OnSerialRead
import com.calsario.updatedblelibrary.Utils.ReadData
import com.calsario.updatedblelibrary.Utils.SerialListener
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import java.util.UUID

/**
 * Runs one GATT connection to a BLE serial device and answers every event as a BleResponse on
 * data. Ids are UUID strings.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION") // the pre-API 33 GATT calls, which newer devices still serve
class BleManager(
    private val bluetoothAdapter: BluetoothAdapter,
    private val context: Context,
    private val deviceAddress: String,
    readCharacteristic: String,
    writeCharacteristic: String,
    serviceUUIDId: String,
    descriptorId: String
) : BLEReceivedManger {

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id, so a bad id fails when
     * the manager is constructed rather than during discovery.
     */
    private val readUUID = UUID.fromString(readCharacteristic)
    private val writeUUID = UUID.fromString(writeCharacteristic)
    private val serviceUUID = UUID.fromString(serviceUUIDId)
    private val descriptorUUID = UUID.fromString(descriptorId)

    // Unlimited, so every response is kept in order until it is collected, even before the
    // collector starts.
    private val responses = Channel<BleResponse?>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each response to only one collector, so several collectors split the
     * stream instead of each seeing all of it.
     */
    val data: Flow<BleResponse?> = responses.receiveAsFlow()

    /**
     * Set only by connect() and cleared by closeConnection(); the callbacks use the gatt they are
     * handed, not this field.
     */
    private var gatt: BluetoothGatt? = null

    private fun answer(response: BleResponse) {
        // The send result is ignored; with an unlimited buffer a send fails only if the channel is
        // closed, which this class never does.
        responses.trySend(response)
    }

    /**
     * Bytes go in one at a time through HAL_UART_RxCpltCallback; each frame ReadData reports comes
     * back here as one OnResponseRead, tagged with its kind.
     */
    private val readData = ReadData(object : SerialListener {
        override fun onSerialNmeaRead(nmea: String) =
            answer(BleResponse.OnResponseRead(OnSerialRead.onSerialNmeaRead(nmea)))

        // One char per byte, so a binary u-blox packet keeps its bytes.
        override fun onSerialResponseRead(response: ByteArray) =
            answer(BleResponse.OnResponseRead(OnSerialRead.onSerialResponseRead(String(response, Charsets.ISO_8859_1))))

        override fun onSerialProtocolRead(protocol: String) =
            answer(BleResponse.OnResponseRead(OnSerialRead.onSerialProtocolRead(protocol)))
    })

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Status is checked before state, so a failed link that ends disconnected answers
            // OnError, not OnDisconnected; states other than connected and disconnected answer
            // nothing.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                answer(BleResponse.OnError("Connection to $deviceAddress failed with status $status"))
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is the only work done on connect; OnConnected waits for
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                answer(BleResponse.OnDisconnected("Disconnected from $deviceAddress"))
            }
        }

        // The discovery status is not checked; the chained lookups stop at the first missing
        // piece, and the when names that piece. Example: a device that offers the service under
        // another id gives service == null, so the answer is "Service … not found" and
        // notifications stay off.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(serviceUUID)
            val characteristic = service?.getCharacteristic(readUUID)
            val descriptor = characteristic?.getDescriptor(descriptorUUID)
            when {
                service == null -> answer(BleResponse.OnError("Service $serviceUUID not found"))
                characteristic == null -> answer(BleResponse.OnError("Read characteristic $readUUID not found"))
                descriptor == null -> answer(BleResponse.OnError("Descriptor $descriptorUUID not found"))
                else -> {
                    // Enabling locally only routes notifications to this callback; the descriptor
                    // write below tells the device to send them.
                    gatt.setCharacteristicNotification(characteristic, true)
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                    // OnConnected is answered as soon as the descriptor write is requested,
                    // without waiting for its result.
                    answer(BleResponse.OnConnected("Connected to $deviceAddress"))
                }
            }
        }

        // Pre-API 33 path: it reads the value off the characteristic and hands it to the
        // three-argument overload, so both paths parse the same way.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            onCharacteristicChanged(gatt, characteristic, characteristic.value)

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Notifications from any other characteristic are ignored; bytes are fed in arrival
            // order.
            if (characteristic.uuid == readUUID) value.forEach(readData::HAL_UART_RxCpltCallback)
        }

        // Each completed write answers once, with true only for GATT_SUCCESS.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            answer(BleResponse.OnResponseWrite(status == BluetoothGatt.GATT_SUCCESS))
    }

    override fun connect() {
        // OnLoading is always the first answer of a connect, even when an error follows.
        answer(BleResponse.OnLoading("Connecting to $deviceAddress"))
        try {
            // autoConnect false asks for a direct connection; getRemoteDevice throws for a string
            // that is not a valid Bluetooth address, and the catch below turns that into OnError.
            gatt = bluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(context, false, gattCallback)
        } catch (e: Exception) {
            answer(BleResponse.OnError("Connection to $deviceAddress failed", e))
        }
    }

    override fun writeToBle(request: Any) {
        val characteristic = gatt?.getService(serviceUUID)?.getCharacteristic(writeUUID)
        if (characteristic == null) {
            // A null gatt means connect() was never called or the link was closed; otherwise the
            // service or write characteristic is missing on the device.
            answer(BleResponse.OnError(if (gatt == null) "Not connected" else "Write characteristic $writeUUID not found"))
            return
        }
        // A ByteArray is sent as is; anything else is sent as the UTF-8 bytes of its toString(),
        // e.g. "MODE ROVER\r\n" gives 12 bytes.
        characteristic.value = request as? ByteArray ?: request.toString().toByteArray()
        // If the write cannot be queued, the failure is answered here because
        // onCharacteristicWrite will not run; a queued write is answered from that callback.
        if (gatt?.writeCharacteristic(characteristic) != true) answer(BleResponse.OnResponseWrite(false))
    }

    override fun disconnect() {
        // OnDisconnected comes later from onConnectionStateChange, not from this call.
        gatt?.disconnect()
    }

    override fun reconnect(): Boolean {
        // Returns false when there is no gatt, and OnReconnect is answered even then.
        val requested = gatt?.connect() ?: false
        answer(BleResponse.OnReconnect("Reconnecting to $deviceAddress"))
        return requested
    }

    override fun closeConnection() {
        // Releases the GATT client; clearing the field makes later writes answer "Not connected"
        // and reconnect return false.
        gatt?.close()
        gatt = null
        answer(BleResponse.OnConnectionClose("Connection to $deviceAddress closed"))
    }
}
