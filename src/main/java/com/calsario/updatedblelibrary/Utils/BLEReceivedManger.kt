/*
 * Declares write, connection and reconnect operations a BLE manager must implement.
 */
package com.calsario.updatedblelibrary.Utils

interface BLEReceivedManger {

    fun writeToBle(request: Any)
    fun closeConnection()
    fun connect()
    fun disconnect()
    fun reconnect():Boolean
}
