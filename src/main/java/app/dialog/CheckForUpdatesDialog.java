/*
 * Shows the latest firmware available for each component, with an optional message at the top. For
 * each component that has both a firmware item and device release notes in the FirmwareUpdater2
 * singleton, it reveals that component's row and fills in the filename, version and release date.
 * Each revealed row's notes button opens a second dialog with that component's release notes. Only
 * the Close button sends a result: an empty bundle under the request key goes to the parent
 * fragment manager. Dismissing the dialog any other way sends nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import app.firmware.FirmwareComponent;
import app.firmware.FirmwareItem;
import app.firmware.FirmwareUpdater2;
import app.firmware.ReleaseNotes;

public class CheckForUpdatesDialog extends DialogFragment {
    /**
     * Request key for setFragmentResult. A parent that wants to know the dialog was closed must
     * register a listener under exactly this string.
     */
    private static final String KEY_REQUEST_UPDATES =
            "com.weldelio.com.fieldserviceforinavigator.checkForUpdates";
    /**
     * Argument key for the optional message, built from the request key so the two stay together.
     */
    private static final String KEY_VALUE = KEY_REQUEST_UPDATES + ".value";

    /**
     * Row views for each component are looked up only when that component's row is revealed in
     * onCreateDialog, so they stay null for components that were not shown.
     */
    RelativeLayout insLayout;
    TextView insFilename;
    TextView insVersion;
    TextView insDate;
    Button insNotesButton;

    RelativeLayout iccuLayout;
    TextView iccuFilename;
    TextView iccuVersion;
    TextView iccuDate;
    Button iccuNotesButton;

    RelativeLayout inavLayout;
    TextView inavFilename;
    TextView inavVersion;
    TextView inavDate;
    Button inavNotesButton;

    RelativeLayout inxLayout;
    TextView inxFilename;
    TextView inxVersion;
    TextView inxDate;
    Button inxNotesButton;

    TextView messageText;

    public static final String TAG = CheckForUpdatesDialog.class.getSimpleName();

    /**
     * Sends an empty bundle, so the listener learns only that Close was pressed. The dialog and
     * button arguments are not used.
     */
    private void onCheckUpdatesClick(DialogInterface dialog, int which)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        fragmentManager.setFragmentResult(KEY_REQUEST_UPDATES, result);
    }

    /**
     * The value becomes the message shown above the rows. If it is null, the message view is left
     * as the layout defines it.
     */
    public static CheckForUpdatesDialog newInstance(String value)
    {
        Bundle args = new Bundle();
        args.putString(KEY_VALUE, value);
        CheckForUpdatesDialog fragment = new CheckForUpdatesDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The four notes handlers differ only in which component they pass to showReleaseNotes.
     */
    private void onInavNotesClick(View v)
    {
        showReleaseNotes(FirmwareComponent.iNav);
    }

    private void onIccuNotesClick(View v)
    {
        showReleaseNotes(FirmwareComponent.iCCU);
    }

    private void onInsNotesClick(View v)
    {
        showReleaseNotes(FirmwareComponent.iNS);
    }

    private void onInxNotesClick(View v)
    {
        showReleaseNotes(FirmwareComponent.iNX);
    }

    /**
     * Fetches the notes again on every click rather than reusing those read when the dialog was
     * built. If the fragment has no context or the notes are null, the click does nothing.
     */
    public void showReleaseNotes(FirmwareComponent component)
    {
        Context context = getContext();
        if(context == null)
        {
            return;
        }

        ReleaseNotes firmwareNotes = FirmwareUpdater2.getInstance().getItemDevice(context, component);

        if(firmwareNotes != null)
        {
            CharSequence notes = firmwareNotes.getAllText();
            String component_desc = getString(R.string.release_notes);
            // The title is the component's string form followed by a space and the localized
            // release-notes label.
            String title = component + " " + component_desc;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title)
                    .setMessage(notes)
                    .setNeutralButton(R.string.close, null)
                    .setIcon(android.R.drawable.ic_dialog_info);
            builder.show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent; the view gets its container only when the AlertDialog below is
        // given it through setView.
        View view = View.inflate(getContext(), R.layout.dialog_check_for_updates,null);
        messageText = view.findViewById(R.id.text_message);
        Bundle args = getArguments();
        if(args != null)
        {
            String message = args.getString(KEY_VALUE, null);
            if(message != null)
            {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }
        }

        Context context = getContext();
        if(context != null)
        {
            // A component missing either its firmware item or its release notes keeps its row as
            // the layout defines it.
            for(FirmwareComponent component : FirmwareComponent.listAll())
            {
                FirmwareItem firmwareItem = FirmwareUpdater2.getInstance().getItem(component);
                if(firmwareItem != null)
                {
                    ReleaseNotes firmwareNotes = FirmwareUpdater2.getInstance().getItemDevice(context, component);
                    if(firmwareNotes != null)
                    {
                        String filename = firmwareItem.getFilename();
                        // The version is formatted with a "v" prefix before display.
                        String version = firmwareItem.getVersion().withPrefix("v");
                        // When the notes have no latest entry, the date line reads "Released: "
                        // with nothing after it.
                        String released = "Released: " + (firmwareNotes.getLatest() != null ? firmwareNotes.getLatest().getReleaseDate() : "");

                        // Each case reveals its own row, fills it and wires its notes button. A
                        // component outside these four cases matches no case and changes nothing.
                        switch(component)
                        {
                            case iNS:
                                insLayout = view.findViewById(R.id.layout_ins);
                                insLayout.setVisibility(View.VISIBLE);
                                insFilename = view.findViewById(R.id.text_ins_filename);
                                insFilename.setText(filename);
                                insVersion = view.findViewById(R.id.text_ins_version);
                                insVersion.setText(version);
                                insDate = view.findViewById(R.id.text_ins_date);
                                insDate.setText(released);
                                insNotesButton = view.findViewById(R.id.button_ins_notes);
                                insNotesButton.setOnClickListener((v) -> this.onInsNotesClick(v));
                                break;
                            case iNav:
                                inavLayout = view.findViewById(R.id.layout_inav);
                                inavLayout.setVisibility(View.VISIBLE);
                                inavFilename = view.findViewById(R.id.text_inav_filename);
                                inavFilename.setText(filename);
                                inavVersion = view.findViewById(R.id.text_inav_version);
                                inavVersion.setText(version);
                                inavDate = view.findViewById(R.id.text_inav_date);
                                inavDate.setText(released);
                                inavNotesButton = view.findViewById(R.id.button_inav_notes);
                                inavNotesButton.setOnClickListener((v) -> this.onInavNotesClick(v));
                                break;
                            case iCCU:
                                iccuLayout = view.findViewById(R.id.layout_iccu);
                                iccuLayout.setVisibility(View.VISIBLE);
                                iccuFilename = view.findViewById(R.id.text_iccu_filename);
                                iccuFilename.setText(filename);
                                iccuVersion = view.findViewById(R.id.text_iccu_version);
                                iccuVersion.setText(version);
                                iccuDate = view.findViewById(R.id.text_iccu_date);
                                iccuDate.setText(released);
                                iccuNotesButton = view.findViewById(R.id.button_iccu_notes);
                                iccuNotesButton.setOnClickListener((v) -> this.onIccuNotesClick(v));
                                break;
                            case iNX:
                                inxLayout = view.findViewById(R.id.layout_inx);
                                inxLayout.setVisibility(View.VISIBLE);
                                inxFilename = view.findViewById(R.id.text_inx_filename);
                                inxFilename.setText(filename);
                                inxVersion = view.findViewById(R.id.text_inx_version);
                                inxVersion.setText(version);
                                inxDate = view.findViewById(R.id.text_inx_date);
                                inxDate.setText(released);
                                inxNotesButton = view.findViewById(R.id.button_inx_notes);
                                inxNotesButton.setOnClickListener((v) -> this.onInxNotesClick(v));
                                break;
                        }

                    }
                }
            }
        }

        // requireContext throws IllegalStateException when the fragment has no context, whereas
        // the earlier steps skip their work in that case.
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle(R.string.latest_firmware)
                .setNegativeButton(R.string.close, (dialog, which) ->
                {
                    this.onCheckUpdatesClick(dialog, which);
                })
                .create();
    }

    /**
     * Only calls the superclass, so dismissing without the Close button publishes no result.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }
}
