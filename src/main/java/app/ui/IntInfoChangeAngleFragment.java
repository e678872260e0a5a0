/*
 * Shows a live compass heading that the user can accept as an angle, or can skip in favour of
 * manual entry, or can cancel. A HeadingSensor is created in onCreateView, started in onResume and
 * stopped in onPause, and it pushes each reading to onHeadingChanged. Each reading turns the
 * compass image against the heading, moves the four direction labels around a circle, and shows
 * the angle and its direction name. When accuracy is low, the compass is replaced by a calibration
 * notice. Button presses go to the hosting activity through ValueListener as an action code plus a
 * value.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.weldelio.eng.polarafieldservice.R;

import app.model.CompassDirection;

import app.firmware.HeadingListener;
import app.firmware.HeadingSensor;
import app.firmware.ValueListener;

public class IntInfoChangeAngleFragment extends BaseFragment implements HeadingListener {
    private final static String TAG = IntInfoChangeAngleFragment.class.getSimpleName();

    private HeadingSensor orientationSensor;
    private TextView compassDescription;
    private AppCompatImageView compassImage;
    private TextView northLabel, eastLabel, southLabel, westLabel;
    private TextView angleText;
    private TextView calibrationNeededText;
    private RelativeLayout compassLayout;
    private AppCompatImageView calibrationNoticeImage;

    private ValueListener listener;

    /**
     * Last heading normalized to 0..359 and sent on accept; it stays 0 if accept is pressed before
     * any reading arrives.
     */
    private int angle;

    /**
     * Converts density-independent units to pixels for the label translations, which are computed
     * in dp.
     */
    private float dpToPx(double dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, getResources().getDisplayMetrics());
    };

    //region On Listener Event Methods
    private void onAcceptClicked(final View view){
        // Action codes: 2 means accept and carries the current angle; 1 means manual entry and 0
        // means cancel, both carrying 0.
        listener.onValueChanged(2, angle);
    }
    private void onManualEntryClicked(final View view){
        listener.onValueChanged(1, 0);

    }
    private void onCancelClicked(final View view){
        listener.onValueChanged(0, 0);
    }
    //endregion

    public static IntInfoChangeAngleFragment newInstance(){
        IntInfoChangeAngleFragment fragment = new IntInfoChangeAngleFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener is taken from the hosting activity rather than from the context
            // argument; a failed cast is rethrown with a message naming the context.
            listener = (ValueListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement IntInfoChangeAngleListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_int_info_change_angle, container, false);

        compassDescription = (TextView) view.findViewById(R.id.text_compassDescription);
        compassImage = (AppCompatImageView) view.findViewById(R.id.image_compass);

        northLabel = (TextView) view.findViewById(R.id.north);
        southLabel = (TextView) view.findViewById(R.id.south);
        eastLabel = (TextView) view.findViewById(R.id.east);
        westLabel = (TextView) view.findViewById(R.id.west);

        angleText = (TextView) view.findViewById(R.id.text_angle);
        calibrationNeededText = (TextView) view.findViewById(R.id.text_calibrationNeeded);
        calibrationNoticeImage = (AppCompatImageView) view.findViewById(R.id.image_calibrationNotice);
        compassLayout = (RelativeLayout) view.findViewById(R.id.layout_compass);

        final Button acceptButton = (Button) view.findViewById(R.id.button_accept);
        final Button manualButton = (Button) view.findViewById(R.id.button_manuallyEnterDirection);
        final Button cancelButton = (Button) view.findViewById(R.id.button_cancel);

        final IntInfoChangeAngleFragment smRef = this;
        acceptButton.setOnClickListener((v)->{ smRef.onAcceptClicked(v); });
        manualButton.setOnClickListener((v)->{ smRef.onManualEntryClicked(v); });
        cancelButton.setOnClickListener((v)->{ smRef.onCancelClicked(v); });

        // The sensor is rebuilt each time the view is created, so it always reports into this
        // view's widgets.
        orientationSensor = new HeadingSensor(getActivity(), this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationSensor.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationSensor.start();
    }

    @Override
    public void onHeadingChanged(final int degrees, final int accuracy) {
        // Negating the heading spins the image the opposite way to the device, keeping its north
        // mark pointed at north.
        final int rotation = - degrees;

        // Adding 360 before the modulo maps a negative heading into range: -90 gives 270, and 370
        // gives 10.
        angle = (degrees + 360) % 360;

        // Place the cardinal direction labels on a circle around the rotated compass image
        int labelSpace = 270 - toDp(compassImage.getHeight());
        // labelSpace is what is left of 270 dp after the image height, and the radius is -90 plus
        // half of it; a 200 dp image gives space 70 and radius -55. Before layout the height is 0,
        // giving space 270 and radius 45. At 270 dp or taller the radius stays -90.
        double labelRadius;
        if (labelSpace > 0) {
            labelRadius = -90 + (labelSpace/2.0);
        }
        else {
            labelRadius = -90;
        }

        // The negative radius places each label opposite its angle on screen. At rotation 0 with
        // radius -90, north lands at (0, -90), above centre because screen y grows downward; east
        // lands at (+90, 0), south at (0, +90) and west at (-90, 0).
        double labelAngle = Math.toRadians(rotation + 90);
        northLabel.setTranslationX(dpToPx(Math.cos(labelAngle) * labelRadius));
        northLabel.setTranslationY(dpToPx(Math.sin(labelAngle) * labelRadius));

        labelAngle = Math.toRadians(rotation + 180);
        eastLabel.setTranslationX(dpToPx(Math.cos(labelAngle) * labelRadius));
        eastLabel.setTranslationY(dpToPx(Math.sin(labelAngle) * labelRadius));

        labelAngle = Math.toRadians(rotation - 90);
        southLabel.setTranslationX(dpToPx(Math.cos(labelAngle) * labelRadius));
        southLabel.setTranslationY(dpToPx(Math.sin(labelAngle) * labelRadius));

        labelAngle = Math.toRadians(rotation);
        westLabel.setTranslationX(dpToPx(Math.cos(labelAngle) * labelRadius));
        westLabel.setTranslationY(dpToPx(Math.sin(labelAngle) * labelRadius));

        compassImage.setRotation(rotation);

        angleText.setText(angle + "\u00B0");
        CompassDirection cd = CompassDirection.fromDegrees(angle);
        compassDescription.setText(cd.displayName());

        // An accuracy of 0 or 1 hides the compass and shows the calibration notice; any higher
        // value shows the compass again.
        if (accuracy <= 1) {
            compassLayout.setVisibility(View.GONE);
            calibrationNoticeImage.setVisibility(View.VISIBLE);
            calibrationNeededText.setVisibility(View.VISIBLE);
        }
        else {
            compassLayout.setVisibility(View.VISIBLE);
            calibrationNoticeImage.setVisibility(View.GONE);
            calibrationNeededText.setVisibility(View.GONE);
        }
    }

    @Override
    public String getSubtitle() {
		return "PedApp";
    }

    /**
     * Divides by xdpi over DENSITY_DEFAULT (160); at 480 xdpi the factor is 3, so 300 px gives
     * 100. Without a context, the pixel count is returned unchanged.
     */
    public int toDp(int pixels){
        return getContext() != null ? Math.round(pixels / (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)) : pixels;
    }
}
