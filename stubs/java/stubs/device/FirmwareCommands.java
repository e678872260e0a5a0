package stubs.device;

import app.ble.DeviceCommand;
import app.firmware.FramePacket;
import app.model.ByteUtils;
import app.model.Version;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * firmware installs: the bundle and MX paths after the file stream, and the older model's image
 * upload, answered from state kept here as the app's request and parser code reads them.
 * <ul>
 * <li>Each node keeps the images it runs ({@link Installed}), which the Get Manifest sub-command
 * reports (StandInDevice asks {@link #manifest}): [module][u32 version][18-byte entries: u32 version
 * A, u32 version B, u32 data CRC, u32 binary CRC, data status, binary status (1 not valid, 2
 * valid)], the SoftDevice with bootloader, the application and the RX (main) image. They start
 * from units.properties (version, images).</li>
 * <li>Before each request the node installs what the file stream brought it
 * (FileCommands' store, {@link #install}): a received "&lt;model&gt;.manifest" (the bundle's
 * manifest text) names the new images by their files and CRC32s; an image is valid when the file
 * the unit holds under that name, or the image it ran, has that CRC. The unit then runs the RX
 * image's version, which a bundle without one sets to the application's: GetVersion and the
 * Version sub-command report it.</li>
 * <li>The older model's image upload: FirmwareUploadStart [u32 size][2] answers the frame
 * size, the frames come over the raw channel ({@link #raw}), and FirmwareUpgradeStart, once the
 * image is whole, keeps it as the node's firmware file (FileCommands' type 4) and restarts the
 * node into it ({@link #run}): [1], else [253]. (Maintenance mode and ResetDevice are StatusCommands'.)</li>
 * </ul>
 */
public class FirmwareCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, NOT_VALID = 1, VALID = 2, OPERATION_FAILED = (byte) 253;
    private final Map<StandInDevice.Node, Installed> nodes = new HashMap<>();
    /** The image upload under way over the raw channel (family A), if any. */
    private Upload upload;
    /** The frame size FirmwareUploadStart hands out: data bytes a frame, and the block frames are padded to. */
    private static final int PACKET = 32, BLOCK = 40;

    /** An image coming over the raw channel in frames, for the node at 62. */
    private static class Upload {
        final StandInDevice.Node node;
        final long size;
        int frames;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        Upload(StandInDevice.Node node, long size) {
            this.node = node;
            this.size = size;
        }
    }

    /** One image the manifest lists. */
    public static class Image {
        public String name;
        public long versionA, versionB, dataCrc, binCrc;
        public byte dataStatus = VALID, binStatus = VALID;

        Image(String name, long versionA, long versionB, long dataCrc, long binCrc) {
            this.name = name;
            this.versionA = versionA;
            this.versionB = versionB;
            this.dataCrc = dataCrc;
            this.binCrc = binCrc;
        }
    }

    /** What a node runs: the manifest's version and its images. */
    public static class Installed {
        public long version;
        public Image sdBl, app, rx;
        /** How many of FileCommands' received files the node has looked at. */
        int seen;
        /** The firmware image the node last restarted into. */
        byte[] ran;
        /** The files the stream brought, by destination name. */
        final Map<String, byte[]> held = new HashMap<>();
    }

    /** The node's installed images, made from units.properties the first time. */
    public synchronized Installed images(StandInDevice unit, StandInDevice.Node node) {
        return nodes.computeIfAbsent(node, n -> {
            Installed installed = new Installed();
            installed.version = (node.major << 16) | (node.minor << 8);
            installed.sdBl = new Image("sd_bl", node.softDevice, node.bootloader, 0, 0);
            installed.app = new Image("app", installed.version, installed.version, 0, 0);
            installed.rx = new Image("rx63", installed.version, installed.version, 0, 0);
            return installed;
        });
    }

    /**
     * On a restart the node runs the firmware image it received since the last (FileCommands'
     * type 4) when the image carries a version (ByteUtils.readVersion). Every answer that carries
     * the unit's version then reports the image's.
     */
    public synchronized void run(StandInDevice unit, StandInDevice.Node node) {
        Installed installed = images(unit, node);
        byte[] image = unit.group(FileCommands.class).file(node, 4);
        Version version = image == null || image == installed.ran ? null : ByteUtils.readVersion(image);
        if (version == null) {
            return;
        }
        installed.ran = image;
        node.major = version.getMajor();
        node.minor = version.getMinor();
        installed.version = installed.rx.versionA = installed.rx.versionB = (node.major << 16) | (node.minor << 8);
    }

    /** The Get Manifest reply: [sub-command][0 = Ok][module][u32 version][entries]. */
    public synchronized byte[] manifest(StandInDevice unit, StandInDevice.Node node, byte[] request) {
        Installed installed = images(unit, node);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{request[0], request[1], 0, request[2]});
        out.writeBytes(ByteUtils.toBytes32(installed.version));
        for (Image image : new Image[]{installed.sdBl, installed.app, installed.rx}) {
            out.writeBytes(ByteUtils.toBytes32(image.versionA));
            out.writeBytes(ByteUtils.toBytes32(image.versionB));
            out.writeBytes(ByteUtils.toBytes32(image.dataCrc));
            out.writeBytes(ByteUtils.toBytes32(image.binCrc));
            out.writeBytes(new byte[]{image.dataStatus, image.binStatus});
        }
        return out.toByteArray();
    }

    /**
     * Takes up the files the stream brought since the last look: a new manifest replaces the
     * images it lists, and each image is checked against the files the unit holds.
     */
    public synchronized void install(StandInDevice unit, StandInDevice.Node node) {
        Installed installed = images(unit, node);
        List<FileCommands.Received> received = unit.group(FileCommands.class).received(node);
        if (received.size() == installed.seen) {
            return;
        }
        String manifest = null;
        boolean rxListed = false;
        for (FileCommands.Received file : received.subList(installed.seen, received.size())) {
            if (file.name != null) {
                installed.held.put(file.name, file.content);
                if (file.name.endsWith(".manifest")) {
                    manifest = new String(file.content, StandardCharsets.US_ASCII);
                }
            }
        }
        installed.seen = received.size();
        if (manifest != null) {
            for (String line : manifest.split("\\r?\\n")) {
                String[] items = line.split(",");
                if (items.length >= 2 && items[0].equals("VERSION")) {
                    installed.version = packed(items[1]);
                } else if (items.length == 6) {
                    Image image = new Image(items[1], packed(items[2]), packed(items[3]), Long.parseLong(items[4], 16), Long.parseLong(items[5], 16));
                    if (items[0].equals("NRFSD_BL")) {
                        installed.sdBl = check(installed, installed.sdBl, image);
                    } else if (items[0].equals("NRFAPP")) {
                        installed.app = check(installed, installed.app, image);
                    } else if (items[0].equals("RX63APP")) {
                        installed.rx = check(installed, installed.rx, image);
                        rxListed = true;
                    }
                }
            }
            if (!rxListed && installed.app.binStatus == VALID) {
                // Without an RX image the unit's main firmware runs the application's version.
                installed.rx.versionA = installed.app.versionA;
                installed.rx.versionB = installed.app.versionB;
            }
        }
        for (Image image : new Image[]{installed.sdBl, installed.app, installed.rx}) {
            check(installed, image, image);
        }
        if (installed.rx.binStatus == VALID) {
            node.major = (int) (installed.rx.versionA >> 16) & 0xFF;
            node.minor = (int) (installed.rx.versionA >> 8) & 0xFF;
        }
    }

    /** The new image, each part valid when the unit holds a file of that CRC or ran one. */
    private static Image check(Installed installed, Image old, Image image) {
        image.dataStatus = held(installed, image.name + ".dat", image.dataCrc) || old != null && old.dataCrc == image.dataCrc && old.dataStatus == VALID ? VALID : NOT_VALID;
        image.binStatus = held(installed, image.name + ".bin", image.binCrc) || old != null && old.binCrc == image.binCrc && old.binStatus == VALID ? VALID : NOT_VALID;
        return image;
    }

    private static boolean held(Installed installed, String name, long crc) {
        byte[] content = installed.held.get(name);
        return content != null && ByteUtils.calculateCrc(content) == crc;
    }

    /** "major.minor.patch" or packed hex, as the manifest's lines give versions. */
    private static long packed(String version) {
        if (!version.contains(".")) {
            return Long.parseLong(version, 16);
        }
        String[] parts = version.split("\\.");
        return (Long.parseLong(parts[0]) << 16) | (Long.parseLong(parts[1]) << 8) | Long.parseLong(parts[2]);
    }

    @Override
    public synchronized byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        switch (command) {
            case FirmwareUploadStart:
                // [u32 size, most significant byte first][2] answers [1][u16 packet][u16 block], most significant first
                upload = new Upload(node, (long) be(request, 0) << 16 | be(request, 2));
                return StandInDevice.concat(new byte[]{SUCCESS}, StandInDevice.concat(ByteUtils.intToBytes(PACKET, true), ByteUtils.intToBytes(BLOCK, true)));
            case FirmwareUpgradeStart:
                // The unit keeps the whole image as its firmware file (type 4) and restarts into it.
                if (upload == null || upload.node != node || upload.image.size() != upload.size) {
                    return new byte[]{OPERATION_FAILED};
                }
                unit.group(FileCommands.class).put(node, 4, upload.image.toByteArray());
                upload = null;
                unit.group(StatusCommands.class).restart(unit, node);
                return new byte[]{SUCCESS};
            default:
                return null;
        }
    }

    /**
     * Bytes the app wrote to the raw channel: the frames of the image upload, [u16 frame#][u16
     * length][u16 sum of the data bytes][data], padded to a multiple of the block. Each whole frame
     * gets 20 bytes back, [u16 frame#][0 ACK / 1 NACK (number or sum wrong)][0...]; once the image
     * is whole the unit tells FileUploadComplete [1] on its own.
     */
    public synchronized void raw(StandInDevice unit, byte[] data) {
        if (upload == null) {
            return;
        }
        byte[] payload = frame(unit, upload.frame, data, upload.frames);
        if (payload != null) {
            upload.image.writeBytes(payload);
            upload.frames++;
            if (upload.image.size() >= upload.size) {
                unit.send(upload.node.id, DeviceCommand.FileUploadComplete, new byte[]{SUCCESS});
            }
        }
    }

    /**
     * Adds raw-channel bytes to the frame being taken. Once it is whole it is answered with the
     * 20 bytes above and cleared; its data is returned when its number is the expected one and its
     * sum is right, null otherwise (also while the frame is not yet whole).
     */
    static byte[] frame(StandInDevice unit, ByteArrayOutputStream taken, byte[] data, int expected) {
        taken.writeBytes(data);
        byte[] frame = taken.toByteArray();
        if (frame.length < 6 || frame.length < FramePacket.alignUp(6 + be(frame, 2), BLOCK)) {
            return null;
        }
        taken.reset();
        byte[] payload = Arrays.copyOfRange(frame, 6, 6 + be(frame, 2));
        boolean good = be(frame, 0) == expected && ByteUtils.checksum(payload) == be(frame, 4);
        byte[] answer = new byte[20];
        System.arraycopy(frame, 0, answer, 0, 2);
        answer[2] = (byte) (good ? 0 : 1);
        unit.raw.accept(answer);
        return good ? payload : null;
    }

    /** Two bytes, most significant first. */
    static int be(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }
}
