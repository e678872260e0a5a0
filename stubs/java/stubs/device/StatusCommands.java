package stubs.device;

import app.ble.DeviceCommand;
import app.model.ByteUtils;
import app.model.SerialNumber;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * names, reboot and reset, self-test, health logs, counters, maintenance mode and serial numbers (status and diagnostics screens), answered from state kept here as the app's request and parser code reads them.
 * <ul>
 * <li>SetPbsName [ASCII] renames the node: [1], or [30] when another unit of the network has that name.</li>
 * <li>ResetDevice: [1]; the node restarts ({@link #restart}: maintenance mode off, a complete
 * image received since runs), and when it is the unit at the link's end (62 over Bluetooth, 63 over
 * Wi-Fi) the link drops shortly after.</li>
 * <li>SetMaintenanceMode [mode] / GetMaintenanceMode: [1] / [1][mode] (1 on for a button, 2 for the cabinet unit).</li>
 * <li>RunSelfTest, in maintenance mode: no reply; the unit then sends on its own one RunSelfTest packet
 * per test, [1][test 1-9][1 passed, 0 failed][1 on the last]. Outside maintenance mode: [32].</li>
 * <li>FlashLed: [1], and the LED flashes ({@link #flashes}).</li>
 * <li>GetHealthLog [1][2]: [1]; the text log ({@link FileCommands}' type 1) goes out on the transport's
 * raw channel where it has one ({@link StandInDevice#raw}), then the unit sends HealthLogTransferComplete [1].
 * ClearHealthLogData: [1], and the node's text and binary logs (types 1 and 10) are empty.</li>
 * <li>GetDataCounts: [1][u32 each counter]; GetDataLoggingIntervals / SetDataLoggingIntervals
 * [hours][u16 walk intervals] (not at 63, whose logging is the ped-call logging of CabinetNetworkCommands).</li>
 * <li>GetSerialNumber [index]: [1][index] and the unit serial (0) or the PCB serial (1, when the node
 * has one), as text (family C: its 6 bytes). GetWifiSsid at 63: [1][ASCII][0].</li>
 * </ul>
 * Profile keys (units.properties, per node): counts (the counters: 12 for a button, 4 for family C),
 * logging (hours and walk intervals), selftest (the numbers of the tests that fail), ssid, pcb;
 * the health logs are FileCommands' file.1 and file.10. A test may have a request refused
 * ({@link #refuse}) and may change the counters ({@link #counts}).
 */
public class StatusCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, INVALID_NAME = 30, INVALID_MODE = 32;
    private static final int TEXT_LOG = 1, BINARY_LOG = 10;
    private final Map<StandInDevice.Node, State> states = new HashMap<>();

    /** One node's state. */
    private static class State {
        byte maintenance;
        long[] counts;
        byte[] logging;
        int flashes;
        String failing;
        final Map<DeviceCommand, Byte> refused = new HashMap<>();
    }

    private synchronized State state(StandInDevice unit, StandInDevice.Node node) {
        return states.computeIfAbsent(node, n -> {
            State state = new State();
            String key = node.id + ".";
            String[] counts = unit.property(key + "counts", "C".equals(unit.family) ? "0 0 0 0" : "0 0 0 0 0 0 0 0 0 0 0 0").split(" ");
            state.counts = new long[counts.length];
            for (int i = 0; i < counts.length; i++) {
                state.counts[i] = Long.parseLong(counts[i]);
            }
            String[] logging = unit.property(key + "logging", "0 0").split(" ");
            state.logging = ByteUtils.concat(new byte[]{(byte) Integer.parseInt(logging[0])}, ByteUtils.toBytes16(Integer.parseInt(logging[1])));
            state.failing = " " + unit.property(key + "selftest", "") + " ";
            return state;
        });
    }

    /** The node's counters, which a test may change as pedestrians would. */
    public long[] counts(StandInDevice unit, StandInDevice.Node node) {
        return state(unit, node).counts;
    }

    /** How often the node's LED has flashed. */
    public int flashes(StandInDevice unit, StandInDevice.Node node) {
        return state(unit, node).flashes;
    }

    /** The node answers the request with this status from now on. */
    public void refuse(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte status) {
        state(unit, node).refused.put(command, status);
    }

    /**
     * The node restarts: maintenance mode off, a complete image it received since runs
     * (FirmwareCommands), and the link drops shortly after when the node is the unit at its end.
     */
    public void restart(StandInDevice unit, StandInDevice.Node node) {
        state(unit, node).maintenance = 0;
        unit.group(FirmwareCommands.class).run(unit, node);
        if (node == unit.node("wifi".equals(unit.family) ? 63 : 62)) {
            CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> unit.dropLink.run());
        }
    }

    @Override
    public byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        State state = state(unit, node);
        Byte refused = state.refused.get(command);
        if (refused != null) {
            return new byte[]{refused};
        }
        switch (command) {
            case SetPbsName: {
                String name = new String(request, StandardCharsets.US_ASCII);
                for (StandInDevice.Node other : unit.network()) {
                    if (other != node && other.name.equals(name)) {
                        return new byte[]{INVALID_NAME};
                    }
                }
                node.name = name;
                return new byte[]{SUCCESS};
            }
            case ResetDevice:
                restart(unit, node);
                return new byte[]{SUCCESS};
            case SetMaintenanceMode:
                state.maintenance = request[0];
                return new byte[]{SUCCESS};
            case GetMaintenanceMode:
                return new byte[]{SUCCESS, state.maintenance};
            case RunSelfTest:
                if (state.maintenance == 0) {
                    return new byte[]{INVALID_MODE};
                }
                for (int test = 1; test <= 9; test++) {
                    boolean passed = !state.failing.contains(" " + test + " ");
                    unit.send(node.id, DeviceCommand.RunSelfTest, new byte[]{SUCCESS, (byte) test, (byte) (passed ? 1 : 0), (byte) (test == 9 ? 1 : 0)});
                }
                return StandInDevice.NO_REPLY;
            case FlashLed:
                state.flashes++;
                return new byte[]{SUCCESS};
            case GetHealthLog: {
                byte[] log = file(unit, node, TEXT_LOG);
                unit.raw.accept(log == null ? new byte[0] : log);
                unit.send(node.id, DeviceCommand.HealthLogTransferComplete, new byte[]{SUCCESS});
                return new byte[]{SUCCESS};
            }
            case ClearHealthLogData:
                file(unit, node, TEXT_LOG);
                unit.group(FileCommands.class).put(node, TEXT_LOG, new byte[0]);
                unit.group(FileCommands.class).put(node, BINARY_LOG, new byte[0]);
                return new byte[]{SUCCESS};
            case GetDataCounts: {
                byte[] data = {SUCCESS};
                for (long count : state.counts) {
                    data = ByteUtils.concat(data, ByteUtils.toBytes32(count));
                }
                return data;
            }
            case GetDataLoggingIntervals:
                return node.id == 63 ? null : ByteUtils.concat(new byte[]{SUCCESS}, state.logging);
            case SetDataLoggingIntervals:
                if (node.id == 63) {
                    return null;
                }
                state.logging = request.clone();
                return new byte[]{SUCCESS};
            case GetSerialNumber: {
                byte[] serial = request[0] == 0 ? node.serial : node.pcb;
                return serial.length != 6 ? null : ByteUtils.concat(new byte[]{SUCCESS, request[0]}, "C".equals(unit.family)
                        ? serial : new SerialNumber(serial, 0).getValue().getBytes(StandardCharsets.US_ASCII));
            }
            case GetWifiSsid: {
                String ssid = unit.property(node.id + ".ssid", null);
                return ssid == null ? null : ByteUtils.concat(ByteUtils.concat(new byte[]{SUCCESS}, ssid.getBytes(StandardCharsets.US_ASCII)), new byte[1]);
            }
            default:
                return null;
        }
    }

    /**
     * The node's file of that type in FileCommands' store; asking FileCommands about it first
     * has the store take the node's files from units.properties, as any file request would.
     */
    private static byte[] file(StandInDevice unit, StandInDevice.Node node, int type) {
        FileCommands files = unit.group(FileCommands.class);
        files.reply(unit, node, DeviceCommand.GetFileInfo, new byte[]{(byte) type});
        return files.file(node, type);
    }
}
