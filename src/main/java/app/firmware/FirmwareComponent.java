/*
 * Enumerates four firmware components and converts them to and from their exact text names.
 */
package app.firmware;

import java.util.ArrayList;
import java.util.List;

public enum FirmwareComponent {
    iNav,
    iCCU,
    iNS,
    iNX;

    /**
     * Builds a new list on each call. Its order differs from declaration order: the third constant
     * comes first, followed by the first, second and fourth.
     */
    public static List<FirmwareComponent> listAll() {
        List<FirmwareComponent> components = new ArrayList<FirmwareComponent>();
        components.add(FirmwareComponent.iNS);
        components.add(FirmwareComponent.iNav);
        components.add(FirmwareComponent.iCCU);
        components.add(FirmwareComponent.iNX);
        return components;
    }

    /**
     * Matching is case-sensitive, and null or any unmatched text gives null rather than an
     * exception.
     */
    public static FirmwareComponent fromName(String name) {
        if ( name != null ) {
            switch ( name ) {
                case "iNav":
                    return FirmwareComponent.iNav;
                case "iCCU":
                    return FirmwareComponent.iCCU;
                case "iNS":
                    return FirmwareComponent.iNS;
                case "iNX":
                    return FirmwareComponent.iNX;
            }
        }
        return null;
    }

    /**
     * Each label equals the constant's own name, so fromName(x.toString()) returns x.
     */
    @Override
    public String toString() {
        String output;
        switch ( this ) {
            case iNav:
                output = "iNav";
                break;
            case iCCU:
                output = "iCCU";
                break;
            case iNS:
                output = "iNS";
                break;
            case iNX:
                output = "iNX";
                break;
            default:
                output = "";
        }
        return output;
    }
}
