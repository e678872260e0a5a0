/*
 * Resolves theme attributes to colours and mixes colours. Attribute lookups go through
 * ThemeAttributes. A resolved value that names a resource is read from that resource; otherwise
 * its raw data is used as the colour. The mixing helpers scale alpha and composite one colour over
 * another.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.attributes.ThemeAttributes;

public class ThemeColors {
    public static int withAlpha(int color, int alpha) {
        // Scales the existing alpha rather than replacing it: alpha 200 with 128 gives 200*128/255
        // = 100.
        int totalAlpha = (Color.alpha(color) * alpha) / 255;
        return ColorUtils.setAlphaComponent(color, totalAlpha);
    }

    public static int getThemeColor(Context ctx, int attr, int fallback) {
        TypedValue tv = ThemeAttributes.resolve(ctx, attr);

        if (tv != null) {
            return resolveColor(ctx, tv);
        }

        return fallback;
    }

    public static int getColorByName(Context ctx, int attr, String fallbackColorName) {
        return resolveColor(ctx, ThemeAttributes.resolveWithName(ctx, attr, fallbackColorName));
    }

    public static int getViewColor(View view, int attr) {
        Context ctx = view.getContext();
        return resolveColor(ctx, ThemeAttributes.resolveForView(view, attr));
    }

    public static int getViewColorOrDefault(View view, int attr, int fallback) {
        return getThemeColor(view.getContext(), attr, fallback);
    }

    public static ColorStateList getThemeColorStateList(Context ctx, int attr, ColorStateList fallback) {
        TypedValue tv = ThemeAttributes.resolve(ctx, attr);

        // Falls back when the attribute does not resolve or when the resolved list comes back
        // null.
        ColorStateList result = null;
        if (tv != null) {
            result = resolveColorStateList(ctx, tv);
        }

        if (result != null) {
            return result;
        }

        return fallback;
    }

    public static boolean isLightColor(int color) {
        // 0 is fully transparent black and counts as dark without computing luminance.
        if (color == 0) {
            return false;
        }
        double luminance = ColorUtils.calculateLuminance(color);
        return luminance > 0.5d;
    }

    public static int blend(int background, int foreground) {
        // Draws foreground over background; compositeColors takes the top colour first, hence the
        // reversed argument order.
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int blendAlpha(int background, int foreground, float ratio) {
        // The ratio scales the foreground's own alpha, so 255 with 0.4 rounds to 102, and the
        // result is then composited over background.
        int target = ColorUtils.setAlphaComponent(foreground, Math.round(Color.alpha(foreground) * ratio));
        return blend(background, target);
    }

    public static int blendViewColors(View view, int primaryAttr, int secondaryAttr, float ratio) {
        int primaryColor = getViewColor(view, primaryAttr);
        int secondaryColor = getViewColor(view, secondaryAttr);
        return blendAlpha(primaryColor, secondaryColor, ratio);
    }

    private static int resolveColor(Context ctx, TypedValue tv) {
        int resourceId = tv.resourceId;
        // A resource id of 0 means the colour is held inline in data.
        if (resourceId != 0) {
            return ContextCompat.getColor(ctx, tv.resourceId);
        }

        return tv.data;
    }

    private static ColorStateList resolveColorStateList(Context ctx, TypedValue tv) {
        int resourceId = tv.resourceId;
        if (resourceId != 0) {
            return ContextCompat.getColorStateList(ctx, tv.resourceId);
        }

        return ColorStateList.valueOf(tv.data);
    }
}
