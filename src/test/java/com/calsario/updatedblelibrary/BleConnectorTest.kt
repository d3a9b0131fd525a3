/*
 * Robolectric tests that build a connector through BleBuilder, play the remote device through
 * shadow GATT objects, and check the ordered BleResponse answers the listener collects. Each test
 * calls connect(); deviceComesUp() then registers a service on the newest shadow gatt and raises
 * the connected state, which drives discovery and notification setup, and notify() injects bytes
 * as a notification. The assertions read responses right after each call, so they rely on answers
 * reaching the listener before the call returns under the default Dispatchers.Unconfined context.
 * JUnit makes a new instance per test, so responses starts empty in each test and is cleared
 * between phases within one.
 */
package com.calsario.updatedblelibrary

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.calsario.updatedblelibrary.Utils.BleResponse
import com.calsario.updatedblelibrary.Utils.BleResponseListener
import com.calsario.updatedblelibrary.Utils.OnSerialRead
import com.calsario.updatedblemodule.BleBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class BleConnectorTest {
    private val address = "00:11:22:33:44:55"
    private val serviceId = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    private val writeId = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
    private val readId = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
    private val descriptorId = "00002902-0000-1000-8000-00805f9b34fb"
    private val context = RuntimeEnvironment.getApplication()
    private val responses = mutableListOf<BleResponse>()
    private val listener = object : BleResponseListener {
        override fun onResponse(res: BleResponse) {
            responses += res
        }
    }

    @Before
    fun grantBluetooth() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * Passing null leaves setCoroutineContext uncalled, which is one of the missing-information
     * cases builderRejectsMissingInformation needs.
     */
    private fun builder(coroutineContext: CoroutineContext? = Dispatchers.Unconfined) = BleBuilder().builder()
        .withContext(context).setDeviceAddress(address).setServiceId(serviceId)
        .setReadCharacteristicId(readId).setWriteCharacteristicId(writeId).setDescriptorId(descriptorId)
        .setResponseHandler(listener).apply { coroutineContext?.let(::setCoroutineContext) }

    private fun latestGatt(): BluetoothGatt {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Every connect() adds a gatt to the shadow device for this address; last() picks the one
        // from the latest connect, which matters when a test connects several times.
        return shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
    }

    /** Plays the device: offers a UART service under the given id and brings the link up. */
    private fun deviceComesUp(offeredServiceId: String = serviceId): BluetoothGatt {
        val gatt = latestGatt()
        val service = BluetoothGattService(UUID.fromString(offeredServiceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val read = BluetoothGattCharacteristic(UUID.fromString(readId), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The descriptor is attached to the read characteristic, because that is where
        // onServicesDiscovered looks for it.
        read.addDescriptor(BluetoothGattDescriptor(UUID.fromString(descriptorId), 0))
        service.addCharacteristic(read)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(writeId), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        shadowOf(gatt).addDiscoverableService(service)
        // Raises the connected state, which makes the manager call discoverServices and find the
        // service added above.
        shadowOf(gatt).notifyConnection(address)
        return gatt
    }

    private fun notify(gatt: BluetoothGatt, text: String) {
        val read = gatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(readId))
        // Calls the three-argument callback directly, as API 33 and later would, with the text's
        // UTF-8 bytes.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, read, text.toByteArray())
    }

    @Test
    fun builderRejectsMissingInformation() {
        // There are four cases: a blank service id, a "null" descriptor id, a chain after a second
        // builder() call that sets only the address, and no coroutine context. Each must throw
        // IllegalArgumentException with the message "Invalid Information".
        for (broken in listOf(builder().setServiceId(" "), builder().setDescriptorId("null"),
                builder().builder().setDeviceAddress(address), builder(coroutineContext = null))) {
            assertEquals("Invalid Information", assertThrows(IllegalArgumentException::class.java) { broken.build() }.message)
        }
    }

    @Test
    fun connectTurnsOnNotificationsOrAnswersError() {
        builder().build().connect()
        val gatt = deviceComesUp()
        assertTrue(responses[0] is BleResponse.OnLoading)
        assertTrue(responses[1] is BleResponse.OnConnected)
        // Shows that the descriptor was written with ENABLE_NOTIFICATION_VALUE, the write that
        // turns notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        responses.clear()
        builder().build().connect()
        // Offering the service under the descriptor id leaves the expected service missing, so
        // answer 1, after OnLoading, is the not-found error.
        deviceComesUp(offeredServiceId = descriptorId)
        assertTrue(responses[1] is BleResponse.OnError)

        responses.clear()
        builder().build().connect()
        // Status 133 is not GATT_SUCCESS, so even a disconnected state answers OnError rather than
        // OnDisconnected.
        shadowOf(latestGatt().device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(responses[1] is BleResponse.OnError)
    }

    @Test
    fun oneNotificationGivesEachParsedAnswerInOrder() {
        builder().build().connect()
        val gatt = deviceComesUp()
        responses.clear()
        // One notification carries three frames. The NMEA sentence must keep its \r but lose \n,
        // the protocol frame must keep its $$$$ and #### markers, and the plain line must lose its
        // line end, giving exactly three answers.
        notify(gatt, "\$GPGGA,1*00\r\n\$\$\$\$abc####\r\nCommand accepted\r\n")
        val reads = responses.map { (it as BleResponse.OnResponseRead).response }
        assertTrue(reads[0] is OnSerialRead.onSerialNmeaRead)
        assertEquals("\$GPGGA,1*00\r", reads[0].data)
        assertTrue(reads[1] is OnSerialRead.onSerialProtocolRead)
        assertEquals("\$\$\$\$abc####", reads[1].data)
        assertTrue(reads[2] is OnSerialRead.onSerialResponseRead)
        assertEquals("Command accepted", reads[2].data)
        assertEquals(3, reads.size)
    }

    @Test
    fun writeLandsOnWriteCharacteristicOnlyWhenConnected() {
        val connector = builder().build()
        connector.write("MODE ROVER\r\n")
        // Before connect() the write answers a single OnError and nothing else.
        assertTrue(responses.single() is BleResponse.OnError)

        connector.connect()
        val gatt = deviceComesUp()
        responses.clear()
        connector.write("MODE ROVER\r\n")
        // The bytes reach the shadow gatt unchanged, and the completion is answered once with
        // isMessageSend true.
        assertArrayEquals("MODE ROVER\r\n".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        assertTrue((responses.single() as BleResponse.OnResponseWrite).isMessageSend)
    }

    @Test
    fun disconnectReconnectAndClose() {
        val connector = builder().build()
        connector.connect()
        val gatt = deviceComesUp()
        responses.clear()
        connector.disconnect()
        connector.reconnect()
        // disconnect, reconnect and close run back to back; only the first and last answers have
        // fixed places, so OnReconnect is checked with any.
        connector.connectionClose()
        assertTrue(responses[0] is BleResponse.OnDisconnected)
        assertTrue(responses.any { it is BleResponse.OnReconnect })
        assertTrue(responses.last() is BleResponse.OnConnectionClose)
        // connectionClose must also close the shadow gatt, not only answer.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun boundServiceConnectsReadsWritesAndDisconnects() {
        val service = (Robolectric.buildService(BleService::class.java).create().get()
            .onBind(Intent()) as BleService.SerialBinder).service
        service.attach(listener)
        // Unconfined starts connect at once on this thread, so the device can be brought up on the
        // next line; the job is cancelled at the end in case it is still running.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            service.connect(address, readId, writeId, serviceId, descriptorId)
        }
        val gatt = deviceComesUp()
        notify(gatt, "Command accepted\r\n")
        service.write("LOG\r\n")
        service.disConnect()
        job.cancel()
        // Exactly five answers must arrive in this order: connect gives two, then notify, write
        // and disConnect give one each.
        assertEquals(listOf("OnLoading", "OnConnected", "OnResponseRead", "OnResponseWrite", "OnDisconnected"),
            responses.map { it.javaClass.simpleName })
    }
}
