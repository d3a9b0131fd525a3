/*
 * Sealed set of events delivered to a BleResponseListener; a when over BleResponse can be
 * exhaustive, and read events wrap an OnSerialRead.
 */
package com.calsario.updatedblelibrary.Utils

sealed class BleResponse {
    class OnLoading(
        val message: String
    ) : BleResponse()

    class OnConnected(
        val message: String
    ) : BleResponse()


    class OnResponseRead(
        val response: OnSerialRead
    ) : BleResponse()

    class OnResponseWrite(
        val isMessageSend: Boolean
    ) : BleResponse()


    /**
     * The throwable defaults to null, so an error may carry only a message.
     */
    class OnError(
        val message: String,
        val throwable: Throwable? = null
    ) : BleResponse()

    class OnDisconnected(
        val message: String
    ) : BleResponse()

    class OnReconnect(
        val message: String
    ):BleResponse()

    class OnConnectionClose(
        val message: String
    ):BleResponse()
}
