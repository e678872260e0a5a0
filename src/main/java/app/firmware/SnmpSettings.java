/*
 * Holds SNMP identity text (system name, location and contact) and three trap destination
 * addresses. It converts them to and from a run of six type-length-value fields. toBytes writes
 * the three strings as type 4 fields, then the three addresses as type 64 fields of length 4.
 * parse reads the six fields back in the same order, starting each field where the previous one
 * ended. fromBytes runs parse on a fresh instance and gives null if parsing throws anywhere.
 */
package app.firmware;

import app.model.ByteUtils;
import app.util.ByteArrays;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnmpSettings implements Cloneable {

    private String systemName = "";
    private String systemLocation = "";
    private String systemContact = "";
    private InetAddress trapIp1;
    private InetAddress trapIp2;
    private InetAddress trapIp3;

    public SnmpSettings() {
        try {
            // Each trap address starts as the all-zero IPv4 address, so toBytes, equals and
            // toString can run before any parse or setter. A four-byte array is a valid length for
            // getByAddress, so the catch only logs.
            trapIp1 = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            trapIp2 = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            trapIp3 = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SnmpSettings fromBytes(byte[] bytes, int start) {
        SnmpSettings settings = new SnmpSettings();
        // A failed parse can leave some fields filled and others at their defaults, so the whole
        // object is dropped and null is returned.
        if (settings.parse(bytes, start))
            return settings;
        else
            return null;
    }

    @Override
    public SnmpSettings clone() {
        try {
            // Object.clone copies the fields shallowly, so the clone shares the String and
            // InetAddress references.
            return (SnmpSettings) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] toBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 4);
        // The length counts encoded bytes in the platform default charset, not characters, and is
        // written as a single byte ahead of those bytes.
        bytes.add((byte) systemName.getBytes().length);
        bytes.addAll(Arrays.asList(ByteArrays.box(systemName.getBytes())));

        bytes.add((byte) 4);
        bytes.add((byte) systemLocation.getBytes().length);
        bytes.addAll(Arrays.asList(ByteArrays.box(systemLocation.getBytes())));

        bytes.add((byte) 4);
        bytes.add((byte) systemContact.getBytes().length);
        bytes.addAll(Arrays.asList(ByteArrays.box(systemContact.getBytes())));


        // Address fields use type 64 with a fixed length byte of 4, followed by the raw bytes from
        // getAddress.
        bytes.add((byte) 64);
        bytes.add((byte) 4);
        bytes.addAll(Arrays.asList(ByteArrays.box(trapIp1.getAddress())));

        bytes.add((byte) 64);
        bytes.add((byte) 4);
        bytes.addAll(Arrays.asList(ByteArrays.box(trapIp2.getAddress())));

        bytes.add((byte) 64);
        bytes.add((byte) 4);
        bytes.addAll(Arrays.asList(ByteArrays.box(trapIp3.getAddress())));
        return ByteArrays.unbox(bytes.toArray(new Byte[0]));
    }

    public String getSystemContact() {
        return systemContact;
    }

    public String getSystemLocation() {
        return systemLocation;
    }

    public String getSystemName() {
        return systemName;
    }

    public InetAddress getTrapIp1() {
        return trapIp1;
    }

    public InetAddress getTrapIp2() {
        return trapIp2;
    }

    public InetAddress getTrapIp3() {
        return trapIp3;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SnmpSettings))
            return false;
        SnmpSettings ss = (SnmpSettings) obj;
        // Addresses are compared by their raw bytes rather than as InetAddress objects, so a host
        // name attached to one address does not affect equality.
        return ss.systemName.equals(this.systemName) && ss.systemLocation.equals(this.systemLocation)
                && ss.systemContact.equals(this.systemContact)
                && Arrays.equals(ss.trapIp1.getAddress(), this.trapIp1.getAddress())
                && Arrays.equals(ss.trapIp2.getAddress(), this.trapIp2.getAddress())
                && Arrays.equals(ss.trapIp3.getAddress(), this.trapIp3.getAddress());
    }

    /**
     * Fields are read by position only; the type byte of each field is stored but never checked.
     * An out-of-range read or a bad address length throws. That makes parse return false, but
     * fields set before the failure keep their new values.
     */
    public boolean parse(byte[] bytes, int start) {
        try {
            TlvField tlv0 = new TlvField(bytes, start);
            // Text bytes go through filterText before decoding, and surrounding whitespace is
            // trimmed.
            this.systemName = ByteUtils.toText(ByteUtils.filterText(tlv0.value)).trim();
            TlvField tlv1 = new TlvField(bytes, tlv0.next);
            this.systemLocation = ByteUtils.toText(ByteUtils.filterText(tlv1.value)).trim();
            TlvField tlv2 = new TlvField(bytes, tlv1.next);
            this.systemContact = ByteUtils.toText(ByteUtils.filterText(tlv2.value)).trim();
            TlvField tlv3 = new TlvField(bytes, tlv2.next);
            // Inet4Address.getByAddress is the inherited InetAddress method, so it accepts a 4- or
            // 16-byte value and throws on any other length.
            this.trapIp1 = Inet4Address.getByAddress(tlv3.value);
            TlvField tlv4 = new TlvField(bytes, tlv3.next);
            this.trapIp2 = Inet4Address.getByAddress(tlv4.value);
            TlvField tlv5 = new TlvField(bytes, tlv4.next);
            this.trapIp3 = Inet4Address.getByAddress(tlv5.value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setSystemContact(String systemContact) {
        this.systemContact = systemContact;
    }

    public void setSystemLocation(String systemLocation) {
        this.systemLocation = systemLocation;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setTrapIp1(InetAddress trapIp1) {
        this.trapIp1 = trapIp1;
    }

    public void setTrapIp2(InetAddress trapIp2) {
        this.trapIp2 = trapIp2;
    }

    public void setTrapIp3(InetAddress trapIp3) {
        this.trapIp3 = trapIp3;
    }

    @Override
    public String toString() {
        return "SNMP Settings: \r\n" +
                "  System Name: " + systemName + "\r\n" +
                "  System Location: " + systemLocation + "\r\n" +
                "  System Contact: " + systemContact + "\r\n" +
                "  Trap IP#1: " + trapIp1.toString().substring(1) + "\r\n" +
                "  Trap IP#2: " + trapIp2.toString().substring(1) + "\r\n" +
                "  Trap IP#3: " + trapIp3.toString().substring(1);
    }

    /**
     * One field read from a byte array: one type byte, one unsigned length byte, then that many
     * value bytes; next points just past the value. For example, at start 10 with a length of 5,
     * the value is bytes 12 to 16 and next is 17.
     */
    private class TlvField {

        int type, length;
        byte[] value;
        int next;

        public TlvField(byte[] bytes, int start) {
            this.type = bytes[start + 0];
            // Masking with 0xFF gives a length from 0 to 255; a length byte of 0xC8 means 200, not
            // -56.
            this.length = bytes[start + 1] & 0xFF;
            this.value = new byte[this.length];
            // If the array ends before start + 2 + length, arraycopy throws, and parse turns that
            // into a false result.
            System.arraycopy(bytes, start + 2, this.value, 0, this.length);
            this.next = start + this.length + 2;
        }

    }

}
