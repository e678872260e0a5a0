/*
 * Binds one row per ButtonInfo, showing its pedestrian signal state, firmware version and name.
 * setPbsList replaces the list, and setPhaseStates replaces a SparseArray of states keyed by phase
 * or by -1. Either call rebinds every row. A row's flash LED button calls back through a static
 * listener to the adapter's onProgress, which queues a flash LED request for that button's call
 * code. In Clearance the interval icon blinks on a 500 ms Timer, with each toggle posted to the
 * main looper. Blinking pauses when the row is detached and resumes when it is attached again.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.firmware.ButtonInfo;
import app.firmware.PedSignalState;
import app.firmware.ProgressListener;

import me.grantland.widget.AutofitTextView;

class PbsStatusAdapter extends RecyclerView.Adapter<PbsStatusAdapter.PbsStatusViewHolder> implements ProgressListener {
    private List<ButtonInfo> pbsList;
    /**
     * Null until setPhaseStates is first called; until then every row binds with a null state.
     */
    private SparseArray<PedSignalState> pbsStates;
    private DeviceManager controller;

    PbsStatusAdapter(List<ButtonInfo> pbsList, DeviceManager controller) {
        this.pbsList = pbsList;
        this.controller = controller;
    }

    @Override
    public void onBindViewHolder(PbsStatusViewHolder holder, final int position) {
        // A key missing from pbsStates makes SparseArray.get return null, so that row binds
        // exactly as if no states had arrived.
        ButtonInfo item = this.pbsList.get(position);
        PedSignalState signalState = null;

        if (pbsStates != null) {
            // iN3 controllers report a single state under key -1
            signalState = pbsStates.get(controller.getControllerType() == DeviceManager.ControllerType.iN3 ? -1 : item.getPhase());
        }

        holder.bind(item, signalState);
    }

    @Override
    public PbsStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_row, parent, false);
        // Holders default to iN3 display mode; for iCCU and iN2 they are switched to iN2 mode,
        // which puts the phase number before the name.
        PbsStatusViewHolder pbsViewHolder = new PbsStatusViewHolder(itemView, this);

        if (controller.getControllerType() == DeviceManager.ControllerType.iCCU ||
                controller.getControllerType() == DeviceManager.ControllerType.iN2) {
            PbsStatusViewHolder.setDisplayMode(pbsViewHolder, DeviceManager.ControllerType.iN2);
        }

        return pbsViewHolder;
    }

    public void setPbsList(List<ButtonInfo> list) {
        this.pbsList = list;
        this.notifyDataSetChanged();
    }

    public void setPhaseStates(SparseArray<PedSignalState> states) {
        this.pbsStates = states;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pbsList.size();
    }

    /**
     * position must be a valid index into the current pbsList; a button whose lid is null sends
     * nothing.
     */
    @Override
    public void onProgress(int position) {
        ButtonInfo info = pbsList.get(position);
        CallCode code = info.getLid();

        if (code != null) {
            controller.enqueueTransmission(controller.requestFlashLed(code));
        }
    }

    public static class PbsStatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView intervalIcon;
        ImageView pilotLedIcon;
        ImageView buttonPushIcon;
        AutofitTextView pbsNameView;
        AutofitTextView firmwareView;
        Button flashLedButton;

        /**
         * Static, so each new holder overwrites it, and the flash button on every row calls the
         * listener passed to the most recently built holder.
         */
        private static ProgressListener listener;

        private DeviceManager.ControllerType displayMode;
        private final Handler handler;
        /**
         * blinkTimer is non-null exactly while blinking; blinkPaused records that a blink was
         * running when the view was detached, so attaching can restart it.
         */
        Timer blinkTimer;
        boolean blinkPaused;

        PbsStatusViewHolder(View itemView, ProgressListener listener) {
            super(itemView);

            PbsStatusViewHolder.listener = listener;
            this.displayMode = DeviceManager.ControllerType.iN3;

            handler = new Handler(Looper.getMainLooper());
            pbsNameView = (AutofitTextView)itemView.findViewById(R.id.text_pbsName);
            firmwareView = (AutofitTextView)itemView.findViewById(R.id.text_firmwareVersion);
            intervalIcon = (ImageView)itemView.findViewById(R.id.image_pbsInterval);
            pilotLedIcon = (ImageView)itemView.findViewById(R.id.image_pilotLed);
            buttonPushIcon = (ImageView)itemView.findViewById(R.id.image_buttonPush);
            flashLedButton = (Button)itemView.findViewById(R.id.button_flashLed);

            itemView.setOnClickListener(this);
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (blinkPaused) {
                        blinkPaused = false;
                        startBlink();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The running state is read before stopBlink, because stopBlink clears both
                    // the timer and blinkPaused.
                    boolean wasBlinking = blinkTimer != null;
                    stopBlink();
                    blinkPaused = wasBlinking;
                }
            });
        }

        static void setDisplayMode(PbsStatusViewHolder holder, DeviceManager.ControllerType mode) {
            holder.displayMode = mode;
        }

        private void post(Runnable runnable) {
            handler.post(runnable);
        }

        /**
         * Does nothing if a timer already runs; otherwise the first toggle fires after 500 ms and
         * then every 500 ms on the Timer's own thread.
         */
        private void startBlink() {
            if (blinkTimer == null) {
                blinkTimer = new Timer();
                blinkTimer.schedule(new BlinkTask(), 500, 500);
            }
        }

        /**
         * Makes the icon visible again so a blink stopped on its hidden half does not leave it
         * hidden; cancel and purge drop any pending BlinkTask.
         */
        private void stopBlink() {
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer.purge();
                blinkTimer = null;
            }
            blinkPaused = false;
            intervalIcon.setVisibility(View.VISIBLE);
        }

        static void blink(PbsStatusViewHolder holder) {
            holder.toggleIntervalIcon();
        }

        private void toggleIntervalIcon() {
            post(new Runnable() {
                @Override
                public void run() {
                    // The timer is checked inside the posted runnable, so toggles queued before
                    // stopBlink do not flip the icon after blinking has stopped.
                    if (blinkTimer != null) {
                        intervalIcon.setVisibility(intervalIcon.getVisibility() == View.INVISIBLE ?
                                View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
        }

        static ProgressListener getListener() {
            return listener;
        }

        /**
         * DontWalk shows a steady palm, Walk a steady pedestrian, Clearance a blinking palm, and
         * any other signal hides the icon after stopping the blink.
         */
        void bind(ButtonInfo info, PedSignalState state) {

            if (state != null) {
                switch (state.getSignal()) {
                    case DontWalk:
                        stopBlink();
                        intervalIcon.setImageResource(R.drawable.ic_palm);
                        break;
                    case Walk:
                        stopBlink();
                        intervalIcon.setImageResource(R.drawable.ic_pedestrian);
                        break;
                    case Clearance:
                        startBlink();
                        intervalIcon.setImageResource(R.drawable.ic_palm);
                        break;
                    default:
                        stopBlink();
                        intervalIcon.setVisibility(View.INVISIBLE);
                        break;
                }

                // Audio enabled shows the pressed arrow, and countdown enabled shows the pilot LED
                // lit.
                buttonPushIcon.setImageResource(state.getAudioEnabled() ?
                        R.drawable.arrowbutton_down : R.drawable.arrowbutton_up);

                pilotLedIcon.setImageResource(state.getCountdownEnabled() ?
                        R.drawable.pilotled_on : R.drawable.pilotled_off);
            } else {
                // With no state, the button-push icon shows the released image.
                stopBlink();
                intervalIcon.setVisibility(View.INVISIBLE);
                buttonPushIcon.setImageResource(R.drawable.arrowbutton_up);
                pilotLedIcon.setImageResource(R.drawable.pilotled_off);
            }

            Version version = info.getFirmwareVersion();
            // iNS and PedScout rows show the active firmware instead of getFirmwareVersion; a null
            // version shows two dashes, otherwise the version string is shown after a v.
            if (info.getModel() == DeviceManager.DeviceModel.iNS ||
                    info.getModel() == DeviceManager.DeviceModel.PedScout) {
                version = info.getActiveFirmware();
            }

            if (version != null) {
                firmwareView.setText("v" + version.toString());
            } else {
                firmwareView.setText("--");
            }

            flashLedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, so it follows row
                    // moves; a row no longer in the adapter gives NO_POSITION and is ignored.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        getListener().onProgress(adapterPosition);
                    }
                }
            });

            String starred = info.isStarred() ? "*" : "";
            String position = "";

            if (displayMode == DeviceManager.ControllerType.iN2) {
                position = info.getPhase() + ": ";
            }

            // For example, a starred button on phase 3 named North, in iN2 mode, shows "*3:
            // North"; in iN3 mode it shows "*North".
            String name = starred + position + info.getName();
            pbsNameView.setText(name);
        }

        /**
         * Runs on the Timer thread and only asks the holder to post a toggle to the main looper.
         */
        class BlinkTask extends TimerTask {
            public void run() {
                blink(PbsStatusViewHolder.this);
            }
        }

        @Override
        public void onClick(View view) {
            // A click on the row itself only logs; flashing is handled by flashLedButton.
            Log.d("PbsStatusViewHolder", "CLICK!");
        }
    }

}
