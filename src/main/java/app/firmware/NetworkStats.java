/*
 * Holds one node's radio link counters decoded from a 48-byte block, with helpers that print them
 * for display and as CSV. parse fills every counter from consecutive 32-bit fields. The getters
 * add thousands separators, while formatCsvRow writes plain numbers in the column order given by
 * getCsvHeader.
 */
package app.firmware;

import java.util.Locale;

import app.model.ByteUtils;

public class NetworkStats {
    private String nickname;
    private int addr;
    /**
     * Counters are longs, so unsigned 32-bit values up to 4,294,967,295 stay positive.
     */
    private long txDataPktCount;
    private long rxDataPktCount;
    private long txCmdPktCount;
    private long rxCmdPktCount;
    private long csmaFailCount;
    private long csmaNoAckCount;
    private long rxDataBcastCount;
    private long txDataBcastCount;
    private long badCrcCount;
    private long badFchCount;
    private long txTestBaudRate;
    private long rxTestBaudRate;

    /**
     * The no-argument form gives an all-zero record with an empty nickname, which parse then
     * overwrites field by field.
     */
    public NetworkStats() {
        nickname = "";
        addr = 0;
        txDataPktCount = 0;
        rxDataPktCount = 0;
        txCmdPktCount = 0;
        rxCmdPktCount = 0;
        csmaFailCount = 0;
        csmaNoAckCount = 0;
        rxDataBcastCount = 0;
        txDataBcastCount = 0;
        badCrcCount = 0;
        badFchCount = 0;
        txTestBaudRate = 0;
        rxTestBaudRate = 0;
    }

    /**
     * Column order here must stay in step with the argument order in formatCsvRow, so adding a
     * counter means editing both.
     */
    public static String getCsvHeader() {
        return "Nickname,Addr,TxDataPktCount,RxDataPktCount,TxCmdPktCount,RxCmdPktCount,CsmaFailCount,CsmaNoAckCount,RxDataBcastCount,TxDataBcastCount,BadCrcCount,BadFchCount,TxTestBaudRate,RxTestBaudRate";
    }

    /**
     * Returns null for null input or fewer than 48 bytes, and bytes beyond the 48th are ignored.
     * The addr field comes from the channel argument, not from the byte block.
     */
    public static NetworkStats parse(byte[] bytes, String nickname, byte channel) {
        NetworkStats s = null;

        if ( (bytes != null) && (bytes.length >= 48) ) {
            s = new NetworkStats();

            s.nickname = nickname;
            // The channel byte is widened as an unsigned value, so 0xFF becomes 255.
            s.addr = channel & 0xFF;

            // Twelve counters sit at offsets 0, 4 and so on up to 44, so the last one ends exactly
            // at byte 48.
            s.txDataPktCount = ByteUtils.readUInt32(bytes, 0);
            s.rxDataPktCount = ByteUtils.readUInt32(bytes, 4);
            s.txCmdPktCount = ByteUtils.readUInt32(bytes, 8);
            s.rxCmdPktCount = ByteUtils.readUInt32(bytes, 12);
            s.csmaFailCount = ByteUtils.readUInt32(bytes, 16);
            s.csmaNoAckCount = ByteUtils.readUInt32(bytes, 20);
            s.rxDataBcastCount = ByteUtils.readUInt32(bytes, 24);
            s.txDataBcastCount = ByteUtils.readUInt32(bytes, 28);
            s.badCrcCount = ByteUtils.readUInt32(bytes, 32);
            s.badFchCount = ByteUtils.readUInt32(bytes, 36);
            s.txTestBaudRate = ByteUtils.readUInt32(bytes, 40);
            s.rxTestBaudRate = ByteUtils.readUInt32(bytes, 44);
        }

        return s;
    }

    public String getBadCrcCount() {
        // Grouped output, so 1234567 shows as "1,234,567".
        return String.format(Locale.US, "%,d", badCrcCount);
    }

    public String getBadFchCount() {
        return String.format(Locale.US, "%,d", badFchCount);
    }

    public String getCsmaFailCount() {
        return String.format(Locale.US, "%,d", csmaFailCount);
    }

    public String getCsmaNoAckCount() {
        return String.format(Locale.US, "%,d", csmaNoAckCount);
    }

    public String formatCsvRow() {
        // No grouping here, because a comma inside a number would split it into extra CSV columns.
        // The nickname, the address and twelve counters give fourteen fields, matching the header.
        return String.format(Locale.US, "%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                nickname,
                addr,
                txDataPktCount,
                rxDataPktCount,
                txCmdPktCount,
                rxCmdPktCount,
                csmaFailCount,
                csmaNoAckCount,
                rxDataBcastCount,
                txDataBcastCount,
                badCrcCount,
                badFchCount,
                txTestBaudRate,
                rxTestBaudRate
        );
    }

    public String getNickname() {
        return nickname;
    }

    public String getTxDataPktCount() {
        return String.format(Locale.US, "%,d", txDataPktCount);
    }

    public String getTxTestBaudRate() {
        return String.format(Locale.US, "%,d", txTestBaudRate);
    }
}
