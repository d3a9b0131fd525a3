/*
 * Callbacks ReadData uses to hand over each finished NMEA line, response or frame.
 */
package com.calsario.updatedblelibrary.Utils;

public interface SerialListener {

    public void onSerialNmeaRead(String nmea);

    public void onSerialResponseRead(byte[] response);

    public void onSerialProtocolRead(String protocol);

}
