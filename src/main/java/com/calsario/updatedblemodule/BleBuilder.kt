/*
 * Collects the connection settings for a BleConnector through chained setters, then checks them
 * all in build(). Each setter stores one value and returns the same builder, so calls can be
 * chained in any order. build() must come after all eight settings have been supplied, or it
 * throws IllegalArgumentException. The builder keeps its state after build(), so one instance can
 * produce several connectors.
 */
package com.calsario.updatedblemodule

import android.content.Context
import com.calsario.updatedblelibrary.BleConnector
import com.calsario.updatedblelibrary.Utils.BleResponseListener
import com.calsario.updatedblelibrary.Utils.checkString
import kotlin.coroutines.CoroutineContext

class BleBuilder {

    private var context: Context? = null
    private var responseHandler: BleResponseListener? = null
    private var deviceAddress: String? = null
    private var coroutineContext: CoroutineContext? = null
    /**
     * Ids are only checked for being blank or the text "null". For example, setServiceId("null")
     * makes build() throw, while any other text passes unchecked.
     */
    private var descriptorId: String? = null
    private var serviceId: String? = null
    private var readCharacteristicId: String? = null
    private var writeCharacteristicId: String? = null





    /**
     * Clears only the device address and context. The handler, coroutine context and ids keep
     * their earlier values, so a reused builder needs both cleared fields set again before
     * build().
     */
    fun builder(): BleBuilder {
        // Reset the device address and context
        deviceAddress = null
        context = null
        return this
    }

    // Set the application context
    fun withContext(context: Context): BleBuilder {
        this.context = context
        return this
    }

    // Set the response handler
    fun setResponseHandler(responseHandler: BleResponseListener): BleBuilder {
        this.responseHandler = responseHandler
        return this
    }

    // Set the device address
    fun setDeviceAddress(input: String): BleBuilder {
        deviceAddress = input
        return this
    }

    fun setCoroutineContext(context: CoroutineContext): BleBuilder {
        this.coroutineContext = context
        return this
    }

    fun setDescriptorId(descriptor: String): BleBuilder {
        this.descriptorId = descriptor
        return this
    }

    fun setServiceId(serviceId: String): BleBuilder {
        this.serviceId = serviceId
        return this
    }

    fun setReadCharacteristicId(readChar: String): BleBuilder {
        this.readCharacteristicId = readChar
        return this
    }

    fun setWriteCharacteristicId(writeChar: String): BleBuilder {
        this.writeCharacteristicId = writeChar
        return this
    }





    fun build(): BleConnector {
        // Reads each field once into a local, and the same locals are checked and then passed to
        // the constructor.
        val inputAddress = deviceAddress
        val descriptor = descriptorId
        val service = serviceId
        val rChar = readCharacteristicId
        val wChar = writeCharacteristicId
        val con = context
        val coroutineCon = coroutineContext

        // Any blank or "null" id, or a missing context, coroutine context or response handler,
        // rejects the build with IllegalArgumentException.
        if (checkString(inputAddress) || checkString(descriptor) || checkString(service) || checkString(
                wChar
            ) || checkString(rChar) || con == null || coroutineContext == null
            || responseHandler == null) {
            throw IllegalArgumentException("Invalid Information")
        } else {

            // Every value here passed the check above, so none of the !! assertions throws.
            return BleConnector(
                context = con,
                deviceAddress = inputAddress!!,
                readCharacteristic = rChar!!,
                writeCharacteristic = wChar!!,
                serviceUUIDId = service!!,
                descriptorId = descriptor!!,
                coroutineContext = coroutineCon!!,
                responseHandler = responseHandler!!
            )

        }
    }


}
