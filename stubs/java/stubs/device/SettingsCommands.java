package stubs.device;

import app.ble.DeviceCommand;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * a unit's audio and behaviour settings (config data) and sound preview, answered from state kept here as the app's request and parser code reads them:
 * <ul>
 * <li>GetConfigData [index][0xFF] to a button: [1][config revision][parameter id, value]... as
 * PbsSettingsFragment reads it; an MX unit (family C, which DeviceManager.requestSetConfigData
 * sends no index for) answers [1][id, value]..., as SettingsFragment reads it.</li>
 * <li>SetConfigData [revision][id, value]... (MX: [id, value]...) sets the values: [1], or [16
 * InvalidParameterId] when a pair names a parameter the unit does not hold, and then none is set.
 * SaveConfigData [revision] keeps the values as the saved ones: [1]. The revision sent back is not checked.</li>
 * <li>PlaySound [sound][value]: [1] in maintenance mode, and once the sound has played the unit
 * sends PlaySound [2 PlaySoundStopped] on its own; [32 InvalidMode] out of maintenance mode. The
 * maintenance mode is StatusCommands' (Get/SetMaintenanceMode), read through its replies.</li>
 * </ul>
 * A button's parameters start from units.properties, {@code <unit>.<id>.settings} or else
 * {@code <unit>.settings}: "id:value ..." (values as the wire's signed bytes), and its revision
 * from {@code <unit>.revision} (default 1). A node without settings, and the controller or
 * cabinet unit (63), whose config data is its GPIN table, leave config requests to later groups.
 * Tests read and change a node's state through {@link #values}, {@link #saved} and
 * {@link #maintenance}.
 */
public class SettingsCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, PLAY_SOUND_STOPPED = 2, INVALID_PARAMETER_ID = 16, INVALID_MODE = 32;
    private final Map<StandInDevice.Node, Map<Integer, Byte>> values = new HashMap<>();
    private final Map<StandInDevice.Node, Map<Integer, Byte>> saved = new HashMap<>();

    @Override
    public synchronized byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        switch (command) {
            case PlaySound:
                if (maintenance(unit, node) == 0) {
                    return new byte[]{INVALID_MODE};
                }
                unit.send(node.id, DeviceCommand.PlaySound, new byte[]{PLAY_SOUND_STOPPED});
                return new byte[]{SUCCESS};
            case GetConfigData:
            case SetConfigData:
            case SaveConfigData:
                return values(unit, node).isEmpty() ? null : config(unit, node, command, request);
            default:
                return null;
        }
    }

    private byte[] config(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        boolean mx = "C".equals(unit.family);
        Map<Integer, Byte> held = values(unit, node);
        if (command == DeviceCommand.SaveConfigData) {
            saved(node).putAll(held);
            return new byte[]{SUCCESS};
        }
        if (command == DeviceCommand.SetConfigData) {
            for (int i = mx ? 0 : 1; i + 1 < request.length; i += 2) {
                if (!held.containsKey((int) request[i])) {
                    return new byte[]{INVALID_PARAMETER_ID};
                }
            }
            for (int i = mx ? 0 : 1; i + 1 < request.length; i += 2) {
                held.put((int) request[i], request[i + 1]);
            }
            return new byte[]{SUCCESS};
        }
        if (request.length != 2) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SUCCESS);
        if (!mx) {
            out.write(Byte.parseByte(unit.property("revision", "1")));
        }
        held.forEach((id, value) -> out.writeBytes(new byte[]{(byte) (int) id, value}));
        return out.toByteArray();
    }

    /** The node's parameters, id to value, as it holds them now (a test may change them). */
    public synchronized Map<Integer, Byte> values(StandInDevice unit, StandInDevice.Node node) {
        return values.computeIfAbsent(node, n -> {
            Map<Integer, Byte> held = new TreeMap<>();
            String list = n.id == 63 ? "" : unit.property(n.id + ".settings", unit.property("settings", ""));
            for (String pair : list.split(" ")) {
                if (!pair.isEmpty()) {
                    held.put(Integer.parseInt(pair.split(":")[0]), Byte.parseByte(pair.split(":")[1]));
                }
            }
            return held;
        });
    }

    /** The values the node last saved (SaveConfigData); empty until then. */
    public synchronized Map<Integer, Byte> saved(StandInDevice.Node node) {
        return saved.computeIfAbsent(node, n -> new TreeMap<>());
    }

    /** The node's maintenance mode, as StatusCommands keeps it: 0 off, 1 (a button) or 2 (the cabinet unit) on. */
    public byte maintenance(StandInDevice unit, StandInDevice.Node node) {
        return unit.group(StatusCommands.class).reply(unit, node, DeviceCommand.GetMaintenanceMode, new byte[0])[1];
    }

    /** Sets the node's maintenance mode, as the unit's own timeout would. */
    public void maintenance(StandInDevice unit, StandInDevice.Node node, byte mode) {
        unit.group(StatusCommands.class).reply(unit, node, DeviceCommand.SetMaintenanceMode, new byte[]{mode});
    }
}
