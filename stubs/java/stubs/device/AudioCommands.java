package stubs.device;

import app.ble.DeviceCommand;
import app.firmware.FileManager;
import app.model.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the unit's sound slots: custom audio upload and copy, and the MX unit's factory audio set, answered from state kept here as the app's request and parser code reads them.
 * A slot (the sound tag the app's screens use: 1 custom walk 1, 2 custom walk 2, 4 information
 * message, -80 second-language name, ...) holds what last reached the unit for it: a file the
 * stream stored under the slot's name (FileManager.soundFileName, the names the app sends), or a
 * legacy write of type 2 (AudioFileWrite) opened with the tag as its offset; both kept by
 * FileCommands; or, before either, the sound units.properties gives it ({@code <unit>.<id>.sound.<tag>=hex}).
 * Reading a slot back (AudioFileDownloader): GetFileInfo [tag] gives [1][u32 size],
 * or [36] for an empty slot; OpenFile [9 AudioRead][u16 tag, most significant byte first] opens it
 * ([1], or [36] when empty), then FileRead [u16 maxLen] gives [1 more / 37 EOF][u16 len][data] and
 * CloseFile [1]. This group answers before FileCommands (GetFileInfo has no other user), and only
 * while its own read is open for FileRead and CloseFile.
 * Family A takes a sound over its raw channel: FileUploadStart [u32 size, most significant byte
 * first][tag][2] answers [1][u16 packet][u16 block], most significant first; the frames then come
 * as {@link #raw} reads them, and the whole sound goes to the tag's slot, with FileUploadComplete [1].
 */
public class AudioCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, INVALID_FILE_PATH = 36, EOF = 37, AUDIO_WRITE = 2, AUDIO_READ = 9;
    /** The slot being read back per node, and how far. */
    private final Map<StandInDevice.Node, byte[]> reading = new HashMap<>();
    private final Map<StandInDevice.Node, Integer> position = new HashMap<>();
    /** Sounds taken over the raw channel, by node and tag. */
    private final Map<StandInDevice.Node, Map<Byte, byte[]>> rawSounds = new HashMap<>();
    /** The frame size FileUploadStart hands out: data bytes a frame, and the block frames are padded to. */
    private static final int PACKET = 32, BLOCK = 40;
    /** The sound coming over the raw channel, if any: its node, tag, size, frames and bytes so far. */
    private StandInDevice.Node rawNode;
    private byte rawTag;
    private int rawSize, frames;
    private final ByteArrayOutputStream rawSound = new ByteArrayOutputStream(), frame = new ByteArrayOutputStream();

    /** The sound the node holds in the slot of this tag, or null. */
    public byte[] sound(StandInDevice unit, StandInDevice.Node node, byte tag) {
        FileCommands files = unit.group(FileCommands.class);
        String name = FileManager.soundFileName(tag);
        byte[] streamed = name == null ? null : files.file(node, name);
        if (streamed != null) {
            return streamed;
        }
        byte[] taken = rawSounds.getOrDefault(node, Map.of()).get(tag);
        if (taken != null) {
            return taken;
        }
        List<FileCommands.Received> written = files.received(node);
        for (int i = written.size() - 1; i >= 0; i--) {
            if (written.get(i).type == AUDIO_WRITE && (byte) written.get(i).argument == tag) {
                return written.get(i).content;
            }
        }
        String preset = unit.property(node.id + ".sound." + tag, null);
        return preset == null ? null : StandInDevice.hex(preset);
    }

    @Override
    public synchronized byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        switch (command) {
            case GetFileInfo: {
                byte[] sound = sound(unit, node, request[0]);
                return sound == null ? new byte[]{INVALID_FILE_PATH} : StandInDevice.concat(new byte[]{SUCCESS}, ByteUtils.toBytes32(sound.length));
            }
            case OpenFile: {
                if (request[0] != AUDIO_READ) {
                    return null;
                }
                byte[] sound = sound(unit, node, request[2]);
                if (sound == null) {
                    return new byte[]{INVALID_FILE_PATH};
                }
                reading.put(node, sound);
                position.put(node, 0);
                return new byte[]{SUCCESS};
            }
            case FileRead: {
                byte[] sound = reading.get(node);
                if (sound == null) {
                    return null;
                }
                int from = position.get(node), length = Math.min(ByteUtils.readUint16(request, 0), sound.length - from);
                position.put(node, from + length);
                byte status = from + length >= sound.length ? EOF : SUCCESS;
                return StandInDevice.concat(StandInDevice.concat(new byte[]{status}, ByteUtils.toBytes16(length)),
                        Arrays.copyOfRange(sound, from, from + length));
            }
            case CloseFile:
                return reading.remove(node) == null ? null : new byte[]{SUCCESS};
            case FileUploadStart:
                rawNode = node;
                rawSize = FirmwareCommands.be(request, 0) << 16 | FirmwareCommands.be(request, 2);
                rawTag = request[4];
                frames = 0;
                rawSound.reset();
                frame.reset();
                return StandInDevice.concat(new byte[]{SUCCESS}, StandInDevice.concat(ByteUtils.intToBytes(PACKET, true), ByteUtils.intToBytes(BLOCK, true)));
            default:
                return null;
        }
    }

    /**
     * Bytes the app wrote to the raw channel; false when no sound is coming. Frames as
     * FirmwareCommands reads them: [u16 frame#][u16 length][u16 sum of the data bytes][data], padded
     * to a multiple of the block; each whole frame gets [u16 frame#][0 ACK / 1 NACK][0...], 20 bytes.
     */
    public synchronized boolean raw(StandInDevice unit, byte[] data) {
        if (rawNode == null) {
            return false;
        }
        byte[] payload = FirmwareCommands.frame(unit, frame, data, frames);
        if (payload != null) {
            rawSound.writeBytes(payload);
            frames++;
            if (rawSound.size() >= rawSize) {
                rawSounds.computeIfAbsent(rawNode, n -> new HashMap<>()).put(rawTag, rawSound.toByteArray());
                unit.send(rawNode.id, DeviceCommand.FileUploadComplete, new byte[]{SUCCESS});
                rawNode = null;
            }
        }
        return true;
    }
}
