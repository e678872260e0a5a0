/*
 * Builds the text and list-row views that describe an intersection's streets. createStreetView
 * inflates a row showing the street name, the street's bearings joined with slashes by
 * joinDirections, and up to two crosswalk sentences built by buildCrosswalkText from the street's
 * crossing phases.
 */
package app.firmware;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldelio.eng.polarafieldservice.R;

import app.model.Bearing;
import app.model.ByteUtils;
import app.model.CrossingPhase;
import app.model.Street;

public class IntersectionInfoText {

    /**
     * Builds one sentence from seven pieces, each ending in a space or a period so that plain
     * appends read correctly. The direction, ped-phase number and button-count pieces are colored
     * bright blue over their full length, trailing space included.
     */
    public static SpannableStringBuilder buildCrosswalkText(Context ctx, CrossingPhase phase, int crosswalkOrdinal) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The crosswalk ordinal is turned into ordinal text by ByteUtils.getOrdinalText and placed
        // into the string resource.
        final String msg0 = ctx.getString(R.string.the_blank_crosswalk_is_on_the, ByteUtils.getOrdinalText(ctx, crosswalkOrdinal)) + " ";
        final String msg1 = phase.getDirection().toString() + " ";
        final String msg2 = ctx.getString(R.string.side_of_the_intersection_associated_with) + " ";
        final String msg3 = ctx.getString(R.string.ped_phase) + " " + phase.getPhase() + " ";
        final String msg4 = ctx.getString(R.string.with) + " ";
        final String msg5 = ByteUtils.getCountText(ctx, phase.getQuantity()) + " ";
        final String msg6 = ctx.getString(R.string.buttons) + ".";

        final int highlightColor = ContextCompat.getColor(ctx, R.color.bright_blue);

        SpannableString ss = new SpannableString(msg0);
        builder.append(ss);

        ss = new SpannableString(msg1);
        ss.setSpan(new ForegroundColorSpan(highlightColor), 0, ss.length(), 0);
        builder.append(ss);

        ss = new SpannableString(msg2);
        builder.append(ss);

        ss = new SpannableString(msg3);
        ss.setSpan(new ForegroundColorSpan(highlightColor), 0, ss.length(), 0);
        builder.append(ss);

        ss = new SpannableString(msg4);
        builder.append(ss);

        ss = new SpannableString(msg5);
        ss.setSpan(new ForegroundColorSpan(highlightColor), 0, ss.length(), 0);
        builder.append(ss);

        ss = new SpannableString(msg6);
        builder.append(ss);

        return builder;
    }

    /**
     * Appends each bearing followed by a slash, then cuts off the final slash, so two bearings a
     * and b give "a/b". Null or empty input returns an empty string.
     */
    public static String joinDirections(Bearing[] directions) {
        String directionName = "";

        if (directions != null && directions.length > 0) {
            final StringBuilder sb = new StringBuilder();

            for (Bearing d : directions) {
                sb.append(d).append("/");
            }

            directionName = sb.substring(0, sb.length() - 1);
        }

        return directionName;
    }

    public static View createStreetView(Context ctx, Street street, boolean hasError, View.OnClickListener onClickListener) {
        final View view = View.inflate(ctx, R.layout.item_intersection_info_street, null);

        final TextView streetName = view.findViewById(R.id.text_street);
        final TextView directions = view.findViewById(R.id.text_directions);
        final TextView crossing1 = view.findViewById(R.id.text_phase_1);
        final TextView crossing2 = view.findViewById(R.id.text_phase_2);

        // Hidden by default and shown only when the street has a second phase. Phases after the
        // second are not displayed.
        crossing2.setVisibility(View.GONE);

        if (street != null) {
            streetName.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
            streetName.setText(street.getName().displayName());
            directions.setText(joinDirections(street.getBearings()));

            // A street with no phases leaves the first crossing line as it was inflated from the
            // layout.
            if (street.getPhases().length >= 1) {
                crossing1.setText(buildCrosswalkText(ctx, street.getPhases()[0], 1));
            }

            if (street.getPhases().length >= 2) {
                crossing2.setText(buildCrosswalkText(ctx, street.getPhases()[1], 2));
                crossing2.setVisibility(View.VISIBLE);
            }
        } else {
            // A null street draws the placeholder row, with its label in dark grey and empty
            // detail lines.
            streetName.setTextColor(ContextCompat.getColor(ctx, R.color.statusDarkGrey));
            streetName.setText(ctx.getString(R.string.add_new_street));
            directions.setText("");
            crossing1.setText("");
            crossing2.setText("");
        }

        // Only the directions line turns red. The view is freshly inflated, so there is no earlier
        // red to clear when hasError is false.
        if (hasError) {
            directions.setBackgroundColor(ContextCompat.getColor(ctx, R.color.bright_red));
        }

        view.setOnClickListener(onClickListener);

        return view;
    }
}
