/*
 * Builds the list row for one vehicle phase. The row has a "Phase N" title, a sentence from
 * buildPhaseText naming the approach and every destination, and one icon per code from
 * MovementClassifier, all rotated to the direction of travel. With no movements, the row shows
 * only the add-new prompt.
 */
package app.firmware;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldelio.eng.polarafieldservice.R;

import app.model.Movement;
import app.model.MovementClassifier;

import java.util.ArrayList;
import java.util.Locale;

public class VehiclePhaseView {

    /**
     * Builds a rich text for a vehicle phase list
     * @param ctx Context
     * @param movements A list of movements
     * @return the built text
     */
    private static SpannableStringBuilder buildPhaseText(Context ctx, ArrayList<Movement> movements) {
        // Show all movements like this: "Vehicles come from the {streetA} and continue to the {streetB}"
        SpannableString msg1 = new SpannableString(ctx.getString(R.string.vehicles_come_from_the) +" ");
        SpannableString msg2 = new SpannableString(ctx.getString(R.string.and_continue_to_the) +" ");
        // Padded on both sides because it sits between two destination names that carry no spaces
        // of their own.
        SpannableString msg3 = new SpannableString(" "+ctx.getString(R.string.and)+" ");

        int id = R.color.bright_blue;
        final int highlightColor = ContextCompat.getColor(ctx, id);

        SpannableStringBuilder text = new SpannableStringBuilder();

        // Only the first movement's origin is named, but every movement adds its destination.
        if (movements.size() > 0) {
            text.append(msg1);

            SpannableString ss = new SpannableString(movements.get(0).getFrom().displayName() + " ");
            ss.setSpan(new ForegroundColorSpan(highlightColor), 0, ss.length(), 0);

            text.append(ss);
            text.append(msg2);

            for (int i = 0; i < movements.size(); i++) {
                ss = new SpannableString(movements.get(i).getTo().displayName());

                ss.setSpan(new ForegroundColorSpan(highlightColor), 0, ss.length(), 0);

                // No separator goes before the first name, " and " goes before the last of two or
                // more, and ", " goes everywhere else. So destinations A, B, C give "A, B and C".
                if (i == movements.size() - 1 && i != 0) {
                    text.append(msg3);

                } else if (i != 0) {
                    text.append(new SpannableString(", "));
                }

                text.append(ss);
            }

            text.append(new SpannableString("."));
        } else {
            text.append(ctx.getString(R.string.no_phases_assigned));
        }

        return text;
    }

    public static View createVehiclePhaseView(Context ctx, ArrayList<Movement> movements, boolean hasError, View.OnClickListener onClickListener) {
        final View view = View.inflate(ctx, R.layout.item_intersection_info_vehicle_phase, null);

        // Field
        final TextView addNew = view.findViewById(R.id.text_addNew);
        final TextView phaseName = view.findViewById(R.id.text_vehiclePhase);
        final TextView description = view.findViewById(R.id.text_description);
        final FrameLayout images = view.findViewById(R.id.layout_image);

        // Set on every call, to transparent when there is no error, so the red layer shows only
        // when hasError is true.
        view.findViewById(R.id.view_redBackground).setBackgroundColor(ContextCompat.getColor(ctx, hasError ? R.color.bright_red : android.R.color.transparent));

        // Display if has data or not
        if (movements != null && movements.size() > 0) {
            // The title number is the first movement's ring value.
            phaseName.setText(String.format(Locale.US, "Phase %d", movements.get(0).getRing()));

            // Points opposite the origin bearing: an origin at 90 degrees gives 270. The angle is
            // not wrapped into 0 to 360, so an origin at 270 gives 450, which rotates the same as
            // 90.
            double directionOfTravel = movements.get(0).getFrom().degrees() + 180.0;

            description.setText(buildPhaseText(ctx, movements));

            // Each returned value is used as a drawable resource id.
            final ArrayList<Integer> codes = MovementClassifier.turnCodes(movements, 50);

            for (int c : codes) {
                ImageView img = new ImageView(ctx);
                img.setImageResource(c);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

                // Every icon is centered in the same FrameLayout, so they draw on top of one
                // another.
                layoutParams.gravity = Gravity.CENTER;

                img.setLayoutParams(layoutParams);
                img.setId(View.generateViewId());

                images.addView(img);
                img.setRotation((float) directionOfTravel);
            }

            // Show vehicle field data which has been set for this phase
            addNew.setVisibility(View.GONE);
            phaseName.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
            images.setVisibility(View.VISIBLE);
        } else {
            // Show view indicating that this phase needs to be set
            addNew.setVisibility(View.VISIBLE);
            phaseName.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            images.setVisibility(View.GONE);
        }

        view.setOnClickListener(onClickListener);

        return view;
    }
}
