/*
 * Robolectric tests of DeviceManager's packet handling in which the test plays the device. The
 * nested Link captures each outgoing packet, and replies go in through processPacket. exchange
 * runs one request end to end: it clears the capture, enqueues a bundle, compares the sent hex and
 * returns what the bundle listener received. frames builds the expected segmented packets, and
 * connect sets up a link for a scan entry of a chosen model. The timeout case advances the main
 * Looper's clock instead of waiting.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.ble.DeviceManager.ControllerType;
import app.ble.DeviceManager.DeviceModel;
import app.firmware.ButtonInfo;
import app.firmware.QuietTimeSettings;
import app.model.CallCode;
import app.model.Version;
import app.scan.BluetoothDeviceEntry;
import config.ConfigSet;
import config.ConfigSet.Parameter;

/** Expected bytes follow the framing in device.md 2.1: sequence 0x1E, replies with direction 01. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    /**
     * Target of the requests below; their expected packets start with 0x3E.
     */
    private static final CallCode BUTTON = CallCode.PEDESTRIAN_62;

    @Test
    public void splitsRequestsAndJoinsMultiPacketReplies() {
        byte[] data = new byte[199];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The leading 7 is the config byte passed to requestSetConfigData, followed by 199
        // counting bytes, so a lost or misplaced chunk changes the compared hex.
        byte[] payload = concat(new byte[]{7}, data);
        byte[] name = "Crosswalk at Main Street and Fifth Ave".getBytes();

        for (DeviceModel model : new DeviceModel[]{DeviceModel.iNav, DeviceModel.iNS}) {
            Link link = connect(model);
            for (int size : new int[]{20, 180}) {
                // The assertion below passes only if the manager splits at this size exactly as
                // frames does.
                link.setMaxPacketSize(size);
                List<byte[]> frames = frames(0x3E, 0x00, 0x0B, payload, size, false);
                // At size 20 the first packet carries 20 - 6 = 14 bytes and each later one 16: 1 +
                // (200 - 14 + 15) / 16 = 13; at 180 it is 1 + (200 - 174 + 175) / 176 = 2.
                assertEquals(size == 20 ? 13 : 2, frames.size());
                exchange(link, link.requestSetConfigData(BUTTON, (byte) 7, data), hex(frames), bytes("3E 5E 0B 01"));
            }
            // The reply comes in 20-byte packets; an M1 sends the length field reversed.
            List<byte[]> reply = frames(0x3E, 0x40, 0x09, concat(new byte[]{1}, name), 20, model == DeviceModel.iNav);
            // The reply payload is status 1 plus the 38-byte name, 39 bytes, which arrive as 14,
            // 16 and 9 bytes and must be joined before parsing.
            ArrayList<Response> got = exchange(link, link.requestPbsName(BUTTON), "3E 1E 09", reply.toArray(new byte[0][]));
            assertEquals(model.name(), new String(name), link.parsePbsName(got));
        }
    }

    @Test
    public void matchesRepliesByGroupAndTimesOut() {
        Link link = connect(DeviceModel.iNS);
        // A reply of another group reaches no listener.
        assertNull(exchange(link, link.requestGetVersion(BUTTON), "3E 1E 01", bytes("3E 5E 09 01 41")));

        // Codes above 128 name the same group (0x81 is GetVersion).
        Response version = exchange(link, link.requestGetVersion(BUTTON), "3E 1E 01", bytes("3E 5E 81 01 02 00 05 00")).get(0);
        assertEquals(DeviceCommand.GetVersion, version.getType());
        // The byte after the command, 01, reads as Success, and getPayload holds only the bytes
        // after it.
        assertEquals(StatusCode.Success, version.getResult());
        assertArrayEquals(bytes("02 00 05 00"), version.getPayload());

        // A 7A FE reply reaches the pending name request even though its command differs.
        Response invalid = exchange(link, link.requestPbsName(BUTTON), "3E 1E 09", bytes("3E 5E 7A FE")).get(0);
        assertEquals(DeviceCommand.InvalidCommand, invalid.getType());
        assertEquals(StatusCode.InvalidCommandId, invalid.getResult());

        AtomicReference<ArrayList<Response>> late = new AtomicReference<>();
        // enqueueBundle is called directly because exchange would return before any timeout; no
        // reply is fed.
        link.enqueueBundle(new TransmissionBundle().addTransmission(link.requestGetVersion(BUTTON)).setListener(late::set));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(late.get());
        // Nothing after 4 s and a result by 7 s puts the timeout above 4 s and no later than 7 s;
        // the Timeout response keeps the request's command and target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Response timeout = late.get().get(0);
        assertEquals(StatusCode.Timeout, timeout.getResult());
        assertEquals(DeviceCommand.GetVersion, timeout.getType());
        assertTrue(timeout.getId().matches(BUTTON));
    }

    @Test
    public void parsesTheStartUpRepliesOfAButtonOnAC2Controller() {
        Link link = connect(DeviceModel.iNS);
        link.setMaxPacketSize(180);
        List<String> messages = new ArrayList<>();
        link.setMessageListener((message, payload) -> messages.add(message));
        // The password goes out as its ASCII bytes after command 0x11.
        link.login("abc");
        assertEquals("3E 1E 11 61 62 63", hex(link.sent));
        link.processPacket(bytes("3E 5E 11 01 1E"));
        assertEquals(Arrays.asList("CORRECT_PASSWORD"), messages);
        link.sent.clear();
        AtomicBoolean done = new AtomicBoolean();
        link.loadDeviceState(() -> done.set(true));

        // Host 0x3F's 0x48 reply yields 2 buttons; each serial appears byte-reversed against
        // getRaw, and phase FF is read as 0.
        byte[] plc = concat(bytes("3F 5E 48 01 02 06 05 04 03 02 01 02"), "North side button 1".getBytes(), bytes("05"),
                bytes("26 25 24 23 22 21 FF"), "South side button 2".getBytes(), bytes("07"));
        // Each reply answers the request in the same position of the sent list checked below; both
        // 0x75 requests get 7A FE, and loading still completes.
        for (byte[] reply : Arrays.asList(
                bytes("3E 5E 18 01 33 01 02 03 04 05 06"), // type 0x33: C2 controller, M2 button
                bytes("3E 5E 01 01 02 00 05 00"), bytes("3E 5E 09 01 4E 31"), bytes("3E 5E 7A FE"), bytes("3E 5E 7A FE"),
                bytes("3F 5E 18 01 33 11 12 13 14 15 16"), bytes("3F 5E 01 01 03 00 0A 00"), plc)) {
            link.processPacket(reply);
        }

        assertEquals("3E 1E 18 | 3E 1E 01 | 3E 1E 09 | 3E 1E 75 02 00 01 | 3E 1E 75 13 00 | 3F 1E 18 | 3F 1E 01 | 3F 1E 48", hex(link.sent));
        assertTrue(done.get());
        ButtonInfo self = link.getSelectedButton();
        assertEquals(ControllerType.iN2, link.getControllerType());
        assertEquals(DeviceModel.iNS, self.getModel());
        assertArrayEquals(bytes("01 02 03 04 05 06"), self.getSerialNumber().getRaw());
        // Version bytes are read as two little-endian 16-bit numbers: 02 00 05 00 gives 2.5, and
        // 03 00 0A 00 gives 3.10.
        assertEquals(new Version(2, 5), self.getFirmwareVersion());
        // The 0x3F device-info reply fills the host fields, not the selected button's.
        assertArrayEquals(bytes("11 12 13 14 15 16"), link.getHostDeviceInfo().getRaw());
        assertEquals(new Version(3, 10), link.getDeviceVersion());

        // Sorted by phase: the other button (no phase) first, then the connected one (phase 2).
        assertEquals(2, link.getButtons().size());
        ButtonInfo other = link.getButtons().get(0);
        assertArrayEquals(bytes("21 22 23 24 25 26"), other.getSerialNumber().getRaw());
        assertEquals("South side button 2", other.getName());
        assertEquals(0, other.getPhase());
        assertEquals(7, other.getLid().getValue());
        assertSame(self, link.getButtons().get(1));
        assertEquals(2, self.getPhase());
        assertEquals(5, self.getSecondaryId().getValue());
        // The index follows the sort, so the connected button sits at 1.
        assertEquals(1, link.getSelectedButtonIndex());
    }

    @Test
    public void configTimeAndQuietTimeRoundTrip() {
        Link link = connect(DeviceModel.iNS);

        ConfigSet sent = new ConfigSet();
        sent.getSetting(Parameter.ExtendedPushTime).setPendingValue(5);
        // After config byte 03 comes the encoded setting, id 1 with value 5.
        exchange(link, link.requestSetConfigData(BUTTON, (byte) 3, sent.encodeSettings(null, true)), "3E 1E 0B 03 01 05", bytes("3E 5E 0B 01"));
        // The reply holds the revision, then id/value pairs (ButtonPushForce is id 31).
        byte[] config = exchange(link, link.requestConfigDataFor(BUTTON, (byte) 3), "3E 1E 0A 03 FF", bytes("3E 5E 0A 01 03 01 05 1F 02")).get(0).getPayload();
        ConfigSet read = new ConfigSet();
        // Skips the revision byte, because loadBytes takes only id/value pairs.
        read.loadBytes(Arrays.copyOfRange(config, 1, config.length));
        assertEquals(5, read.getSetting(Parameter.ExtendedPushTime).getValue());
        assertEquals(2, read.getSetting(Parameter.ButtonPushForce).getValue());
        assertFalse(read.getSetting(Parameter.ExtendedPushTime).isChanged());

        Date time = new GregorianCalendar(2024, Calendar.MARCH, 9, 14, 5, 30).getTime();
        // Encoded as hour, minute, second, little-endian two-byte year, month and day; the month
        // byte is 03, although Calendar counts March as 2.
        assertEquals(StatusCode.Success, link.getSetTimeDateResult(
                exchange(link, link.requestSetTimeDate(time), "3E 1E 12 0E 05 1E E8 07 03 09", bytes("3E 5E 12 01"))));
        Calendar readTime = link.parseTimeDate(exchange(link, link.requestTimeDate(), "3E 1E 10", bytes("3E 5E 10 01 0E 05 1E E8 07 03 09")));
        // Compared in whole seconds, since the encoding has no milliseconds.
        assertEquals(time.getTime() / 1000, readTime.getTimeInMillis() / 1000);

        QuietTimeSettings quiet = new QuietTimeSettings();
        quiet.setEnabled(true);
        quiet.setStartTime((byte) 88); // 22:00 in quarter hours
        quiet.setEndTime((byte) 24);
        quiet.setReductionPercent((byte) 50);
        assertEquals(StatusCode.Success, link.getSetQuietTimeResult(
                exchange(link, link.requestSetQuietTime(BUTTON, quiet), "3E 1E 47 01 58 18 32", bytes("3E 5E 47 01"))));
        QuietTimeSettings readQuiet = link.parseQuietTime(exchange(link, link.requestQuietTime(BUTTON), "3E 1E 46", bytes("3E 5E 46 01 01 58 18 32")));
        assertTrue(readQuiet.isEnabled());
        assertEquals(88, readQuiet.getStartTime());
        assertEquals(24, readQuiet.getEndTime());
        assertEquals(50, readQuiet.getReductionPercent());
    }

    /** Records every packet the manager sends; the test plays the device. */
    static class Link extends DeviceManager {
        final List<byte[]> sent = new ArrayList<>();

        Link() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * exchange expects a request's packets to be recorded by the time enqueueBundle returns.
         */
        @Override
        public boolean isSendBlocked() {
            return false;
        }

        @Override
        public boolean onTransmissionSent(Transmission2 transmission) {
            for (Packet packet : transmission.getPackets()) sent.add(packet.toBytes());
            return true;
        }
    }

    /** A BLE link to a device-less scan entry of the given model, as the entry comes out of a Parcel. */
    private static Link connect(DeviceModel model) {
        // Fields go in the order CREATOR reads them; the null first field leaves the entry without
        // a device.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(null, 0);
        parcel.writeInt(-60);
        parcel.writeParcelable(null, 0);
        parcel.writeString("Button");
        parcel.writeSerializable(model);
        parcel.writeInt(5);
        // Rewinds so that reading starts at the first written field.
        parcel.setDataPosition(0);
        Link link = new Link();
        link.onBleConnected(BluetoothDeviceEntry.CREATOR.createFromParcel(parcel));
        return link;
    }

    private static ArrayList<Response> exchange(Link link, Transmission2 request, String expectSent, byte[]... reply) {
        AtomicReference<ArrayList<Response>> got = new AtomicReference<>();
        // Clearing keeps the comparison to this request's packets; the result is null when no fed
        // packet reached the listener.
        link.sent.clear();
        link.enqueueBundle(new TransmissionBundle().addTransmission(request).setListener(got::set));
        assertEquals(expectSent, hex(link.sent));
        for (byte[] packet : reply) link.processPacket(packet);
        return got.get();
    }

    /** Segmented framing: [0x80|id][dir|0x20|seq][cmd][len u16][count][data], then [0xC0|id][dir|0x20|seq][cmd][index][data]. */
    private static List<byte[]> frames(int id, int dir, int cmd, byte[] payload, int size, boolean lengthBigEndian) {
        // The first packet has 6 header bytes and each later one 4, so size 20 gives 14 and 16
        // data bytes; the payload must be longer than first.
        int first = size - 6, next = size - 4, len = payload.length;
        List<byte[]> out = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x80 | id);
        packet.write(dir | 0x20 | 0x1E);
        packet.write(cmd);
        // write keeps the low 8 bits: 200 is C8 00, or 00 C8 when big-endian.
        packet.write(lengthBigEndian ? len >> 8 : len);
        packet.write(lengthBigEndian ? len : len >> 8);
        // 1 plus the rounded-up count of later packets: 200 bytes at size 20 gives 1 + 201 / 16 =
        // 13.
        packet.write(1 + (len - first + next - 1) / next);
        packet.write(payload, 0, first);
        out.add(packet.toByteArray());
        // Later packets are numbered from 1; the last carries the remainder, 10 bytes from offset
        // 190 for 200 bytes.
        for (int index = 1, at = first; at < len; index++, at += next) {
            packet.reset();
            packet.write(0xC0 | id);
            packet.write(dir | 0x20 | 0x1E);
            packet.write(cmd);
            packet.write(index);
            packet.write(payload, at, Math.min(next, len - at));
            out.add(packet.toByteArray());
        }
        return out;
    }

    private static String hex(List<byte[]> packets) {
        StringBuilder text = new StringBuilder();
        for (byte[] packet : packets) {
            if (text.length() > 0) text.append(" | ");
            // %02X prints a negative Byte unsigned, so 0xBE shows as BE.
            for (int i = 0; i < packet.length; i++) text.append(i > 0 ? " " : "").append(String.format("%02X", packet[i]));
        }
        return text.toString();
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] out = new byte[parts.length];
        // "FE" parses to 254, which the cast makes the byte -2.
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
