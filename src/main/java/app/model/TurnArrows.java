/*
 * Re-exports the Android resource ids of 28 turn arrow drawables as static constants, four for
 * each arrow number from 01 to 07: "at" and "wt", each in a plain and a "150" size. The class has
 * no state and no behaviour. It copies each id once from the generated R.drawable class when the
 * class is initialized.
 */
package app.model;

import com.weldelio.eng.polarafieldservice.R;

/**
 * Turn arrow drawables: prow0N for TurnType N, "at" alone and "wt" with the through arrow, "150"
 * for the large set.
 */
public final class TurnArrows {
    /**
     * Each value is an int resource id, not an image, and must be resolved through the app's
     * Resources.
     */
    public static final int prow01at = R.drawable.prow01at;
    public static final int prow01at150 = R.drawable.prow01at150;
    public static final int prow01wt = R.drawable.prow01wt;
    public static final int prow01wt150 = R.drawable.prow01wt150;
    public static final int prow02at = R.drawable.prow02at;
    public static final int prow02at150 = R.drawable.prow02at150;
    public static final int prow02wt = R.drawable.prow02wt;
    public static final int prow02wt150 = R.drawable.prow02wt150;
    public static final int prow03at = R.drawable.prow03at;
    public static final int prow03at150 = R.drawable.prow03at150;
    public static final int prow03wt = R.drawable.prow03wt;
    public static final int prow03wt150 = R.drawable.prow03wt150;
    public static final int prow04at = R.drawable.prow04at;
    public static final int prow04at150 = R.drawable.prow04at150;
    public static final int prow04wt = R.drawable.prow04wt;
    public static final int prow04wt150 = R.drawable.prow04wt150;
    public static final int prow05at = R.drawable.prow05at;
    public static final int prow05at150 = R.drawable.prow05at150;
    public static final int prow05wt = R.drawable.prow05wt;
    public static final int prow05wt150 = R.drawable.prow05wt150;
    public static final int prow06at = R.drawable.prow06at;
    public static final int prow06at150 = R.drawable.prow06at150;
    public static final int prow06wt = R.drawable.prow06wt;
    public static final int prow06wt150 = R.drawable.prow06wt150;
    public static final int prow07at = R.drawable.prow07at;
    public static final int prow07at150 = R.drawable.prow07at150;
    public static final int prow07wt = R.drawable.prow07wt;
    public static final int prow07wt150 = R.drawable.prow07wt150;

    /**
     * The private constructor blocks instances, so the class only holds the constants.
     */
    private TurnArrows() {
    }
}
