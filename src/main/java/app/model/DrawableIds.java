/*
 * Gives the app's two icon drawable resource ids constant names for model code to use.
 */
package app.model;

import com.weldelio.eng.polarafieldservice.R;

public final class DrawableIds {

    public static final int ICON_PRIMARY = R.drawable.ic_icon_primary_24;
    public static final int ICON_SECONDARY = R.drawable.ic_icon_secondary_24;

}
