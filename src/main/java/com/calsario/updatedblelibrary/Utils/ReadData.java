/*
 * Splits one incoming byte stream into four kinds of message and hands each finished one to a
 * SerialListener. Each call to HAL_UART_RxCpltCallback runs the byte through four parsers in turn:
 * NMEA lines that start with '$' and three header characters, frames wrapped in four '$' and four
 * '#', binary u-blox packets starting 0xB5 0x62, and text lines checked for Comnav replies. Their
 * counters, buffers and flags are static fields of UartDataCapture, so all ReadData instances
 * share one parse state and bytes must arrive in stream order.
 * SendCommandCheckResponseUntilTimeout waits on ComnavResponse, which the Comnav line check sets.
 */
package com.calsario.updatedblelibrary.Utils;

import android.util.Log;

import static com.calsario.updatedblelibrary.Utils.UartDataCapture.*;

public class ReadData {
    /**
     * May be null; every dispatch checks it, so with no listener the parsers still advance but
     * finished messages are dropped.
     */
    SerialListener   serialListener;
    public  ReadData(SerialListener listener) {
        serialListener = listener;

    }
    /**
     * One byte can feed several parsers at once; '$', for example, advances both the NMEA and the
     * four-'$' frame parsers, and none of the parsers stops the others from seeing it.
     */
    public void HAL_UART_RxCpltCallback(byte receivedByte) {

        // A byte of 0x80 or more becomes a char from U+FF80 up, so c only equals ASCII marks for
        // ASCII bytes; the u-blox and Comnav parts compare receivedByte instead.
        char c = (char) receivedByte;

        // NMEA Packet Capture
        if (c == '$' && byteCount == 0) {
            // '$' opens a line only when nothing is pending; mid-line it falls through to the
            // branches below.
            dataBuffer[byteCount++] = c;
        } else if (byteCount == 1) {
            // The second character must be G, P or B; anything else drops the '$' and waits for
            // the next one.
            if (c == 'G' || c == 'P' || c == 'B') {
                dataBuffer[byteCount++] = c;
            } else {
                byteCount = 0;
            }
        } else if (byteCount == 2) {
            // The third character is taken without a check, and the three header characters, e.g.
            // "$GP", are copied into stringBuilder only now.
            dataBuffer[byteCount] = c;
            stringBuilder.append(dataBuffer[byteCount - 2]);
            stringBuilder.append(dataBuffer[byteCount - 1]);
            stringBuilder.append(c);
            byteCount++;
            headerMatched = true;
        } else if ((receivedByte == '\r' || receivedByte == '\n') && headerMatched) {

            if (byteCount > 0) {
                headerMatched = false;
                newPacketReceived = true;

                // The terminator itself ends the emitted text, e.g. "$GPGGA,...\r"; a following
                // '\n' then finds headerMatched false and is ignored.
                stringBuilder.append(c);

                if (serialListener != null) {
                    Log.d("TAG", "BLE: " + stringBuilder.toString());
                    serialListener.onSerialNmeaRead(stringBuilder.toString());
                }
                stringBuilder.setLength(0);
                byteCount = 0;
            }
        } else if (headerMatched) {
            // Past 250 stored characters the rest of the line is dropped, but the shortened line
            // is still emitted at the terminator.
            if (byteCount < dataBuffer.length) {
                dataBuffer[byteCount++] = c;
                stringBuilder.append(c);
            }
        }
        //Protocol reception
        if (c == '$') {
            // '$' breaks any run of '#', as any payload character does, so a footer must be four
            // '#' in a row.
            bleDatafootercount = 0;
            // Exactly four consecutive '$' open a frame; any other run of '$' drops the frame so far.
            bleDataheadercount++;
            if (bleDataheadercount == 4) {
                // The first three '$' of the run cleared the builder in the else branch below, so
                // all four are written here together and the byte count starts at 4.
                protocolBuilder.append(c);
                protocolBuilder.append(c);
                protocolBuilder.append(c);
                protocolBuilder.append(c);
                bleDataheaderMatched = true;
                bleDatabyteCount = 4;
            } else {
                bleDataheaderMatched = false;
                protocolBuilder.setLength(0);
            }
        } else if (c == '#' && bleDataheaderMatched) {
            // Inside a frame '#' breaks a run of '$' and is kept as payload even when fewer than
            // four arrive in a row.
            bleDataheadercount = 0;
            bleDatafootercount++;
            protocolBuilder.append(c);
            bleDatabyteCount++;

            // Example: "$$$$AB####" is emitted whole, header and footer included, then the frame
            // counters are cleared.
            if (bleDatafootercount == 4) {
                if (bleDatabyteCount > 0) {
                    bleDataheaderMatched = false;
                    bleDatanewPacketReceived = true;
                    if (serialListener != null) {
                        Log.d("TAG", "BLE: " + protocolBuilder.toString());
                        serialListener.onSerialProtocolRead(protocolBuilder.toString());
                    }

                    bleDatabyteCount = 0;
                    protocolBuilder.setLength(0);
                    bleDatafootercount = 0;
                }
            }
        } else if (bleDataheaderMatched) {
            bleDatafootercount = 0;
            bleDataheadercount = 0;
            // Other payload characters stop being stored after 250, though '#' characters are
            // still appended.
            if (bleDatabyteCount < bleDatabuffersize) {
                protocolBuilder.append(c);
                bleDatabyteCount++;
            }
        } else {
            // Outside a frame any character other than '$' breaks a partial run of '$'.
            bleDataheadercount = 0;
        }

        // Ublox Packet error response
        if (receivedByte == (byte) 0xB5 && !ubloxPacketheaderMatched && !ubloxPacketnewPacketReceived) {
            ubloxPacketbyteCount = 0;
            ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
            ubloxPacketbyteCount++;
        } else if (ubloxPacketbyteCount == 1 && receivedByte == 0x62) {
            ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
            ubloxPacketbyteCount++;
        } else if (ubloxPacketbyteCount == 2) {
            ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
            ubloxPacketbyteCount++;
        } else if (ubloxPacketbyteCount == 3) {
            // Index 2 holds the byte after 0x62; when it is 0x02 and this byte is 0x13 or 0x15,
            // the packet is dropped before its length is read.
            if (ubloxPacketdataBuffer[ubloxPacketbyteCount - 1] == 0x02 && (receivedByte == 0x13 || receivedByte == 0x15)) {
                new UartDataCapture().UbloxPacket_reset();
            } else {
                ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
                ubloxPacketbyteCount++;
            }
        } else if (ubloxPacketbyteCount == 4) {
            ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
            ubloxPacketbyteCount++;
            // The length field is little-endian: low byte here, high byte next, e.g. 0x10 then
            // 0x00 gives 16.
            ubloxPacketpacketLength = receivedByte & 0xFF;
        } else if (ubloxPacketbyteCount == 5) {
            ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
            ubloxPacketbyteCount++;
            ubloxPacketpacketLength |= ((receivedByte & 0xFF) << 8);

            // A packet fills length + 8 bytes at indices 0 to length + 7, so the two checks
            // together allow lengths up to 242 and keep every write inside the 250-byte arrays;
            // longer packets are dropped.
            if (ubloxPacketpacketLength + 7 < ubloxPacketdataBuffer.length
                    && ubloxPacketpacketLength + 7 <= ubloxPacketcapturedPacket.length) {
                ubloxPacketheaderMatched = true;
            } else {
                new UartDataCapture().ubloxPacketUbloxPacket_reset();
            }
        } else if (ubloxPacketheaderMatched) {
            // Starting at byteCount 6 this stores indices 6 to length + 6, and the next byte, at
            // index length + 7, is the last. For length 16: indices 6 to 22, then 23, giving 24
            // bytes: 6 header, 16 payload, 2 trailing.
            if ((ubloxPacketbyteCount - 5) < (ubloxPacketpacketLength + 2)) {
                ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;
                ubloxPacketbyteCount++;
            } else {
                ubloxPacketdataBuffer[ubloxPacketbyteCount] = receivedByte;

                ubloxPacketcapturedPacketLength = ubloxPacketpacketLength + 8;
                System.arraycopy(ubloxPacketdataBuffer, 0, ubloxPacketcapturedPacket, 0, ubloxPacketcapturedPacketLength);

                if (serialListener != null) {
                    Log.d("TAG", "BLE: " + new String(ubloxPacketcapturedPacket));
                    // The listener gets the shared 250-byte array. Only its first length + 8 bytes
                    // belong to this packet, and the next packet overwrites it.
                    serialListener.onSerialResponseRead(ubloxPacketcapturedPacket);
                }

                ubloxPacketbyteCount = 0;
                ubloxPacketheaderMatched = false;
                ubloxPacketnewPacketReceived = false;
            }
        }
// Comnav Response error response
        if (receivedByte == '\n' || receivedByte == '\r') {
            String data = new String(comnavErrorDataBuffer);
            if (data.contains("#REFSTATIONA")) {
                ComnavResponse = 3;
                if (serialListener != null) {
                    // In each matched branch the listener gets a fresh copy holding just the
                    // line's bytes, without the terminator.
                    byte[] comnavDataBuffer = new byte[comnavErrorbyteCount];
                    System.arraycopy(comnavErrorDataBuffer, 0, comnavDataBuffer, 0, comnavErrorbyteCount);
                    Log.d("TAG", "BLE: " + new String(comnavDataBuffer));
                    serialListener.onSerialResponseRead(comnavDataBuffer);
                }
                // The code goes back to -1 right after the listener returns;
                // SendCommandCheckResponseUntilTimeout ends its wait on any nonzero value, so
                // seeing either the code or -1 stops it.
                ComnavResponse = -1;
            } else if (data.contains("#PSRDOPA")) {
                ComnavResponse = 4;
                if (serialListener != null) {
                    byte[] comnavDataBuffer = new byte[comnavErrorbyteCount];
                    System.arraycopy(comnavErrorDataBuffer, 0, comnavDataBuffer, 0, comnavErrorbyteCount);
                    Log.d("TAG", "BLE: " + new String(comnavDataBuffer));
                    serialListener.onSerialResponseRead(comnavDataBuffer);
                }
                ComnavResponse = -1;
            } else if (data.contains("Error")) {
                ComnavResponse = 1;
                if (serialListener != null) {
                    byte[] comnavDataBuffer = new byte[comnavErrorbyteCount];
                    System.arraycopy(comnavErrorDataBuffer, 0, comnavDataBuffer, 0, comnavErrorbyteCount);
                    Log.d("TAG", "BLE: " + new String(comnavDataBuffer));
                    serialListener.onSerialResponseRead(comnavDataBuffer);
                }
                ComnavResponse = -1;
            } else if (data.contains("Command accepted")) {
                ComnavResponse = 2;
                if (serialListener != null) {
                    byte[] comnavDataBuffer = new byte[comnavErrorbyteCount];
                    System.arraycopy(comnavErrorDataBuffer, 0, comnavDataBuffer, 0, comnavErrorbyteCount);
                    Log.d("TAG", "BLE: " + new String(comnavDataBuffer));
                    serialListener.onSerialResponseRead(comnavDataBuffer);
                }
                ComnavResponse = -1;
            }
            // The next check reads the whole array, so bytes left from a longer earlier line would
            // otherwise stay past the new end and could match again. A CR followed by LF thus
            // yields an empty second line that matches nothing.
            for (int i = 0; i < comnavErrorDataBuffer.length; i++) {
                comnavErrorDataBuffer[i] = 0;
            }
            comnavErrorbyteCount = 0;
        } else {
            // Bytes past 250 in one line are dropped.
            if (comnavErrorbyteCount < comnavErrorDataBuffer.length) {
                comnavErrorDataBuffer[comnavErrorbyteCount++] = receivedByte;
            }
        }


    }

    /**
     * Blocks the calling thread, polling about once per millisecond up to value times while
     * ComnavResponse stays 0. Any other value ends the wait, and value <= 0 returns at once. The
     * reset to 0 comes first, so only a response arriving after the call counts. An interrupt is
     * printed and ends the wait, with the thread's interrupt flag set again.
     */
    public static void SendCommandCheckResponseUntilTimeout(int value) {
        UartDataCapture.ComnavResponse = 0;

        while (value > 0) {
            if (UartDataCapture.ComnavResponse == 0) {
                value--;
                try {
                    Thread.sleep(1); // Sleep for 1 millisecond

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }


            } else if (UartDataCapture.ComnavResponse == 1) {
                Log.d("TAG", "SendCommandCheckResponseUntilTimeout: if " + new String(UartDataCapture.comnavErrorDataBuffer));


                break;
            } else if (UartDataCapture.ComnavResponse == 2) {
                Log.d("TAG", "SendCommandCheckResponseUntilTimeout: else if " + new String(UartDataCapture.comnavErrorDataBuffer));

                break;
            } else {
                // Reached for -1, written right after each matched line, and for 3 or 4, so any
                // reply ends the wait.
                break;
            }
        }


    }
}
