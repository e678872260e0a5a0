package stubs.device;

import app.ble.DeviceCommand;
import app.ble.Protocol;
import app.model.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the cabinet unit's Ethernet and SNMP settings, powerline network test, general-purpose inputs, vehicle phases, flash address, locked calls and ped-call event logging, answered from state kept here as the app's request and parser code reads them.
 * The state starts from the unit's profile in units.properties (keys ethernet, snmp, gpin,
 * inputs, vehiclePhases, bikeDongle, flash; per button plc) when the group sees its first request.
 */
public class CabinetNetworkCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, COMMAND_OUT_OF_ORDER = 6, INVALID_PARAMETER = 16, INVALID_VALUE = 17;
    private static final byte OPERATION_FAILED = (byte) 253, COMMUNICATION_FAILURE = (byte) 0xFF;
    /** Get/Set results. */
    private static final byte OK = 0, INVALID_REQUEST = 1, NOT_SET = 3;
    /** RunPlcMacNetworkTest's first byte. */
    private static final byte TEST_MODE_ON = 1, RUN_TEST = 2, TEST_MODE_OFF = 4;
    /** PreAuthCommands' sub-command for a test vehicle call. */
    private static final byte PHASE_CALL = 5;

    private boolean loaded;
    /** GetEthernetConfig's data: address, subnet mask and gateway, each reversed, then the u16 port. */
    private byte[] ethernet;
    /** The SNMP records as SetSnmpSettings writes them: three text records (type 4), three trap addresses (type 64). */
    private byte[] snmp;
    /** Test traps sent, to each trap address set. */
    public final List<String> trapsSent = new ArrayList<>();
    /** The general-purpose input settings (GetConfigData/SetConfigData at 63): 4 x 5 bytes. */
    private byte[] gpin;
    /** Which of the 4 inputs are active now; a test may change them. */
    public final boolean[] inputs = new boolean[4];
    /** The GPIN settings each button took with SetPreemptionSettings, by node id. */
    public final Map<Integer, byte[]> preemption = new HashMap<>();
    /** The powerline network test mode, and the test's counters per button (by node id). */
    public boolean testMode;
    private final Map<Integer, long[]> counters = new HashMap<>();
    private boolean bikeDetect, dongle;
    /** Vehicle call duration in tenths of a second, per bus type (0 SDLC, 1 IO expander). */
    private final int[] callTenths = {5, 5};
    /** 16 vehicle phase words, two bytes each as the unit stores them. */
    private byte[] vehiclePhases;
    /** The vehicle phases called with PreAuthCommands, in turn. */
    public final List<Integer> phaseCalls = new ArrayList<>();
    private byte flash;
    /** Locked calls of ped channels A-D, and the momentary calls placed on each. */
    public final boolean[] locked = new boolean[4];
    public final int[] momentaryCalls = new int[4];
    /** The ped-call event logging interval: hours, u16 walk intervals. */
    private byte[] logging = new byte[3];

    private void load(StandInDevice unit) {
        if (loaded) {
            return;
        }
        loaded = true;
        String[] eth = unit.property("ethernet", "0.0.0.0 0.0.0.0 0.0.0.0 9150").split(" ");
        ethernet = ByteUtils.concat(ByteUtils.concat(ipv4(eth[0]), ipv4(eth[1])), ByteUtils.concat(ipv4(eth[2]), ByteUtils.toBytes16(Integer.parseInt(eth[3]))));
        String[] text = unit.property("snmp", "|||0.0.0.0 0.0.0.0 0.0.0.0").split("\\|", -1);
        snmp = new byte[0];
        for (int i = 0; i < 3; i++) {
            snmp = ByteUtils.concat(snmp, record(4, text[i].getBytes(StandardCharsets.US_ASCII)));
        }
        for (String trap : text[3].split(" ")) {
            snmp = ByteUtils.concat(snmp, record(64, ByteUtils.reverseBytes(ipv4(trap))));
        }
        gpin = StandInDevice.hex(unit.property("gpin", "0006011000000601100000060110000006011000").replace(" ", ""));
        String[] active = unit.property("inputs", "0 0 0 0").split(" ");
        for (int i = 0; i < 4; i++) {
            inputs[i] = active[i].equals("1");
        }
        dongle = "1".equals(unit.property("bikeDongle", "0"));
        vehiclePhases = new byte[32];
        String[] words = unit.property("vehiclePhases", "").split(" ");
        for (int phase = 0; phase < 16; phase++) {
            // A phase the profile leaves out is disabled on its own channel, as the app's defaults are.
            int word = phase < words.length && !words[phase].isEmpty() ? Integer.parseInt(words[phase], 16) : phase << 8;
            System.arraycopy(ByteUtils.toBytes16(word), 0, vehiclePhases, 2 * phase, 2);
        }
        flash = Byte.parseByte(unit.property("flash", "0"));
    }

    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        load(unit);
        if (node.id != 63) {
            if (command == DeviceCommand.SetPreemptionSettings && request.length == gpin.length) {
                preemption.put(node.id, request.clone());
                return new byte[]{SUCCESS};
            }
            return null;
        }
        switch (command) {
            case GetEthernetConfig:
                return withStatus(SUCCESS, ethernet);
            case SetEthernetConfig:
                return setEthernet(request);
            case GetSnmpSettings:
                return withStatus(SUCCESS, snmp);
            case SetSnmpSettings:
                // Without data it is the test trap; with data, the new settings.
                return request.length == 0 ? testTrap() : setSnmp(request);
            case A1:
                return a1(unit, request[0]);
            case RunPlcMacNetworkTest:
                return networkTest(unit, request);
            case GetConfigData:
                return request.length == 0 ? withStatus(SUCCESS, gpin) : null;
            case SetConfigData:
                if (request.length != gpin.length) {
                    return null;
                }
                gpin = request.clone();
                return new byte[]{SUCCESS};
            case GetGpinStatus:
                return withStatus(SUCCESS, flags(inputs));
            case GetCabinetFlashInterfaceType:
                return new byte[]{SUCCESS, flash};
            case SetCabinetFlashInterfaceType:
                // 0 not set, 1 the 50-pin connector, 2-5 SDLC addresses 21-24.
                if (request[0] < 0 || request[0] > 5) {
                    return new byte[]{INVALID_VALUE};
                }
                flash = request[0];
                return new byte[]{SUCCESS};
            case GetLockedCalls:
                return withStatus(SUCCESS, flags(locked));
            case SetLockedCall:
                if (request[0] < 1 || request[0] > 4) {
                    return new byte[]{INVALID_PARAMETER};
                }
                locked[request[0] - 1] = request[1] == 1;
                return new byte[]{SUCCESS};
            case SetMomentaryCall:
                if (request[0] < 1 || request[0] > 4) {
                    return new byte[]{INVALID_PARAMETER};
                }
                momentaryCalls[request[0] - 1]++;
                return new byte[]{SUCCESS};
            case GetDataLoggingIntervals:
                return withStatus(SUCCESS, logging);
            case SetDataLoggingIntervals:
                logging = Arrays.copyOf(request, 3);
                return new byte[]{SUCCESS};
            case PreAuthCommands:
                return request[0] == PHASE_CALL ? phaseCall(request[1]) : null;
            case Get:
                return get(request);
            case Set:
                return set(request);
            default:
                return null;
        }
    }

    /** The unit refuses an Ethernet address of 0.0.0.0 and port 0. */
    private byte[] setEthernet(byte[] request) {
        if (request.length < 14 || ByteUtils.readUint32(request, 0) == 0 || ByteUtils.readUint16(request, 12) == 0) {
            return new byte[]{INVALID_VALUE};
        }
        ethernet = Arrays.copyOf(request, 14);
        return new byte[]{SUCCESS};
    }

    /** Takes the six records if they read as such. */
    private byte[] setSnmp(byte[] request) {
        int next = 0;
        for (int i = 0; i < 6; i++) {
            if (next + 1 >= request.length || next + 2 + request[next + 1] > request.length) {
                return new byte[]{INVALID_VALUE};
            }
            next += 2 + request[next + 1];
        }
        snmp = Arrays.copyOf(request, next);
        return new byte[]{SUCCESS};
    }

    /** Sends a trap to each trap address set; with none set there is nowhere to send it. */
    private byte[] testTrap() {
        List<String> sent = new ArrayList<>();
        for (int next = 0; next < snmp.length; next += 2 + snmp[next + 1]) {
            byte[] value = Arrays.copyOfRange(snmp, next + 2, next + 2 + snmp[next + 1]);
            if (snmp[next] == 64 && ByteUtils.readUint32(value, 0) != 0) {
                sent.add((value[0] & 0xFF) + "." + (value[1] & 0xFF) + "." + (value[2] & 0xFF) + "." + (value[3] & 0xFF));
            }
        }
        if (sent.isEmpty()) {
            return new byte[]{OPERATION_FAILED};
        }
        trapsSent.addAll(sent);
        return new byte[]{SUCCESS};
    }

    /** [1][short address][modulation][LQI][valid time][u32 tonemap] of the button at that logical id. */
    private byte[] a1(StandInDevice unit, int lid) {
        StandInDevice.Node button = unit.node(lid);
        if (button == null || button.id == 63) {
            return new byte[]{COMMUNICATION_FAILURE};
        }
        long[] link = plc(unit, button);
        return withStatus(SUCCESS, ByteUtils.concat(new byte[]{(byte) button.lid, (byte) link[0], (byte) link[1], (byte) link[3]},
                ByteUtils.toBytes32(link[2])));
    }

    /** The button's link as its profile gives it: modulation, LQI, tonemap, valid time, test baud rate. */
    private static long[] plc(StandInDevice unit, StandInDevice.Node button) {
        return Arrays.stream(unit.property(button.id + ".plc", "0 0 0 0 0").split(" ")).mapToLong(Long::parseLong).toArray();
    }

    /**
     * Test mode on or off; a test run ([2][logical id]) only in test mode: each run sends the
     * button 100 data and 2 command packets, all answered, at its link's baud rate.
     */
    private byte[] networkTest(StandInDevice unit, byte[] request) {
        switch (request[0]) {
            case TEST_MODE_ON:
            case TEST_MODE_OFF:
                testMode = request[0] == TEST_MODE_ON;
                return new byte[]{SUCCESS};
            case RUN_TEST:
                if (!testMode) {
                    return new byte[]{COMMAND_OUT_OF_ORDER};
                }
                StandInDevice.Node button = unit.node(request[1]);
                if (button == null || button.id == 63) {
                    return new byte[]{COMMUNICATION_FAILURE};
                }
                long[] count = counters.computeIfAbsent(button.id, id -> new long[12]);
                count[0] += 100;
                count[1] += 100;
                count[2] += 2;
                count[3] += 2;
                count[10] = count[11] = plc(unit, button)[4];
                byte[] data = new byte[]{SUCCESS};
                for (long value : count) {
                    data = ByteUtils.concat(data, ByteUtils.toBytes32(value));
                }
                return data;
            default:
                return null;
        }
    }

    /** [5][status]: the call is placed on an assigned phase; an unassigned one is refused. */
    private byte[] phaseCall(int phase) {
        if (phase < 1 || phase > 16 || (ByteUtils.readUint16(vehiclePhases, 2 * (phase - 1)) >> 14) == 0) {
            return new byte[]{PHASE_CALL, INVALID_PARAMETER};
        }
        phaseCalls.add(phase);
        return new byte[]{PHASE_CALL, SUCCESS};
    }

    /** Get replies: [sub-command as sent][result][data]. */
    private byte[] get(byte[] request) {
        byte[] sub = Arrays.copyOf(request, 2);
        if (Arrays.equals(sub, Protocol.Command.BikeDetectEnable.toBytes())) {
            return ByteUtils.concat(sub, new byte[]{OK, (byte) (bikeDetect ? 1 : 0), (byte) (dongle ? 1 : 0)});
        }
        if (Arrays.equals(sub, Protocol.Command.VehicleCallDuration.toBytes()) && request.length >= 3 && request[2] >= 0 && request[2] < 2) {
            return ByteUtils.concat(ByteUtils.concat(sub, new byte[]{OK, request[2]}), ByteUtils.toBytes16(callTenths[request[2]]));
        }
        if (Arrays.equals(sub, Protocol.Command.VehiclePhaseData.toBytes())) {
            return ByteUtils.concat(ByteUtils.concat(sub, new byte[]{OK}), vehiclePhases);
        }
        return null;
    }

    /** Set replies: [sub-command as sent][result]. */
    private byte[] set(byte[] request) {
        byte[] sub = Arrays.copyOf(request, 2);
        if (Arrays.equals(sub, Protocol.Command.BikeDetectEnable.toBytes())) {
            // Bicycle detection needs the dongle.
            if (!dongle) {
                return ByteUtils.concat(sub, new byte[]{NOT_SET});
            }
            bikeDetect = request[2] == 1;
            return ByteUtils.concat(sub, new byte[]{OK});
        }
        if (Arrays.equals(sub, Protocol.Command.VehicleCallDuration.toBytes()) && request.length >= 5) {
            // [bus type][u16 tenths of a second], at least half a second.
            int tenths = ByteUtils.readUint16(request, 3);
            if (request[2] < 0 || request[2] > 1 || tenths < 5) {
                return ByteUtils.concat(sub, new byte[]{INVALID_REQUEST});
            }
            callTenths[request[2]] = tenths;
            return ByteUtils.concat(sub, new byte[]{OK});
        }
        if (Arrays.equals(sub, Protocol.Command.VehiclePhaseData.toBytes())) {
            if (request.length != 2 + vehiclePhases.length) {
                return ByteUtils.concat(sub, new byte[]{INVALID_REQUEST});
            }
            vehiclePhases = Arrays.copyOfRange(request, 2, request.length);
            return ByteUtils.concat(sub, new byte[]{OK});
        }
        return null;
    }

    /** The four IPv4 bytes as the unit sends them: the reverse of the dotted address. */
    private static byte[] ipv4(String dotted) {
        return ByteUtils.addressBytes(ByteUtils.parseIpAddress(dotted));
    }

    private static byte[] record(int type, byte[] value) {
        return ByteUtils.concat(new byte[]{(byte) type, (byte) value.length}, value);
    }

    private static byte[] flags(boolean[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) (values[i] ? 1 : 0);
        }
        return bytes;
    }

    private static byte[] withStatus(byte status, byte[] data) {
        return ByteUtils.concat(new byte[]{status}, data);
    }
}
