package stubs.device;

import app.ble.DeviceCommand;
import app.ble.Protocol;
import app.model.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * quiet time, detector, wireless sync, password change, clock, daylight saving and SNTP, powerline and pedestrian smartphone-app settings, answered from state kept here as the app's request and parser code reads them.
 * Each unit keeps its own record of each setting, as the bytes it was last sent (zeros at first):
 * a value written reads back.
 */
public class DeviceSettingsCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, COMMAND_OUT_OF_ORDER = 6, INVALID_CURRENT_PASSWORD = 10,
            INVALID_NEW_PASSWORD = 11, TIMEOUT = 12, INVALID_DATE = 15, INVALID_VALUE = 17, INVALID_TIME_AND_DATE = 20;
    private static final byte OK = 0, INVALID_REQUEST = 1;

    /** Per unit and record: quiet time [on][start slot][end slot][reduction %], and the others. */
    private final Map<StandInDevice.Node, Map<String, byte[]>> records = new HashMap<>();
    /** Per unit: its clock's offset from the stand-in's clock, in milliseconds. */
    private final Map<StandInDevice.Node, Long> clockOffsets = new HashMap<>();
    /** Buttons that are off the power line: the controller reports a communication failure. */
    public final Set<Integer> unreachable = new HashSet<>();
    /** The network time servers' clock, in milliseconds; a test may set its own. */
    public volatile LongSupplier serverClock = System::currentTimeMillis;
    /** The current password ChangePasswordStart was given, until ChangePasswordEnd uses it up. */
    private String claimed;

    /** The unit's record, made of zeros in the given size when it has none yet. */
    public byte[] record(StandInDevice.Node node, String name, int size) {
        return records.computeIfAbsent(node, n -> new HashMap<>()).computeIfAbsent(name, k -> new byte[size]);
    }

    private void store(StandInDevice.Node node, String name, byte[] bytes) {
        records.computeIfAbsent(node, n -> new HashMap<>()).put(name, bytes.clone());
    }

    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        if (unreachable.contains(node.lid) && node.id != 62 && node.id != 63) {
            return new byte[]{(byte) 0xFF};
        }
        switch (command) {
            case GetQuietTime:
                return status(SUCCESS, record(node, "quiet", 4));
            case SetQuietTime:
                // Slots are quarter hours (0-95); the reduction is at most 75 percent.
                if (request.length < 4 || request[1] > 95 || request[2] > 95 || request[3] < 0 || request[3] > 75) {
                    return new byte[]{INVALID_VALUE};
                }
                store(node, "quiet", Arrays.copyOf(request, 4));
                return new byte[]{SUCCESS};
            case Get:
            case Set:
                return subCommand(node, command == DeviceCommand.Set, request);
            case GetWirelessSyncSet:
                return status(SUCCESS, record(node, "sync", 5));
            case SetWirelessSyncSet:
                // [on][u16 intersection id][phase][remote ped call]; the id is the unit's one id.
                store(node, "sync", Arrays.copyOf(request, 5));
                store(node, "intersection", ByteUtils.toBytes32(ByteUtils.readUint16(request, 1)));
                return new byte[]{SUCCESS};
            case ChangePasswordStart:
                claimed = text(request);
                return new byte[]{SUCCESS};
            case ChangePasswordEnd:
                return changePassword(unit, text(request));
            case GetTimeDate:
                return status(SUCCESS, timeDate(now(unit, node), ZoneId.systemDefault()));
            case SetTimeDate:
                return setTimeDate(unit, node, request);
            case GetDstSetting:
                return status(SUCCESS, record(node, "dst", 1));
            case SetDstSetting:
                store(node, "dst", Arrays.copyOf(request, 1));
                return new byte[]{SUCCESS};
            case GetSntpSettings:
                // [0] the network time settings (16 bytes), [1] the daylight saving rules (6 bytes).
                return concat(new byte[]{SUCCESS, request[0]}, record(node, request[0] == 0 ? "sntp" : "dstRules", request[0] == 0 ? 16 : 6));
            case SetSntpSettings:
                return setSntp(unit, node, request);
            case PlcCommands:
                return plc(unit, node, request);
            case PedAppCommands:
                // [access 0 Get | 1 Set][status][8-byte record]
                if (request[0] == 1) {
                    store(node, "pedApp", Arrays.copyOfRange(request, 1, 9));
                    return new byte[]{1, SUCCESS};
                }
                return concat(new byte[]{0, SUCCESS}, record(node, "pedApp", 8));
            default:
                return null;
        }
    }

    /** Get/Set replies: [sub-command as sent][result][data]. */
    private byte[] subCommand(StandInDevice.Node node, boolean set, byte[] request) {
        byte[] sub = Arrays.copyOf(request, 2);
        byte[] data = Arrays.copyOfRange(request, 2, request.length);
        String name;
        int size;
        if (Arrays.equals(sub, Protocol.Command.IDetectSettings.toBytes())) {
            name = "detect";
            size = 16;
        } else if (Arrays.equals(sub, Protocol.Command.RainLockoutSettings.toBytes())) {
            name = "rainLockout";
            size = 12;
        } else if (Arrays.equals(sub, Protocol.Command.IntersectionId.toBytes())) {
            name = "intersection";
            size = 4;
        } else if (Arrays.equals(sub, Protocol.Command.ModelXWirelessSync.toBytes())) {
            // [u32 intersection id][on]
            if (set) {
                store(node, "intersection", Arrays.copyOf(data, 4));
                record(node, "sync", 5)[0] = data[4];
                return new byte[]{sub[0], sub[1], OK};
            }
            return concat(new byte[]{sub[0], sub[1], OK}, concat(record(node, "intersection", 4), new byte[]{record(node, "sync", 5)[0]}));
        } else {
            return null;
        }
        if (!name.equals("intersection") && !node.detector) {
            // Detector settings belong to a unit with a detector installed.
            return new byte[]{sub[0], sub[1], INVALID_REQUEST};
        }
        if (set) {
            if (data.length != size) {
                return new byte[]{sub[0], sub[1], INVALID_REQUEST};
            }
            store(node, name, data);
            return new byte[]{sub[0], sub[1], OK};
        }
        return concat(new byte[]{sub[0], sub[1], OK}, record(node, name, size));
    }

    /** End takes the new password, once Start was given the current one. */
    private byte[] changePassword(StandInDevice unit, String password) {
        String current = claimed;
        claimed = null;
        if (current == null) {
            return new byte[]{COMMAND_OUT_OF_ORDER};
        }
        if (!current.equals(unit.password)) {
            return new byte[]{INVALID_CURRENT_PASSWORD};
        }
        if (password.length() < 4 || password.length() > 17) {
            return new byte[]{INVALID_NEW_PASSWORD};
        }
        unit.password = password;
        return new byte[]{SUCCESS};
    }

    /** The password as sent: its bytes, without the trailing zero most models add. */
    private static String text(byte[] request) {
        int length = request.length;
        while (length > 0 && request[length - 1] == 0) {
            length--;
        }
        return new String(request, 0, length, StandardCharsets.UTF_8);
    }

    private long now(StandInDevice unit, StandInDevice.Node node) {
        return unit.clock.getAsLong() + clockOffsets.getOrDefault(node, 0L);
    }

    /** [hh][mm][ss][u16 year][month 1-12][day] of the given time in the zone. */
    private static byte[] timeDate(long millis, ZoneId zone) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone);
        byte[] year = ByteUtils.toBytes16(time.getYear());
        return new byte[]{(byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond(), year[0], year[1],
                (byte) time.getMonthValue(), (byte) time.getDayOfMonth()};
    }

    /** The unit's clock is set in local time, the phone's zone here; it holds the years 2000-2099. */
    private byte[] setTimeDate(StandInDevice unit, StandInDevice.Node node, byte[] request) {
        int year = ByteUtils.readUint16(request, 3);
        if (year < 2000 || year > 2099) {
            return new byte[]{INVALID_DATE};
        }
        try {
            LocalDateTime time = LocalDateTime.of(year, request[5], request[6], request[0], request[1], request[2]);
            clockOffsets.put(node, time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - unit.clock.getAsLong());
            return new byte[]{SUCCESS};
        } catch (RuntimeException e) {
            return new byte[]{INVALID_TIME_AND_DATE};
        }
    }

    /**
     * [0][16 bytes] sets the network time settings, [1][6 bytes] the daylight saving rules, and
     * [2][IPv4, reversed] asks that server for the time: [status][2][u16 year][month][day][hh][mm][ss]
     * in GMT. Only the servers units.properties lists (sntpServers) answer.
     */
    private byte[] setSntp(StandInDevice unit, StandInDevice.Node node, byte[] request) {
        byte kind = request[0];
        byte[] data = Arrays.copyOfRange(request, 1, request.length);
        if (kind == 0 || kind == 1) {
            store(node, kind == 0 ? "sntp" : "dstRules", data);
            return new byte[]{SUCCESS, kind};
        }
        byte[] address = ByteUtils.reverseRange(data, 0, 4);
        String server = (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
        if (!Arrays.asList(unit.property("sntpServers", "").split(" ")).contains(server)) {
            return new byte[]{TIMEOUT, kind};
        }
        byte[] gmt = timeDate(serverClock.getAsLong(), ZoneOffset.UTC);
        return new byte[]{SUCCESS, kind, gmt[3], gmt[4], gmt[5], gmt[6], gmt[0], gmt[1], gmt[2]};
    }

    /**
     * [1] reads [1][status][active][tx gain][rx gain][tmrttl][channel][0 while calibrating],
     * [2][tx gain][rx gain][tmrttl][channel] sets them, [3] starts a calibration, for which the unit
     * restarts. A unit that changes its band restarts too; a restart of the unit on the link drops it.
     */
    private byte[] plc(StandInDevice unit, StandInDevice.Node node, byte[] request) {
        // At first: gain 0x20 (medium), receive gain 6, tmrttl 10, channel A.
        byte[] settings = records.computeIfAbsent(node, n -> new HashMap<>())
                .computeIfAbsent("plc", k -> new byte[]{0x20, 0x06, 0x0A, 0x00});
        switch (request[0]) {
            case 1:
                return concat(new byte[]{1, SUCCESS, 1}, concat(settings, new byte[]{(byte) (record(node, "calibrating", 1)[0] == 1 ? 0 : 1)}));
            case 2:
                boolean bandChanged = settings[3] != request[4];
                store(node, "plc", Arrays.copyOfRange(request, 1, 5));
                if (bandChanged) {
                    restart(unit, node);
                }
                return new byte[]{2, SUCCESS};
            case 3:
                record(node, "calibrating", 1)[0] = 1;
                restart(unit, node);
                return new byte[]{3, SUCCESS};
            default:
                return null;
        }
    }

    private static void restart(StandInDevice unit, StandInDevice.Node node) {
        if (node.id == ("wifi".equals(unit.family) ? 63 : 62)) {
            unit.dropLink.run();
        }
    }

    private static byte[] status(byte status, byte[] data) {
        return concat(new byte[]{status}, data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return StandInDevice.concat(a, b);
    }
}
