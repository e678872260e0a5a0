/*
 * Names the string resource that is shown when a street has no crossing phases.
 */
package app.model;

import com.weldelio.eng.polarafieldservice.R;

public final class StringIds {

    public static final int NO_PHASES_TEXT = R.string.no_phases_text;
}
