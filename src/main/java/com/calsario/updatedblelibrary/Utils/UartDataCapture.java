/*
 * Holds the parse state for ReadData as public static fields: a counter, buffer and flags for each
 * of the NMEA, four-'$' frame, u-blox and Comnav parsers, plus ComnavResponse, which ReadData
 * writes and SendCommandCheckResponseUntilTimeout polls. Being static, the state is one per
 * process and lasts between calls; the two instance methods also touch only static fields.
 */
package com.calsario.updatedblelibrary.Utils;

public class UartDataCapture{

    public static int byteCount = 0;
    public static boolean headerMatched;
    public static boolean newPacketReceived;
    public static StringBuilder stringBuilder = new StringBuilder();
    /**
     * Holds up to 250 characters of the current NMEA line; byteCount is the next free index.
     */
    public static char[] dataBuffer = new char[250];

    public static char ubloxPacketheader, ubloxPacketfooter;
    public static int ubloxPacketbyteCount = 0;
    public static boolean ubloxPacketheaderMatched = false;
    public static byte[] ubloxPacketcapturedPacket = new byte[250];
    public static boolean ubloxPacketnewPacketReceived = false;
    public static int ubloxPacketpacketCaptureTimeout, ubloxPacketpacketLength, ubloxPacketcapturedPacketLength;
    public static StringBuilder  ubloxPacketstringBuilder = new StringBuilder();
    /**
     * Raw u-blox packet being captured, header at indices 0 to 5; ubloxPacketcapturedPacket
     * receives a copy of each finished packet.
     */
    public static byte []ubloxPacketdataBuffer = new byte[250];
    public static StringBuilder protocolBuilder = new StringBuilder();
    public static char bleDataheader, bleDatafooter;
    public static char[] bleDatadataBuffer = new char[250];
    public  static int bleDatabyteCount = 0;
    public static int bleDatabuffersize = 250;
    public static int bleDataheadercount, bleDatafootercount;
    public static int debug_en = 0;
    public static boolean bleDataheaderMatched;
    public static boolean bleDatanewPacketReceived = false;

    public static StringBuilder comnavBuilder = new StringBuilder();
    public static int comnavbyteCount = 0;
    public static boolean comnavHeaderMatch = false;

    public static char []comnavDataBuffer = new char[250];
    public static StringBuilder  comnavErrorBuilder = new StringBuilder();
    public static int comnavErrorbyteCount = 0;
    /**
     * -1 when idle, 0 while a command waits, then 1 for "Error", 2 for "Command accepted", 3 for
     * "#REFSTATIONA" and 4 for "#PSRDOPA".
     */
    public static int ComnavResponse = -1;
    public static String expectedResponse  = "";
    public static boolean comnavErrorHeaderMatch = false;
    /**
     * Bytes of the current Comnav line; ReadData zeroes it after each CR or LF.
     */
    public static byte []comnavErrorDataBuffer = new byte[250];


    /**
     * Drops the u-blox packet being captured: clears its byte count and flags.
     */
    public void UbloxPacket_reset()
    {
        ubloxPacketbyteCount = 0;
        ubloxPacketheaderMatched = false;
        ubloxPacketnewPacketReceived = false;
    }
    /**
     * Clears the u-blox byte count, match and received flags.
     */
    public void ubloxPacketUbloxPacket_reset()
    {
        ubloxPacketbyteCount = 0;
        ubloxPacketheaderMatched = false;
        ubloxPacketnewPacketReceived = false;
    }


}
