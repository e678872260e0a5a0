package stubs.device;

import app.ble.DeviceCommand;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TEST STAND-IN, not product code. The requests of StandInDevice's unit that concern
 * the cabinet unit's ped interface: interface type, stored maps, available phases, interval status (data lines, SDLC bus), answered from state kept here as the app's request and parser code reads them.
 * GetSdlcData (the SDLC data dialog's counters) is not modelled: nothing the user can reach sends it.
 * Also the phase pairing of the buttons on its network (phase setup; StatusCommands renames them) and test ped calls.
 * Setting another interface type stores that type's default maps, the ones the app expects to
 * read back (CabinetPedInterfaceFragment's patterns); setting the same type keeps the stored maps.
 * Tests read the output map through outputs(unit).
 */
public class CabinetCommands implements StandInDevice.Commands {
    private static final byte SUCCESS = 1, INVALID_TARGET_MAC = 19, INVALID_MODE = 32, INVALID_PHASE = 34,
            INVALID_LENGTH = 60, OPERATION_FAILED = (byte) 253;
    /** The ped interface type (ControllerType code); -1 until loaded from the unit's profile. */
    private byte type = -1;
    /** Phase of each of the 16 SDLC output channels (load switches A-D first for four-channel). */
    private byte[] outputs;
    /** Phase of each ped-call input, 8 bytes (or the 4 a unit of variant C is given). */
    private byte[] inputs;
    /** The interface types the unit takes and the phases it offers for pairing (pedtype, types, phases in units.properties). */
    private List<String> types;
    private final byte[] phases = new byte[16];
    /** Whether a traffic controller answers on the SDLC bus; a test may unplug it. */
    public volatile boolean sdlcOnline = true;
    /** The inputs test calls were placed on, in order. */
    public final List<Integer> calls = new CopyOnWriteArrayList<>();

    public synchronized byte[] outputs(StandInDevice unit) {
        load(unit);
        return outputs.clone();
    }

    private void load(StandInDevice unit) {
        if (type == -1) {
            types = Arrays.asList(unit.property("63.types", "0 1 2 3 4 5 6 7 8 9 10 11 12").split(" "));
            for (String phase : unit.property("63.phases", "1 2 3 4 5 6 7 8").split(" ")) {
                phases[Integer.parseInt(phase) - 1] = 1;
            }
            setType(Byte.parseByte(unit.property("63.pedtype", "1")));
        }
    }

    /** Stores the type and its default maps: phases 2, 4, 6, 8 on the type's four channels. */
    private void setType(byte code) {
        type = code;
        outputs = new byte[16];
        inputs = new byte[8];
        int first = code == 1 ? 0 : code == 2 || code == 4 || (code >= 7 && code <= 9) ? 8 : code == 6 || code == 0 ? -1 : 12;
        for (int i = 0; first >= 0 && i < 4; i++) {
            outputs[first + i] = (byte) (2 * i + 2);
            inputs[i] = (byte) (2 * i + 2);
        }
    }

    @Override
    public synchronized byte[] reply(StandInDevice unit, StandInDevice.Node node, DeviceCommand command, byte[] request) {
        load(unit);
        switch (command) {
            case GetCabinetPedInterfaceType:
                return new byte[]{SUCCESS, type};
            case SetCabinetPedInterfaceType:
                if (!types.contains(String.valueOf(request[0]))) {
                    return new byte[]{INVALID_MODE};
                }
                if (request[0] != type) {
                    setType(request[0]);
                }
                return new byte[]{SUCCESS};
            case GetOutputChanPhaseMap:
                return StandInDevice.concat(new byte[]{SUCCESS}, outputs);
            case GetInputChanPhaseMap:
                return StandInDevice.concat(new byte[]{SUCCESS}, inputs);
            case SetOutputChanPhaseMap:
                if (request.length != 16) {
                    return new byte[]{INVALID_LENGTH};
                }
                outputs = request.clone();
                return new byte[]{SUCCESS};
            case SetInputChanPhaseMap:
                if (request.length != 4 && request.length != 8) {
                    return new byte[]{INVALID_LENGTH};
                }
                inputs = request.clone();
                return new byte[]{SUCCESS};
            case GetAvailPhases:
                return StandInDevice.concat(new byte[]{SUCCESS}, phases);
            case GetDataLineStatus:
                // The phase on each of the four load-switch lines A-D.
                return StandInDevice.concat(new byte[]{SUCCESS}, Arrays.copyOf(outputs, 4));
            case GetSdlcStatus:
                // The phase on each of the 16 SDLC channels while a controller answers on the bus.
                return type > 1 && sdlcOnline ? StandInDevice.concat(new byte[]{SUCCESS}, outputs) : new byte[]{OPERATION_FAILED};
            case ButtonPush:
                calls.add((int) request[0]);
                return new byte[]{SUCCESS};
            case SetPhasePairing:
                // [6 id bytes][phase]: the phase of the network button with that id.
                int phase = request[6] & 0xFF;
                for (StandInDevice.Node button : unit.network()) {
                    if (Arrays.equals(button.serial, Arrays.copyOf(request, 6))) {
                        if (phase != 0 && (phase > 16 || phases[phase - 1] == 0)) {
                            return new byte[]{INVALID_PHASE};
                        }
                        button.phase = (byte) phase;
                        return new byte[]{SUCCESS};
                    }
                }
                return new byte[]{INVALID_TARGET_MAC};
            default:
                return null;
        }
    }
}
