/*
 * Shows a status table for load switches or SDLC channels in an alert dialog, and reports its
 * closing to the parent fragment manager as a fragment result. newInstance stores the StatusType
 * in the arguments. onCreateDialog reads it back, binds every view, and lets applyStatusType
 * choose the visible panels and sections and the dialog title. Once the dialog exists, the host
 * pushes live data through showRightValues, showCenterStates and showSdlcState, which write
 * straight into the bound views. The view fields stay null until onCreateDialog has run, so those
 * calls must come after it.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Locale;

public class IntervalStatusDialog extends DialogFragment
{
    private static final String TAG = IntervalStatusDialog.class.getSimpleName();

    private Dialog dialog;
    /**
     * Null until onCreateDialog runs; it then holds the argument type, or SdlcLow when none was
     * given. Both signalStateText and showSdlcState branch on it.
     */
    private StatusType statusType;

    private TextView sdlcUpdateNote;
    private RelativeLayout goodLayout;
    private RelativeLayout badLayout;
    private ScrollView scrollView;

    /**
     * The left column has four label rows, one per section, while the right and center columns
     * have sixteen text rows each. rightTextN and centerTextN take array index N-1 in the show
     * methods.
     */
    private TextView leftTitle, leftText1, leftText2, leftText3, leftText4;
    private TextView rightText1, rightText2, rightText3, rightText4, rightText5, rightText6, rightText7, rightText8,
                     rightText9, rightText10, rightText11, rightText12, rightText13, rightText14, rightText15, rightText16;
    private TextView centerText1, centerText2, centerText3, centerText4, centerText5, centerText6, centerText7, centerText8,
            centerText9, centerText10, centerText11, centerText12, centerText13, centerText14, centerText15, centerText16;
    /**
     * Each column has four sections: LoadSwitch shows only section 1 of each column, and SdlcHigh
     * shows all four.
     */
    private LinearLayout leftSection1, leftSection2, leftSection3, leftSection4;
    private LinearLayout rightSection1, rightSection2, rightSection3, rightSection4;
    private LinearLayout centerSection1, centerSection2, centerSection3, centerSection4;

    public enum StatusType {
        LoadSwitch, SdlcLow, SdlcHigh
    }

    /**
     * The type travels in the fragment arguments under the key "Type", so it survives re-creation
     * of the fragment; onCreateDialog reads the same key.
     */
    public static IntervalStatusDialog newInstance (StatusType statusType) {
        Bundle args = new Bundle();
        args.putSerializable("Type",statusType);

        IntervalStatusDialog dialog = new IntervalStatusDialog();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Sets visibility and placeholder text for the chosen type, and returns the title string
     * resource for the builder; bindViews must have run first. LoadSwitch and SdlcHigh hide the
     * good and bad panels and the update note, then show the table filled with unassigned values
     * and dashes until real data arrives. SdlcLow hides the table and shows the bad panel with the
     * update note, leaving the table text untouched.
     */
    private int applyStatusType(StatusType statusType) {
        int titleId = R.string.dashes;
        switch (statusType) {
            case LoadSwitch: {
                badLayout.setVisibility(View.GONE);
                goodLayout.setVisibility(View.GONE);
                sdlcUpdateNote.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);


                leftTitle.setText(R.string.load_switch);
                // Load switch rows are labelled by letter and only four rows exist, so sections 2
                // to 4 are hidden below.
                leftText1.setText("A"); leftText2.setText("B"); leftText3.setText("C"); leftText4.setText("D");
                rightText1.setText(R.string.unassigned); rightText2.setText(R.string.unassigned); rightText3.setText(R.string.unassigned); rightText4.setText(R.string.unassigned);
                centerText1.setText(R.string.dashes); centerText2.setText(R.string.dashes); centerText3.setText(R.string.dashes); centerText4.setText(R.string.dashes);
                leftSection1.setVisibility(View.VISIBLE); rightSection1.setVisibility(View.VISIBLE); centerSection1.setVisibility(View.VISIBLE);
                leftSection2.setVisibility(View.GONE); leftSection3.setVisibility(View.GONE); leftSection4.setVisibility(View.GONE);
                rightSection2.setVisibility(View.GONE); rightSection3.setVisibility(View.GONE); rightSection4.setVisibility(View.GONE);
                centerSection2.setVisibility(View.GONE); centerSection3.setVisibility(View.GONE); centerSection4.setVisibility(View.GONE);
                titleId = R.string.load_switch_interval_status;

                break;
            }
            case SdlcHigh: {
                badLayout.setVisibility(View.GONE);
                goodLayout.setVisibility(View.GONE);
                sdlcUpdateNote.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                leftTitle.setText(R.string.load_switch);
                // SDLC rows are numbered, and all sixteen right and center rows are reset.
                leftText1.setText("1"); leftText2.setText("2"); leftText3.setText("3"); leftText4.setText("4");
                rightText1.setText(R.string.unassigned); rightText2.setText(R.string.unassigned); rightText3.setText(R.string.unassigned); rightText4.setText(R.string.unassigned);
                rightText5.setText(R.string.unassigned); rightText6.setText(R.string.unassigned); rightText7.setText(R.string.unassigned); rightText8.setText(R.string.unassigned);
                rightText9.setText(R.string.unassigned); rightText10.setText(R.string.unassigned); rightText11.setText(R.string.unassigned); rightText12.setText(R.string.unassigned);
                rightText13.setText(R.string.unassigned); rightText14.setText(R.string.unassigned); rightText15.setText(R.string.unassigned); rightText16.setText(R.string.unassigned);
                centerText1.setText(R.string.dashes); centerText2.setText(R.string.dashes); centerText3.setText(R.string.dashes); centerText4.setText(R.string.dashes);
                centerText5.setText(R.string.dashes); centerText6.setText(R.string.dashes); centerText7.setText(R.string.dashes); centerText8.setText(R.string.dashes);
                centerText9.setText(R.string.dashes); centerText10.setText(R.string.dashes); centerText11.setText(R.string.dashes); centerText12.setText(R.string.dashes);
                centerText13.setText(R.string.dashes); centerText14.setText(R.string.dashes); centerText15.setText(R.string.dashes); centerText16.setText(R.string.dashes);
                leftSection1.setVisibility(View.VISIBLE); leftSection2.setVisibility(View.VISIBLE); leftSection3.setVisibility(View.VISIBLE); leftSection4.setVisibility(View.VISIBLE);
                rightSection1.setVisibility(View.VISIBLE); rightSection2.setVisibility(View.VISIBLE); rightSection3.setVisibility(View.VISIBLE); rightSection4.setVisibility(View.VISIBLE);
                centerSection1.setVisibility(View.VISIBLE); centerSection2.setVisibility(View.VISIBLE); centerSection3.setVisibility(View.VISIBLE); centerSection4.setVisibility(View.VISIBLE);
                titleId = R.string.sdlc_interval_status;

                break;
            }
            case SdlcLow: {
                titleId = R.string.sdlc_status;
                badLayout.setVisibility(View.VISIBLE);
                goodLayout.setVisibility(View.GONE);
                sdlcUpdateNote.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);

                break;
            }
        }
        return titleId;
    }

    /**
     * Zero is the only value shown as the unassigned text. Every other byte, including those above
     * 127, is shown as a number from 1 to 255.
     */
    private String formatValue(byte value) {
        if (value == 0) {
            return getString(R.string.unassigned);
        }

        // Java bytes are signed, so the value is masked to show (byte) 200 as 200. Locale.US keeps the
        // digits ASCII on every device locale.
        return String.format(Locale.US, "%d", value & 0xFF);
    }

    // State codes mean different things for load switches and SDLC channels
    private int signalStateText(byte state) {

        // Returns a string resource ID for setText(int), not text. Any code outside 1 to 3, such
        // as 0 or 7, shows off. For example, code 1 reads dont_walk under LoadSwitch but walk
        // under either SDLC type, and code 3 reads both instead of clearance.
        if(statusType == StatusType.LoadSwitch) {
            switch (state) {
                case 1: return R.string.dont_walk;
                case 2: return R.string.walk;
                case 3: return R.string.both;
                default: return R.string.off;
            }
        } else {
            switch (state) {
                case 1: return R.string.walk;
                case 2: return R.string.dont_walk;
                case 3: return R.string.clearance;
                default: return R.string.off;
            }
        }
    }

    /**
     * Looks up each view once from the inflated dialog layout; applyStatusType and the show
     * methods then use these fields. Any ID absent from the layout leaves its field null.
     */
    private void bindViews(View view) {
        goodLayout = view.findViewById(R.id.layout_sdlcGood);
        badLayout = view.findViewById(R.id.layout_sdlcBad);
        sdlcUpdateNote = view.findViewById(R.id.text_sdlc_update_note);
        scrollView = view.findViewById(R.id.scroll_view);

        leftTitle = view.findViewById(R.id.text_left_col_title);
        leftSection1 = view.findViewById(R.id.layout_left_col_sec_1); leftSection2 = view.findViewById(R.id.layout_left_col_sec_2);
        leftSection3 = view.findViewById(R.id.layout_left_col_sec_3); leftSection4 = view.findViewById(R.id.layout_left_col_sec_4);
        leftText1 = view.findViewById(R.id.text_left_col_1); leftText2 = view.findViewById(R.id.text_left_col_2);
        leftText3 = view.findViewById(R.id.text_left_col_3); leftText4 = view.findViewById(R.id.text_left_col_4);

        rightSection1 = view.findViewById(R.id.layout_right_col_sec_1); rightSection2 = view.findViewById(R.id.layout_right_col_sec_2);
        rightSection3 = view.findViewById(R.id.layout_right_col_sec_3); rightSection4 = view.findViewById(R.id.layout_right_col_sec_4);
        rightText1 = view.findViewById(R.id.text_right_col_1); rightText2 = view.findViewById(R.id.text_right_col_2);
        rightText3 = view.findViewById(R.id.text_right_col_3); rightText4 = view.findViewById(R.id.text_right_col_4);
        rightText5 = view.findViewById(R.id.text_right_col_5); rightText6 = view.findViewById(R.id.text_right_col_6);
        rightText7 = view.findViewById(R.id.text_right_col_7); rightText8 = view.findViewById(R.id.text_right_col_8);
        rightText9 = view.findViewById(R.id.text_right_col_9); rightText10 = view.findViewById(R.id.text_right_col_10);
        rightText11 = view.findViewById(R.id.text_right_col_11); rightText12 = view.findViewById(R.id.text_right_col_12);
        rightText13 = view.findViewById(R.id.text_right_col_13); rightText14 = view.findViewById(R.id.text_right_col_14);
        rightText15 = view.findViewById(R.id.text_right_col_15); rightText16 = view.findViewById(R.id.text_right_col_16);

        centerSection1 = view.findViewById(R.id.layout_center_col_sec_1); centerSection2 = view.findViewById(R.id.layout_center_col_sec_2);
        centerSection3 = view.findViewById(R.id.layout_center_col_sec_3); centerSection4 = view.findViewById(R.id.layout_center_col_sec_4);
        centerText1 = view.findViewById(R.id.text_center_col_1); centerText2 = view.findViewById(R.id.text_center_col_2);
        centerText3 = view.findViewById(R.id.text_center_col_3); centerText4 = view.findViewById(R.id.text_center_col_4);
        centerText5 = view.findViewById(R.id.text_center_col_5); centerText6 = view.findViewById(R.id.text_center_col_6);
        centerText7 = view.findViewById(R.id.text_center_col_7); centerText8 = view.findViewById(R.id.text_center_col_8);
        centerText9 = view.findViewById(R.id.text_center_col_9); centerText10 = view.findViewById(R.id.text_center_col_10);
        centerText11 = view.findViewById(R.id.text_center_col_11); centerText12 = view.findViewById(R.id.text_center_col_12);
        centerText13 = view.findViewById(R.id.text_center_col_13); centerText14 = view.findViewById(R.id.text_center_col_14);
        centerText15 = view.findViewById(R.id.text_center_col_15); centerText16 = view.findViewById(R.id.text_center_col_16);
    }

    /**
     * Posts a Bundle holding resultCode to the parent fragment manager under the intervalstatus
     * request key. A listener registered on that key in the parent receives it. Every close
     * handler in this class passes RESULT_OK.
     */
    public void sendResult(int resultCode) {
        Log.d(TAG,"Sending Dialog Result: " + resultCode);

        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.intervalstatus.value",resultCode);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.intervalstatus",result);
    }

    /**
     * Maps each state code through signalStateText. A null array or one shorter than 4 changes
     * nothing. Arrays of 4 to 15 entries update rows 1 to 4 only, and 16 or more update all
     * sixteen rows and ignore extra entries. For example, a 6-byte array sets rows 1 to 4 and
     * leaves entries 4 and 5 unused.
     */
    public void showCenterStates(byte[] centerStates) {
        if(centerStates != null && centerStates.length >= 4) {
            centerText1.setText(signalStateText(centerStates[0])); centerText2.setText(signalStateText(centerStates[1]));
            centerText3.setText(signalStateText(centerStates[2])); centerText4.setText(signalStateText(centerStates[3]));
            if(centerStates.length >= 16) {
                centerText5.setText(signalStateText(centerStates[4])); centerText6.setText(signalStateText(centerStates[5]));
                centerText7.setText(signalStateText(centerStates[6])); centerText8.setText(signalStateText(centerStates[7]));
                centerText9.setText(signalStateText(centerStates[8])); centerText10.setText(signalStateText(centerStates[9]));
                centerText11.setText(signalStateText(centerStates[10])); centerText12.setText(signalStateText(centerStates[11]));
                centerText13.setText(signalStateText(centerStates[12])); centerText14.setText(signalStateText(centerStates[13]));
                centerText15.setText(signalStateText(centerStates[14])); centerText16.setText(signalStateText(centerStates[15]));
            }
        }
    }

    /**
     * Follows the same length rules as showCenterStates, but shows each byte through formatValue,
     * so a zero becomes the unassigned text.
     */
    public void showRightValues(byte[] rightValues) {
        if(rightValues != null && rightValues.length >= 4) {
            rightText1.setText(formatValue(rightValues[0])); rightText2.setText(formatValue(rightValues[1]));
            rightText3.setText(formatValue(rightValues[2])); rightText4.setText(formatValue(rightValues[3]));
            if(rightValues.length >= 16) {
                rightText5.setText(formatValue(rightValues[4])); rightText6.setText(formatValue(rightValues[5]));
                rightText7.setText(formatValue(rightValues[6])); rightText8.setText(formatValue(rightValues[7]));
                rightText9.setText(formatValue(rightValues[8])); rightText10.setText(formatValue(rightValues[9]));
                rightText11.setText(formatValue(rightValues[10])); rightText12.setText(formatValue(rightValues[11]));
                rightText13.setText(formatValue(rightValues[12])); rightText14.setText(formatValue(rightValues[13]));
                rightText15.setText(formatValue(rightValues[14])); rightText16.setText(formatValue(rightValues[15]));
            }
        }
    }

    /**
     * When not alarming, the bad panel is hidden: SdlcHigh brings back the table, and any other
     * type shows the good panel. When alarming, the table and good panel are hidden and only the
     * bad panel shows. Because the branch reads statusType, this must follow onCreateDialog.
     */
    public void showSdlcState(boolean isAlarming) {
        if(!isAlarming) {
            badLayout.setVisibility(View.GONE);
            if(statusType == StatusType.SdlcHigh) {
                scrollView.setVisibility(View.VISIBLE);
            } else {
                goodLayout.setVisibility(View.VISIBLE);
            }
        } else {
            scrollView.setVisibility(View.GONE);
            badLayout.setVisibility(View.VISIBLE);
            goodLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the host when polling gave up after repeated failures: the table is replaced by
     * the alarm panel, as for a reported alarm.
     */
    public void onRetriesExhausted() {
        showSdlcState(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // SdlcLow is the fallback when the arguments or their "Type" entry are absent, as when the
        // fragment is built without newInstance.
        statusType = StatusType.SdlcLow;
        Bundle args = getArguments();
        if(args != null) {
            StatusType argType = (StatusType) args.getSerializable("Type");
            if(argType != null)
                statusType = argType;
        }

        FragmentActivity parentActivity = getActivity();
        // Inflated with no parent because the builder's setView attaches it. bindViews must run
        // before applyStatusType, which writes to the bound views.
        View dialogView = View.inflate(getContext(),R.layout.dialog_interval_status,null);
        bindViews(dialogView);
        int titleId = applyStatusType(statusType);
        // Kept in a field so isDialogShowing can check it later. The title comes from
        // applyStatusType, and cancel, dismiss and the Close button each route to a handler that
        // sends RESULT_OK.
        dialog = new AlertDialog.Builder(parentActivity)
                .setView(dialogView)
                .setTitle(titleId)
                .setOnCancelListener(this::onCancelled)
                .setOnDismissListener(this::onDismissed)
                .setPositiveButton(R.string.close, this::onCloseClicked)
                .setCancelable(false)
                .create();
        return dialog;
    }

    /**
     * All three handlers ignore their arguments and report the same RESULT_OK, so the parent
     * cannot tell from the result how the dialog closed.
     */
    private void onCancelled(DialogInterface dialog) {
        sendResult(Activity.RESULT_OK);
    }

    private void onDismissed(DialogInterface dialog) {
        sendResult(Activity.RESULT_OK);
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        sendResult(Activity.RESULT_OK);
    }

    /**
     * Null until onCreateDialog has run.
     */
    public StatusType getStatusType() {
        return statusType;
    }

    /**
     * False before onCreateDialog, because the dialog field is still null then.
     */
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }
}
