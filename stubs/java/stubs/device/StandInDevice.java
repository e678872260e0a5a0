package stubs.device;

import app.ble.DeviceCommand;
import app.ble.Protocol;
import app.model.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * TEST STAND-IN, not product code. It plays a field unit (a push-button, the controller or cabinet
 * unit behind it and the buttons on its network) for the app's tests and runs on machines that
 * have no such hardware. Its identity comes from units.properties. It answers each packet as
 * app.ble builds and parses them (inventory device.md, section 2) from the state it keeps, and
 * gives the InvalidCommand reply to any request it does not model. TcpStandIn and BleStandIn carry
 * its packets the two ways the app connects.
 */
public class StandInDevice {
    private static final byte SUCCESS = 1, LOGON_FAILED = 13, COMMUNICATION_FAILURE = (byte) 0xFF;
    private static final byte CODE_TIMED_OUT = 3, CODE_INCORRECT = 4;
    private static final byte DONT_WALK = 2;

    public final String family;
    public final String address;
    /** What Logon accepts; a password reset sets it back to the factory default. */
    public volatile String password;
    private final String factoryPassword;
    /** Password-reset challenge codes handed out in turn, each with its verification code. */
    private final List<byte[][]> challenges = new ArrayList<>();
    private final long challengeMillis;
    private int nextChallenge;
    /** The verification code of the challenge last handed out, until a reset attempt uses it up. */
    private byte[] verification;
    private long challengeIssued;
    /** The unit's clock in milliseconds, for challenge expiry; a test may set its own. */
    public volatile LongSupplier clock = System::currentTimeMillis;
    private final Map<Integer, Node> nodes = new HashMap<>();
    /** The buttons GetPlcNetworkInfo lists: every node but 63. */
    private final List<Node> network = new ArrayList<>();
    /**
     * GetCcuStateChanges data by phase: 16 signals, 16 audio flags, 16 countdown flags; a test may
     * change them as the intersection's signals change.
     */
    public final byte[] ccuStates = new byte[48];
    /** The request payload, assembled over its packets, and the length its first packet announced. */
    private byte[] request = new byte[0];
    private int requestLength;
    /** The identity data of units.properties, read through property(). */
    private final Properties data;
    private final String unit;
    /** The request groups modelled in classes of their own, asked in turn after the ones here. */
    private final List<Commands> groups;
    /** What a Commands answers for a request the unit takes without replying. */
    public static final byte[] NO_REPLY = new byte[0];
    /** Set by the transport: sends a packet the unit sends on its own (an async status). */
    public volatile Consumer<byte[]> push = packet -> { };
    /** Set by the transport: drops the link, as a unit does when it resets. */
    public volatile Runnable dropLink = () -> { };
    /** Set by a transport with a raw data channel (family A's MLDP): sends bytes on it, outside the packets. */
    public volatile Consumer<byte[]> raw = data -> { };

    /**
     * One group of requests. reply returns the reply's data (status byte first, as the group's
     * parser reads it), NO_REPLY, or null when the request is not one of the group's.
     */
    public interface Commands {
        byte[] reply(StandInDevice unit, Node node, DeviceCommand command, byte[] request);
    }

    /** One unit that answers at an id. */
    public static class Node {
        /** The id it answers at (62, 63 or its logical id on the network). */
        public int id;
        public byte type;
        public byte[] serial;
        public int major, minor;
        public String name;
        public int lid;
        public byte phase;
        public boolean detector;
        /** The PCB serial number, 6 bytes; empty when the unit has none to report. */
        public byte[] pcb;
        /** The soft device and bootloader images' packed versions (major << 16 | minor << 8 | patch). */
        public long softDevice, bootloader;
        byte signal = DONT_WALK, audio, countdown;
        /** Whether the app asked for its state changes (GetPbsStateChanges, until StopStateChanges). */
        boolean watched;
    }

    public static StandInDevice load(String unit) throws IOException {
        Properties data = new Properties();
        try (InputStream in = StandInDevice.class.getResourceAsStream("units.properties")) {
            data.load(in);
        }
        return new StandInDevice(unit, data);
    }

    private StandInDevice(String unit, Properties data) {
        this.unit = unit;
        this.data = data;
        // AudioCommands first: it reads the sound slots back (GetFileInfo, the AudioRead open) from FileCommands' files.
        groups = List.of(new AudioCommands(), new FileCommands(), new StatusCommands(), new SettingsCommands(), new DeviceSettingsCommands(),
                new CabinetCommands(), new CabinetNetworkCommands(), new FirmwareCommands());
        family = data.getProperty(unit + ".family");
        address = data.getProperty(unit + ".address");
        password = data.getProperty(unit + ".password");
        factoryPassword = data.getProperty(unit + ".factory");
        for (String pair : data.getProperty(unit + ".challenges", "").split(" ")) {
            if (!pair.isEmpty()) {
                String[] codes = pair.split(":");
                challenges.add(new byte[][]{hex(codes[0]), hex(codes[1])});
            }
        }
        challengeMillis = 1000L * Integer.parseInt(data.getProperty(unit + ".challengeSeconds", "0"));
        for (String id : data.getProperty(unit + ".nodes").split(" ")) {
            String key = unit + "." + id + ".";
            String[] version = data.getProperty(key + "version").split("\\.");
            Node node = new Node();
            node.id = Integer.parseInt(id);
            node.type = (byte) Integer.parseInt(data.getProperty(key + "type", "0"), 16);
            node.serial = new byte[6];
            for (int i = 0; i < 6; i++) {
                node.serial[i] = (byte) Integer.parseInt(data.getProperty(key + "serial").substring(2 * i, 2 * i + 2), 16);
            }
            node.major = Integer.parseInt(version[0]);
            node.minor = Integer.parseInt(version[1]);
            node.name = data.getProperty(key + "name", "");
            node.lid = Integer.parseInt(data.getProperty(key + "lid", id));
            node.phase = Byte.parseByte(data.getProperty(key + "phase", "0"));
            node.detector = "1".equals(data.getProperty(key + "detector"));
            node.pcb = hex(data.getProperty(key + "pcb", ""));
            String[] images = data.getProperty(key + "images", "0.0.0 0.0.0").split(" ");
            node.softDevice = packed(images[0]);
            node.bootloader = packed(images[1]);
            nodes.put(Integer.valueOf(id), node);
            nodes.put(node.lid, node);
            if (!id.equals("63")) {
                network.add(node);
            }
        }
        Arrays.fill(ccuStates, 0, 16, DONT_WALK);
    }

    public Node node(int id) {
        return nodes.get(id);
    }

    /** The buttons on the network, in the order GetPlcNetworkInfo lists them. */
    public List<Node> network() {
        return network;
    }

    /** The group of the given class, for groups that share state (FileCommands' files, say). */
    public <T extends Commands> T group(Class<T> type) {
        for (Commands commands : groups) {
            if (type.isInstance(commands)) {
                return type.cast(commands);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** This unit's value of a units.properties key ("<unit>." + key), or the default. */
    public String property(String key, String orElse) {
        return data.getProperty(unit + "." + key, orElse);
    }

    /**
     * The button's signal changes (1 walk, 2 don't walk, 3 clearance), as when a pedestrian pushes
     * it: a button whose state changes the app asked for sends its new state on its own.
     */
    public void signal(Node node, int signal) {
        node.signal = (byte) signal;
        if (node.watched) {
            send(node.id, DeviceCommand.GetPbsStateChanges, state(node));
        }
    }

    /** A button's GetPbsStateChanges data: [1][0][signal][audio][countdown]. */
    private static byte[] state(Node node) {
        return new byte[]{SUCCESS, 0, node.signal, node.audio, node.countdown};
    }

    /** Sends a packet from the unit on its own: [id][0x40][command][data], as a reply is framed. */
    public void send(int id, DeviceCommand command, byte[] data) {
        push.accept(concat(new byte[]{(byte) id, 0x40, command.getCode()}, data));
    }

    /**
     * Takes one packet from the app and returns the reply packet, or null while a request that
     * came in several packets is still incomplete.
     */
    public synchronized byte[] answer(byte[] packet) {
        switch ((packet[0] & 0xC0) >> 6) {
            case 2: // first of several: [length u16][count][data]
                requestLength = ByteUtils.bytesToInt(packet, 3);
                request = Arrays.copyOfRange(packet, 6, packet.length);
                break;
            case 3: // next or last: [index][data]
                request = concat(request, Arrays.copyOfRange(packet, 4, packet.length));
                break;
            default:
                request = Arrays.copyOfRange(packet, 3, packet.length);
                requestLength = request.length;
        }
        if (request.length < requestLength) {
            return null;
        }
        int id = packet[0] & 0x3F;
        byte command = packet[2];
        Node node = nodes.get(id);
        DeviceCommand group = DeviceCommand.fromCode(command);
        byte[] data = reply(node, group);
        for (int i = 0; data == null && node != null && i < groups.size(); i++) {
            data = groups.get(i).reply(this, node, group, request);
        }
        if (data == NO_REPLY) {
            return null;
        }
        if (data == null) {
            command = DeviceCommand.InvalidCommand.getCode();
            data = new byte[]{(byte) 0xFE};
        }
        // Single packet, direction Response, the request's id and sequence echoed.
        return concat(new byte[]{(byte) id, (byte) (0x40 | (packet[1] & 0x1F)), command}, data);
    }

    private byte[] reply(Node node, DeviceCommand command) {
        if (node == null) {
            // Nothing answers at that id, so the unit in between reports the failure.
            return new byte[]{COMMUNICATION_FAILURE};
        }
        // The node first takes up the firmware files the stream brought it.
        group(FirmwareCommands.class).install(this, node);
        switch (command) {
            case Logon:
                return Arrays.equals(request, password.getBytes(StandardCharsets.UTF_8))
                        ? new byte[]{SUCCESS, 30} : new byte[]{LOGON_FAILED};
            case GetHostDeviceData:
                return concat(new byte[]{SUCCESS, node.type}, node.serial);
            case GetVersion:
                return concat(new byte[]{SUCCESS}, concat(ByteUtils.toBytes16(node.major), ByteUtils.toBytes16(node.minor)));
            case GetPbsName:
                return concat(new byte[]{SUCCESS}, node.name.getBytes(StandardCharsets.US_ASCII));
            case Get:
                return get(node);
            case GetPlcNetworkInfo:
                return networkInfo();
            case GetPbsStateChanges:
                node.watched = true;
                return state(node);
            case GetCcuStateChanges:
                return concat(new byte[]{SUCCESS}, ccuStates);
            case StopStateChanges:
                node.watched = false;
                return new byte[]{SUCCESS};
            case Ping:
                return new byte[]{SUCCESS};
            case GetPswChallengeCode:
                return challenge();
            case ResetPassword:
                return resetPassword();
            default:
                return null;
        }
    }

    /** [1][4 challenge bytes]: the next challenge code, valid for challengeSeconds. */
    private byte[] challenge() {
        if (challenges.isEmpty()) {
            return null;
        }
        byte[][] next = challenges.get(nextChallenge++ % challenges.size());
        verification = next[1];
        challengeIssued = clock.getAsLong();
        return concat(new byte[]{SUCCESS}, next[0]);
    }

    /**
     * [1] when the request is the verification code of the current challenge: the password is the
     * factory default again. [4] for another code, [3] once the challenge has expired or when none
     * is current. Each challenge serves one attempt.
     */
    private byte[] resetPassword() {
        if (challenges.isEmpty()) {
            return null;
        }
        byte[] expected = verification;
        verification = null;
        if (expected == null || clock.getAsLong() - challengeIssued > challengeMillis) {
            return new byte[]{CODE_TIMED_OUT};
        }
        if (!Arrays.equals(request, expected)) {
            return new byte[]{CODE_INCORRECT};
        }
        password = factoryPassword;
        return new byte[]{SUCCESS};
    }

    /** "major.minor.patch" as the firmware packs it. */
    private static long packed(String version) {
        String[] parts = version.split("\\.");
        return (Long.parseLong(parts[0]) << 16) | (Long.parseLong(parts[1]) << 8) | Long.parseLong(parts[2]);
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Get replies: [sub-command as sent][result 0 = Ok][data]. */
    private byte[] get(Node node) {
        byte[] sub = Arrays.copyOf(request, 2);
        if (Arrays.equals(sub, Protocol.Command.Manifest.toBytes())) {
            // The images the node runs, kept by FirmwareCommands
            return group(FirmwareCommands.class).manifest(this, node, request);
        }
        if (Arrays.equals(sub, Protocol.Command.Version.toBytes())) {
            // [module][0][soft device u32][bootloader u32][application u32]; the app reads from the third byte
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{sub[0], sub[1], 0, request[2], 0});
            out.writeBytes(ByteUtils.toBytes32(node.softDevice));
            out.writeBytes(ByteUtils.toBytes32(node.bootloader));
            out.writeBytes(ByteUtils.toBytes32((node.major << 16) | (node.minor << 8)));
            return out.toByteArray();
        }
        if (Arrays.equals(sub, Protocol.Command.IDetectInstalled.toBytes())) {
            return new byte[]{sub[0], sub[1], 0, (byte) (node.detector ? 1 : 0)};
        }
        return null;
    }

    /** [1][N][N x (6 id bytes reversed, phase, 19-byte name padded with spaces, logical id)]; the app takes all 19 bytes as the name. */
    private byte[] networkInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{SUCCESS, (byte) network.size()});
        for (Node button : network) {
            for (int i = 5; i >= 0; i--) {
                out.write(button.serial[i]);
            }
            out.write(button.phase);
            out.writeBytes(String.format("%-19.19s", button.name).getBytes(StandardCharsets.UTF_8));
            out.write(button.lid);
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
