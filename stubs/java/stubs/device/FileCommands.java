package stubs.device;

import app.ble.DeviceCommand;
import app.model.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern the unit's
 * files, over a store of files per node that the other groups and the tests read and fill:
 * <ul>
 * <li>Legacy file requests (DeviceManager.requestOpenFile ... requestDeleteFile): OpenFile
 * [type][u16 offset, most significant byte first] opens the node's file of that type, to write
 * when the offset is 65535 or the type is a write type (2 audio, 4 firmware, 8 calendar, 15 any
 * file), otherwise to read from that offset: [1], [49] while a file is open, [36] when there is no
 * file to read. FileRead [u16 maxLen] gives [1 more / 37 EOF][u16 len][data]. FileWrite
 * [u16 len][u16 chunk#][data] keeps each chunk by its number (a resent chunk replaces itself):
 * [1], [6] with no file open to write, [7] past {@link #capacity}. CloseFile makes the written
 * chunks, in chunk order, the file's content: [1] (a firmware file, type 4, and the node restarts
 * into it, StatusCommands.restart). GetFileInfo [type] gives [1][u32 size] or [36].
 * DeleteFile [ASCII name] removes a stream file of that name or the typed file {@link #NAMES}
 * names: [1] or [36].</li>
 * <li>The file stream (FileTransfer, 0x72 and 0x74): Open [1][write][u32 size][u32][u16 p][type]
 * [destination] answers [1][0][u16 p][u32 size][u32 0][u16 {@link #blockSize}]; StartBlock
 * [2][u16 block#][u16 CRC-16][u16 length] answers [2][0][u16 block#]; the data chunks
 * [chunk#][data] get no reply, and once the block's bytes are in the unit sends on its own
 * [6 BlockComplete / 5 Complete (last block) / 15 CorruptBlock (CRC differs)][u16 block#];
 * Close [3] answers [3][0] and, when every byte came, stores the file under its destination.</li>
 * </ul>
 * API for the other groups and the tests: {@link #file(StandInDevice.Node, int)} and
 * {@link #put(StandInDevice.Node, int, byte[])} read and set a node's file of a legacy type;
 * {@link #file(StandInDevice.Node, String)} gives a file the stream stored under a destination
 * name; {@link #received(StandInDevice.Node)} lists every file written to the node (legacy and
 * stream), oldest first, each with its type, destination name (stream) or open offset (legacy).
 * A node's files start from units.properties: {@code <unit>.<id>.file.<type>=text} (Properties
 * escapes; a value starting with "hex:" is bytes in hex), read when the first request of this
 * group reaches the node (file() and put() before that see a store without them).
 */
public class FileCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, OUT_OF_ORDER = 6, FILE_SIZE_ERROR = 7, INVALID_FILE_PATH = 36, EOF = 37, ALREADY_OPEN = 49;
    private static final byte OPEN = 1, START_BLOCK = 2, CLOSE = 3;
    private static final byte OK = 0, NO_SPACE = 2, COMPLETE = 5, BLOCK_COMPLETE = 6, INVALID_OBJECT = 8, DUAL_STREAM = 11, CORRUPT_BLOCK = 15;
    /** The names DeleteFile gives the files of legacy types. */
    private static final Map<String, Integer> NAMES = Map.of("pa_info.txt", 11);
    /** Bytes a file may hold; a test may lower it to have writes refused. */
    public volatile int capacity = 65536;
    /** The stream's block size, in bytes, that Open hands out. */
    private final int blockSize = 4096;
    private final Map<StandInDevice.Node, Files> nodes = new HashMap<>();

    /** A file written to the unit. */
    public static class Received {
        public final int type;
        /** The stream's destination name; null for a legacy write. */
        public final String name;
        /** The legacy OpenFile offset (a slot or flags for some types); 0 for the stream. */
        public final int argument;
        public final byte[] content;

        Received(int type, String name, int argument, byte[] content) {
            this.type = type;
            this.name = name;
            this.argument = argument;
            this.content = content;
        }
    }

    /** One node's files and what it has open. */
    private static class Files {
        final Map<Integer, byte[]> typed = new HashMap<>();
        final Map<String, Received> named = new HashMap<>();
        final List<Received> received = new ArrayList<>();
        /** The open legacy file's type, or -1. */
        int open = -1, position, argument;
        /** The chunks written since the open, by number; null while reading. */
        TreeMap<Integer, byte[]> chunks;
        /** The open stream (its type and destination), its size and data so far, and the block. */
        Received stream;
        int streamSize, block, blockCrc, blockLength;
        ByteArrayOutputStream streamed;
        TreeMap<Integer, byte[]> blockChunks;
    }

    public synchronized byte[] file(StandInDevice.Node node, int fileType) {
        return nodes.containsKey(node) ? nodes.get(node).typed.get(fileType) : null;
    }

    public synchronized void put(StandInDevice.Node node, int fileType, byte[] content) {
        nodes.computeIfAbsent(node, n -> new Files()).typed.put(fileType, content);
    }

    public synchronized byte[] file(StandInDevice.Node node, String name) {
        Received file = nodes.containsKey(node) ? nodes.get(node).named.get(name) : null;
        return file == null ? null : file.content;
    }

    public synchronized List<Received> received(StandInDevice.Node node) {
        return nodes.containsKey(node) ? new ArrayList<>(nodes.get(node).received) : List.of();
    }

    private Files files(StandInDevice unit, StandInDevice.Node node) {
        return nodes.computeIfAbsent(node, n -> {
            Files files = new Files();
            for (int type = 0; type < 16; type++) {
                String text = unit.property(node.id + ".file." + type, null);
                if (text != null) {
                    files.typed.put(type, text.startsWith("hex:") ? StandInDevice.hex(text.substring(4))
                            : text.getBytes(StandardCharsets.UTF_8));
                }
            }
            return files;
        });
    }

    @Override
    public synchronized byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        switch (command) {
            case OpenFile:
            case FileRead:
            case FileWrite:
            case CloseFile:
            case GetFileInfo:
            case DeleteFile:
                return legacy(unit, node, files(unit, node), command, request);
            case FileStreamCommands:
                return stream(files(unit, node), request);
            case FileStreamWrite:
                chunk(unit, node, files(unit, node), request);
                return StandInDevice.NO_REPLY;
            default:
                return null;
        }
    }

    private byte[] legacy(StandInDevice unit, StandInDevice.Node node, Files files, DeviceCommand command, byte[] request) {
        switch (command) {
            case OpenFile: {
                int type = request[0], offset = (request[1] & 0xFF) << 8 | (request[2] & 0xFF);
                boolean writing = offset == 65535 || type == 2 || type == 4 || type == 8 || type == 15;
                if (files.open >= 0) {
                    return new byte[]{ALREADY_OPEN};
                }
                if (!writing && !files.typed.containsKey(type)) {
                    return new byte[]{INVALID_FILE_PATH};
                }
                files.open = type;
                files.argument = offset;
                files.position = writing ? 0 : Math.min(offset, files.typed.get(type).length);
                files.chunks = writing ? new TreeMap<>() : null;
                return new byte[]{SUCCESS};
            }
            case FileRead: {
                byte[] content = files.chunks == null ? files.typed.get(files.open) : null;
                if (content == null) {
                    return new byte[]{OUT_OF_ORDER};
                }
                int length = Math.min(ByteUtils.readUint16(request, 0), content.length - files.position);
                byte[] data = Arrays.copyOfRange(content, files.position, files.position + length);
                files.position += length;
                byte status = files.position >= content.length ? EOF : SUCCESS;
                return StandInDevice.concat(StandInDevice.concat(new byte[]{status}, ByteUtils.toBytes16(length)), data);
            }
            case FileWrite: {
                if (files.chunks == null) {
                    return new byte[]{OUT_OF_ORDER};
                }
                byte[] data = Arrays.copyOfRange(request, 4, request.length);
                files.chunks.put(ByteUtils.readUint16(request, 2), data);
                if (join(files.chunks).length > capacity) {
                    files.chunks.remove(ByteUtils.readUint16(request, 2));
                    return new byte[]{FILE_SIZE_ERROR};
                }
                return new byte[]{SUCCESS};
            }
            case CloseFile: {
                int closed = files.open;
                if (files.chunks != null) {
                    byte[] content = join(files.chunks);
                    files.typed.put(files.open, content);
                    files.received.add(new Received(files.open, null, files.argument, content));
                }
                files.open = -1;
                files.chunks = null;
                if (closed == 4) {
                    // A firmware file: the unit restarts into the image.
                    unit.group(StatusCommands.class).restart(unit, node);
                }
                return new byte[]{SUCCESS};
            }
            case GetFileInfo: {
                byte[] content = files.typed.get((int) request[0]);
                return content == null ? new byte[]{INVALID_FILE_PATH}
                        : StandInDevice.concat(new byte[]{SUCCESS}, ByteUtils.toBytes32(content.length));
            }
            default: { // DeleteFile
                String name = new String(request, StandardCharsets.US_ASCII);
                boolean deleted = files.named.remove(name) != null
                        | (NAMES.containsKey(name) && files.typed.remove(NAMES.get(name)) != null);
                return new byte[]{deleted ? SUCCESS : INVALID_FILE_PATH};
            }
        }
    }

    private byte[] stream(Files files, byte[] request) {
        switch (request[0]) {
            case OPEN: {
                int size = (int) ByteUtils.readUint32(request, 2), packet = ByteUtils.readUint16(request, 10);
                byte result = request[1] == 0 ? INVALID_OBJECT : files.stream != null ? DUAL_STREAM : size > capacity ? NO_SPACE : OK;
                if (result != OK) {
                    return new byte[]{OPEN, result};
                }
                String name = new String(request, 13, request.length - 13, StandardCharsets.US_ASCII);
                files.stream = new Received(request[12], name, 0, null);
                files.streamSize = size;
                files.streamed = new ByteArrayOutputStream();
                files.blockChunks = null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(new byte[]{OPEN, OK});
                out.writeBytes(ByteUtils.toBytes16(packet));
                out.writeBytes(ByteUtils.toBytes32(size));
                out.writeBytes(ByteUtils.toBytes32(0));
                out.writeBytes(ByteUtils.toBytes16(blockSize));
                return out.toByteArray();
            }
            case START_BLOCK:
                if (files.stream == null) {
                    return new byte[]{START_BLOCK, INVALID_OBJECT};
                }
                files.block = ByteUtils.readUint16(request, 1);
                files.blockCrc = ByteUtils.readUint16(request, 3);
                files.blockLength = ByteUtils.readUint16(request, 5);
                files.blockChunks = new TreeMap<>();
                return StandInDevice.concat(new byte[]{START_BLOCK, OK}, ByteUtils.toBytes16(files.block));
            case CLOSE:
                if (files.stream != null && files.streamed.size() == files.streamSize) {
                    Received file = new Received(files.stream.type, files.stream.name, 0, files.streamed.toByteArray());
                    files.named.put(file.name, file);
                    files.received.add(file);
                }
                files.stream = null;
                return new byte[]{CLOSE, OK};
            default:
                return null;
        }
    }

    /** A data chunk of the current block; once the block is whole the unit reports on it. */
    private void chunk(StandInDevice unit, StandInDevice.Node node, Files files, byte[] request) {
        if (files.blockChunks == null || request.length == 0) {
            return;
        }
        if ((request[0] & 0xFF) != 255) {
            files.blockChunks.put(request[0] & 0xFF, Arrays.copyOfRange(request, 1, request.length));
        }
        byte[] block = join(files.blockChunks);
        if (block.length < files.blockLength) {
            return;
        }
        files.blockChunks = null;
        byte result = CORRUPT_BLOCK;
        if (ByteUtils.crc16(block, 0, block.length, 0xFFFF) == files.blockCrc) {
            files.streamed.writeBytes(block);
            result = files.streamed.size() >= files.streamSize ? COMPLETE : BLOCK_COMPLETE;
        }
        unit.send(node.id, DeviceCommand.FileStreamWrite, StandInDevice.concat(new byte[]{result}, ByteUtils.toBytes16(files.block)));
    }

    private static byte[] join(TreeMap<Integer, byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunks.values().forEach(out::writeBytes);
        return out.toByteArray();
    }
}
