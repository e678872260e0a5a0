/*
 * Holds an IPv4 address, subnet mask, gateway and port, parsed from and encoded to a 14-byte
 * block. The block has three 4-byte addresses at offsets 0, 4 and 8, then a 2-byte port at offset
 * 12. Equality compares the raw address bytes and the port.
 */
package app.firmware;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

import app.model.ByteUtils;

import app.util.ByteArrays;

public class EthernetSettings implements Cloneable {
    private InetAddress ip;
    private InetAddress subnetMask;
    private InetAddress gateway;
    private int port;

    public EthernetSettings() {
        // Default values
        try {
            ip = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            subnetMask = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            gateway = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            port = 9150;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null whenever parse catches an exception, for example for a null array or one
     * shorter than 12 bytes.
     */
    public static EthernetSettings fromBytes(byte[] data) {
        EthernetSettings eth = new EthernetSettings();

        if (eth.parse(data)) {
            return eth;
        } else {
            return null;
        }
    }

    /**
     * Populate from byte array
     * @param data Byte array to be parsed
     * @return Success
     */
    private boolean parse(byte[] data) {
        try {
            byte[] buf4 = new byte[4];

            // Each address is stored byte-reversed, so bytes 1, 0, 168, 192 become 192.168.0.1.
            // buf4 is reused, so each address must be built before the next copy overwrites it.
            System.arraycopy(data, 0, buf4, 0, 4);
            ByteArrays.reverse(buf4);

            ip = Inet4Address.getByAddress(buf4);

            System.arraycopy(data, 4, buf4, 0, 4);
            ByteArrays.reverse(buf4);

            subnetMask = Inet4Address.getByAddress(buf4);

            System.arraycopy(data, 8, buf4, 0, 4);
            ByteArrays.reverse(buf4);

            gateway = Inet4Address.getByAddress(buf4);

            port = ByteUtils.bytesToUint16(data, 12);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public EthernetSettings clone() {
        EthernetSettings clone = null;

        try {
            // This is a shallow copy: the clone shares the same InetAddress objects and copies the
            // port.
            clone = (EthernetSettings) super.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return clone;
    }

    public byte[] toBytes() {
        byte[] data = new byte[14];

        // Each address passes through ByteUtils.ipv4Bytes and lands at the same offset parse reads
        // it from. The port passes through uint16ToBytes into the last two bytes.
        System.arraycopy(ByteUtils.ipv4Bytes(ip.getAddress()), 0, data, 0, 4);
        System.arraycopy(ByteUtils.ipv4Bytes(subnetMask.getAddress()), 0, data, 4, 4);
        System.arraycopy(ByteUtils.ipv4Bytes(gateway.getAddress()), 0, data, 8, 4);

        System.arraycopy(ByteUtils.uint16ToBytes(port), 0, data,  12, 2);

        return data;
    }

    public InetAddress getGateway() {
        return gateway;
    }

    public InetAddress getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true; //check for reference equality.
        if (!(other instanceof EthernetSettings)) return false; //type check and cast

        EthernetSettings eth = (EthernetSettings) other;

        return Arrays.equals(eth.ip.getAddress(), ip.getAddress()) &&
                Arrays.equals(eth.subnetMask.getAddress(), subnetMask.getAddress()) &&
                Arrays.equals(eth.gateway.getAddress(), gateway.getAddress()) && eth.port == port;
    }

    public InetAddress getSubnetMask() {
        return subnetMask;
    }

    public void setGateway(InetAddress gateway) {
        this.gateway = gateway;
    }

    public void setIp(InetAddress ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSubnetMask(InetAddress subnetMask) {
        this.subnetMask = subnetMask;
    }

    @Override
    public String toString() {
        String text = "";

        text += ("Ethernet Settings:\r\n");
        // substring(1) removes the leading slash that InetAddress.toString prints when the address
        // has no host name.
        text += ("  IP: " + ip.toString().substring(1));
        text += ("  Port: " + port + "\r\n");
        text += ("  Subnet Mask: " + subnetMask.toString().substring(1) + "\r\n");
        text += ("  Gateway: " + gateway.toString().substring(1));

        return text;
    }
}
