/*
 * Lets the user pick a file from the app's private files directory and then open it or e-mail it.
 * Files are filtered by type, or by device model for bundles, and a row is deleted by swiping it
 * left. onCreateDialog reads the arguments, builds the list adapter with this dialog as its tap
 * listener, loads files and creates the AlertDialog with open, cancel and e-mail buttons. Row taps
 * arrive in onProgress, which stores selectedFile and enables open and e-mail; deleting clears it
 * and disables them again. Open posts the chosen File as a fragment result on the parent fragment
 * manager.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.firmware.FirmwareBundle;
import app.firmware.FileManager;
import app.firmware.ProgressListener2;
import app.model.ByteUtils;

import java.io.File;
import java.util.Arrays;

public class FileSelectDialog extends DialogFragment implements ProgressListener2 {
    public static final String TAG = FileSelectDialog.class.getSimpleName();
    RecyclerView recyclerView;
    FileListAdapter adapter;
    /**
     * null means nothing is chosen; the enabled state of the open and e-mail buttons follows it.
     */
    FirmwareBundle selectedFile;
    AlertDialog dialog;
    /**
     * One paint is reused for both the swipe background and the icon; its colour is set on each
     * draw.
     */
    Paint selectionPaint = new Paint();
    /**
     * Audio and Unknown hold unless the arguments supply an extension or a device model.
     */
    FirmwareBundle.FileType fileType = FirmwareBundle.FileType.Audio;
    DeviceManager.DeviceModel deviceFamily = DeviceManager.DeviceModel.Unknown;

    /**
     * title is a string resource id. All three values are stored as Serializable and cast back in
     * onCreateDialog.
     */
    public static FileSelectDialog newInstance(@StringRes int title, String ext, DeviceManager.DeviceModel familyNumber) {
        Bundle args = new Bundle();
        args.putSerializable("titleRes", title);
        args.putSerializable("fileExt", ext);
        args.putSerializable("deviceFamily",familyNumber);
        FileSelectDialog fragment = new FileSelectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts under the fileSelect request key, where a listener registered on the parent fragment
     * manager receives the File.
     */
    private void sendResult(File f){
        Bundle result = new Bundle();
        result.putSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file", f);
        getParentFragmentManager().setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.fileSelect", result);
    }

    /**
     * Static entry point that the swipe callback uses to reach the dialog's deleteAt.
     */
    static void deleteFromSwipe(FileSelectDialog dlg, int index) {
        dlg.deleteAt(index);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void deleteAt(int index) {
        // Removes the file from disk and resets the adapter's selected position to -1.
        adapter.deleteFile(index);
        // Inform no selection:
        selectedFile = null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //open disabled
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false); //email disabled
        // Reloads from disk so the deleted file drops out. setFiles only swaps the list, which is
        // why a full notify follows.
        loadFiles(); //so UI refreshes
        adapter.notifyDataSetChanged(); //unselect any selected ones
    }

    private void attachSwipeHandler() {
        // No drag directions and only left swipes, so rows cannot be reordered and can only be
        // swiped one way.
        ItemTouchHelper ith  = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull  RecyclerView recyclerView, @NonNull  RecyclerView.ViewHolder viewHolder, @NonNull  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull  RecyclerView.ViewHolder viewHolder, int i) {
                // The swiped row's adapter position, used as an index into adapter.files.
                int position = viewHolder.getAdapterPosition();
                if(i == ItemTouchHelper.LEFT) {
                    deleteFromSwipe(FileSelectDialog.this, position);
                } else {
                    Toast.makeText(getContext(), "Edited",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChildDraw(@NonNull   Canvas canvas, @NonNull   RecyclerView recyclerView, @NonNull   RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {

                // Paints only while a swipe is in progress, not during idle or drag states.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    // The icon side is a third of the row height.
                    float width = height / 3;

                    if(dX < 0){
                        Context context = getContext();
                        if (context != null) {
                            selectionPaint.setColor(ContextCompat.getColor(context, R.color.slider_red));
                        }
                        // The red area fills the strip uncovered by the row moving left, from
                        // right + dX to the right edge.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(),(float) itemView.getRight(), (float) itemView.getBottom());
                        canvas.drawRect(background,selectionPaint);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error);
                        // The icon sits one icon-width in from the right edge and is centred
                        // vertically. For a 90 px row the width is 30, so the icon spans right-60
                        // to right-30 and top+30 to bottom-30.
                        RectF iconDest = new  RectF((float) itemView.getRight() - 2 * width ,(float) itemView.getTop() + width,(float) itemView.getRight() - width,(float)itemView.getBottom() - width);
                        canvas.drawBitmap(icon,null,iconDest,selectionPaint);
                    }
                }
                // super translates and draws the row after the background, so the row covers its
                // part and the red strip shows beside it.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        });

        ith.attachToRecyclerView(recyclerView);
    }

    private void onOpenClick(DialogInterface d, int which) {
        // selectedFile is set here because open is enabled only after a row has been chosen.
        sendResult(selectedFile.getFile());
    }

    private void onEmailClick(DialogInterface d, int which) {
        emailFile(selectedFile);
    }

    public void loadFiles() {
        Activity activity = getActivity();
        if (activity != null) {
            // Lists the app's internal files directory; listFiles returns null on an I/O error,
            // and then the list is left unchanged.
            File[] files = activity.getFilesDir().listFiles();
            if (files != null) {
                // File ordering compares path names, so rows appear in name order within the
                // directory.
                Arrays.sort(files);
                // Bundles are filtered by device model; any other type is filtered by file type.
                if (fileType == FirmwareBundle.FileType.Bundle) {
                    adapter.setFiles(FirmwareBundle.loadBundles(getContext(), files, deviceFamily));
                } else {
                    adapter.setFiles(FirmwareBundle.loadOfType(getContext(), files, fileType));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buttons exist by onResume because the dialog has been shown, so their state is restored
        // from selectedFile.
        boolean chosen = selectedFile != null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chosen); //open
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(chosen); //email
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onProgress(int progress) {
        // progress is the tapped adapter position. A full refresh redraws both the old and the new
        // highlight.
        selectedFile = adapter.files.get(progress);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); //open enabled
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true); // email enabled
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reset on each build, so a recreated dialog starts with nothing chosen.
        selectedFile = null;
        int titleRes = R.string.file_browser;
        Bundle bnds = getArguments();
        if (bnds != null) {
            titleRes = (Integer)getArguments().getSerializable("titleRes");
            String ext = (String)bnds.getSerializable("fileExt");
            // A missing extension keeps the Audio default.
            if (ext != null) {
                fileType = FirmwareBundle.FileType.fromExtension(ext);
            }
            DeviceManager.DeviceModel familyNumber = (DeviceManager.DeviceModel) bnds.getSerializable("deviceFamily");
            if (familyNumber != null) {
                deviceFamily = familyNumber;
            }
        }

        View view = View.inflate(requireContext(), R.layout.dialog_file_select, null);
        recyclerView = view.findViewById(R.id.recycler_files);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new FileListAdapter(this);
        // The disabled colour must be set before loadFiles and binding, or blocked rows would get
        // colour 0.
        adapter.disabledColor = ContextCompat.getColor(requireContext(), R.color.medium_red);
        loadFiles();
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view)
                    .setTitle(titleRes)
                    .setPositiveButton(android.R.string.ok, (d, w) -> onOpenClick(d, w))
                    .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton("E-Mail", (d, w)-> onEmailClick(d,w));
            dialog = builder.create();
        }
        // Attached after recyclerView is created.
        attachSwipeHandler();
        return dialog;
    }

    void emailFile(FirmwareBundle file) {
        // If e-mail is supported the file is sent; otherwise a non-cancelable alert explains why
        // it cannot be.
        if (ByteUtils.isEmailSupported()) {
            FileManager.emailFile(getContext(), file);
        }
        else {
            Context context = getContext();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error_title_cant_email)
                        .setMessage(R.string.error_cant_email)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }
    }

}
