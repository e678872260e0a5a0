/*
 * Fixed Version constants, several of them shared between fields, plus one lookup that turns a
 * mode number into a string resource id. Nothing here compares versions; the constants are plain
 * values for other code to test against.
 */
package app.ble;

import com.weldelio.eng.polarafieldservice.R;

import app.model.Version;

public class SignModeTable {
    /**
     * The letters follow declaration order, not version order, and two-part and three-part
     * versions are mixed: A is 3.193 while B is 3.78.
     */
    public static final Version modeSpecA = new Version(3, 193);
    public static final Version modeSpecB = new Version(3, 78);
    public static final Version modeSpecC = new Version(3, 79);
    public static final Version modeSpecD = new Version(3, 191);
    public static final Version modeSpecE = new Version(3, 199);
    public static final Version modeSpecF = new Version(3, 201);
    public static final Version modeSpecG = new Version(3, 86);
    public static final Version modeSpecH = new Version(3, 205);
    public static final Version modeSpecI = new Version(3, 87);
    public static final Version modeSpecJ = new Version(3, 88);
    public static final Version modeSpecK = new Version(3, 206);
    public static final Version modeSpecL = new Version(3, 89);
    /**
     * M and N are separate objects with the same numbers, 4.0, so a reference comparison between
     * them is false. U, X and Y instead share objects with other fields, so U == T holds.
     */
    public static final Version modeSpecM = new Version(4, 0);
    public static final Version modeSpecN = new Version(4, 0);
    public static final Version modeSpecO = new Version(3, 91);
    public static final Version modeSpecP = new Version(4, 11);
    public static final Version modeSpecQ = new Version(4, 0, 10);
    public static final Version modeSpecR = new Version(25, 0, 7);
    public static final Version modeSpecS = new Version(4, 0, 11);
    public static final Version modeSpecT = new Version(1, 0, 1);
    /**
     * Blank finals, assigned in the static block below because they reuse other constants.
     */
    public static final Version modeSpecU;
    public static final Version modeSpecV = new Version(4, 0, 12);
    public static final Version modeSpecW = new Version(1, 0, 2);
    public static final Version modeSpecX;
    public static final Version modeSpecY;
    public static final Version modeSpecZ = new Version(4, 0, 13);
    public static final Version modeSpecUpperA = new Version(1, 0, 5);
    public static final Version modeSpecUpperB = new Version(3, 95);
    public static final Version modeSpecUpperC = new Version(4, 0, 15);
    public static final Version modeSpecUpperD = new Version(4, 16);
    /**
     * Cabinet unit features. The code names no thresholds for them, so they take the three
     * cabinet-range versions that nothing else uses, in order.
     */
    public static final Version sdlcDataVersion = modeSpecB;
    public static final Version sdlcHighStatusVersion = modeSpecC;
    public static final Version biuChannelVersion = modeSpecI;

    static {
        modeSpecU = modeSpecT;
        modeSpecX = modeSpecO;
        modeSpecY = modeSpecX;
    }

    /**
     * Checks run in order: -80, 91, 93, 94, then three nested switches whose defaults fall to the
     * next. Those switches cover 1–8, then 13–16, then 25, 26 and 98–102. Anything else, such as
     * 9, 0 or a negative other than -80, reaches unknown_mode.
     */
    public static int getModeTextResId(int etm_mode) {
        if (etm_mode != -80) {
            if (etm_mode == 91) {
                return R.string.walk_sign_is_on;
            }
            if (etm_mode != 93) {
                if (etm_mode != 94) {
                    switch (etm_mode) {
                        case 1:
                            return R.string.custom_walk_1;
                        case 2:
                            return R.string.custom_walk_2;
                        case 3:
                            return R.string.custom_walk_3;
                        case 4:
                            return R.string.information_message;
                        case 5:
                            return R.string.button_click;
                        case 6:
                            return R.string.wait;
                        case 7:
                            return R.string.chirp;
                        case 8:
                            return R.string.cuckoo;
                        default:
                            switch (etm_mode) {
                                case 13:
                                    return R.string.all_crossings;
                                case 14:
                                    return R.string.canadian_walk;
                                case 15:
                                    return R.string.australian_walk;
                                case 16:
                                    return R.string.canadian_clearance;
                                default:
                                    switch (etm_mode) {
                                        case 25:
                                            return R.string.special_message_1;
                                        case 26:
                                            return R.string.special_message_2;
                                        case 98:
                                            return R.string.lang2_custom_walk_1;
                                        case 99:
                                            return R.string.lang2_custom_walk_2;
                                        case 100:
                                            return R.string.lang2_custom_walk_3;
                                        case 101:
                                            return R.string.lang2_information_message;
                                        case 102:
                                            return R.string.lang2_wait;
                                        default:
                                            return R.string.unknown_mode;
                                    }
                            }
                    }
                }
                // Reached only for 94, since every other value inside this branch returns from a
                // switch.
                return R.string.custom_push_confirm_2;
            }
            // Reached only for 93.
            return R.string.custom_push_confirm_1;
        }
        // Reached only for -80.
        return R.string.lang2_name;
    }
}
