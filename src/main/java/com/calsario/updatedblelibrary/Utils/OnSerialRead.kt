/*
 * Sealed wrapper for serial data read over BLE; data is nullable and can be reassigned after
 * construction.
 */
package com.calsario.updatedblelibrary.Utils

sealed class OnSerialRead(var data: String?) {
    class onSerialResponseRead(data: String?) : OnSerialRead(data)

    // this is protocol response
    class onSerialProtocolRead(data: String?) : OnSerialRead(data)

    class onSerialNmeaRead(data: String?) : OnSerialRead(data)


}
