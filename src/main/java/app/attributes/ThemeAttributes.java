package app.attributes;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Looks up theme attributes.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** Null when the theme does not define attr. */
    public static TypedValue resolve(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, tv, true) ? tv : null;
    }

    /** Falls back to the color resource named fallbackColorName when the theme lacks attr. */
    public static TypedValue resolveWithName(Context ctx, int attr, String fallbackColorName) {
        TypedValue tv = resolve(ctx, attr);
        if (tv == null) {
            tv = new TypedValue();
            tv.resourceId = ctx.getResources().getIdentifier(fallbackColorName, "color", ctx.getPackageName());
        }
        return tv;
    }

    /** Resolved against the view's own context (its theme overlay). */
    public static TypedValue resolveForView(View view, int attr) {
        TypedValue tv = new TypedValue();
        view.getContext().getTheme().resolveAttribute(attr, tv, true);
        return tv;
    }
}
