/*
 * Shows one of two screens, chosen by the Session passed through newInstance: a PDF manual loaded
 * from the app's assets, or an interactive LED blink guide. In guide mode, tapping a row calls
 * startFlashPattern, which turns every LED image off, fills in the explanation text and posts
 * blinkTask on a main-thread Handler. blinkTick then reschedules itself every 100 or 150 ms,
 * switching that row's LED image through setLedState until its repeat counter reaches zero. A new
 * tap, showPdf and onPause each clear pending callbacks, so only one pattern animates at a time.
 * In PDF mode, loadPdf records the asset name, which openExternally later copies to the external
 * cache and passes to another app through a FileProvider URI.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;

import app.model.ByteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.firmware.Session;

import com.weldelio.eng.polarafieldservice.R;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

public class LedFlashGuideFragment extends BaseFragment implements OnPageChangeListener, OnLoadCompleteListener {

    private static final String TAG = LedFlashGuideFragment.class.getSimpleName();

    /**
     * Bound to the main looper, so blinkTick runs on the UI thread and may change views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Managed Files
    private Session manual;
    /**
     * Set only by loadPdf; openExternally does nothing while it is null.
     */
    private String assetName;

    // Views
    private PDFView            pdfView;
    private ScrollView scrollView;
    private TextView           detailsText;
    private TextView           titleText;
    private View               centerShim;
    private RelativeLayout     layout2Blinks;
    private RelativeLayout     layout4Blinks;
    private RelativeLayout     layoutFastBlinks;
    private RelativeLayout     layout5Blinks;
    private AppCompatImageView image2Blinks;
    private AppCompatImageView image3Blinks;
    private AppCompatImageView image4Blinks;
    private AppCompatImageView imageFastBlinks;
    private AppCompatImageView image5Blinks;
    private AppCompatImageView imageLedFlash;

    // Position last reported by the PDF viewer, passed back when the document is loaded
    private int scrollY = 0;

    /**
     * Pattern index 0–5 of the row being animated, or -1 before any tap; it selects the branch in
     * blinkTick.
     */
    private int flashMode   = -1;
    /**
     * Tick counter within one cycle of the pattern; blinkTick reads it and then advances it.
     */
    private int blinkStep   = 0;
    /**
     * Cycles (or, for fast blinks, off-ticks) left before blinkTick stops rescheduling itself.
     */
    private int blinkRepeats = 0;

    /**
     * A single Runnable instance is posted again on every tick, so clearing the handler's queue
     * stops the whole animation.
     */
    private final Runnable blinkTask = this::blinkTick;

    /**
     * The Session is stored as a Serializable under "BUNDLED_MANUAL", the key onCreateView reads
     * back.
     */
    public static LedFlashGuideFragment newInstance(Session manual) {
        final LedFlashGuideFragment fragment = new LedFlashGuideFragment();
        final Bundle                args     = new Bundle();
        args.putSerializable("BUNDLED_MANUAL", manual);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadComplete(int page) {
    }

    @Override
    public void onPageChanged(int x, int y) {
        // The viewer reports the page as the first argument, and loadPdf passes this value as
        // defaultPage. A view rebuilt on the same instance reopens at that page, while a new
        // instance starts at 0.
        scrollY = x;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_single_item, menu);
        final MenuItem item = menu.findItem(R.id.menuItem_1);

        item.setTitle(R.string.open_in_external_viewer);

        // For the two LED guide names there is no PDF asset to open, so the item is disabled. With
        // no manual it is enabled, and for any other manual it keeps its default state from the
        // menu resource.
        if(manual != null){
            if (manual.getFileName().equals("INS_LED_FLASH_GUIDE") || manual.getFileName().equals("INX_LED_FLASH_GUIDE"))
                item.setEnabled(false);
        }else{
            item.setEnabled(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.fragment_help, container,false);
        pdfView = view.findViewById(R.id.pdf_view);
        scrollView = view.findViewById(R.id.layout_led_guide);
        detailsText = view.findViewById(R.id.text_ledDetails);
        centerShim = view.findViewById(R.id.view_centerShim);

        detailsText.setMovementMethod(new ScrollingMovementMethod());

        titleText = view.findViewById(R.id.text_Title_LedDetails);

        layout2Blinks = view.findViewById(R.id.layout_2blinks);
        RelativeLayout layout3Blinks = view.findViewById(R.id.layout_3blinks);
        layout4Blinks = view.findViewById(R.id.layout_4blinks);
        layoutFastBlinks = view.findViewById(R.id.layout_fast_blinks);
        layout5Blinks = view.findViewById(R.id.layout_5blinks);
        RelativeLayout layoutLedFlash = view.findViewById(R.id.layout_led_flash);

        // Each row's index matches a case in startFlashPattern and the LED index in setLedState.
        layout2Blinks.setOnClickListener(new ItemClickListener(0));
        layout3Blinks.setOnClickListener(new ItemClickListener(1));
        layout4Blinks.setOnClickListener(new ItemClickListener(2));
        layoutFastBlinks.setOnClickListener(new ItemClickListener(3));
        layout5Blinks.setOnClickListener(new ItemClickListener(4));
        layoutLedFlash.setOnClickListener(new ItemClickListener(5));

        image2Blinks = view.findViewById(R.id.image_2blinks);
        image3Blinks = view.findViewById(R.id.image_3blinks);
        image4Blinks = view.findViewById(R.id.image_4blinks);
        imageFastBlinks = view.findViewById(R.id.image_fast_blinks);
        image5Blinks = view.findViewById(R.id.image_5blinks);
        imageLedFlash = view.findViewById(R.id.image_led_flash);

        final Bundle args = getArguments();
        if (args != null) {
            // Both guide names show the details panel: "INS" keeps all rows, while "INX" hides
            // four of them. Any other name is treated as a PDF asset path.
            final Session bundledManual = (Session)args.getSerializable("BUNDLED_MANUAL");
            if (bundledManual != null) {
                manual = bundledManual;
                if (manual.getFileName().equals("INS_LED_FLASH_GUIDE")){
                    showDetailsPanel(false);
                }else
                if (manual.getFileName().equals("INX_LED_FLASH_GUIDE")){
                    showDetailsPanel(true);
                }else {
                    loadPdf(manual.getFileName());
                    showPdf();
                }
            }
        }
        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops a running pattern; the LED image stays in whatever state the last tick left it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuItem_1){
            // Returns true for every item, so all menu selections are handled here.
            openExternally();
        }
        return true;
    }

    private class ItemClickListener implements View.OnClickListener {
        int position;

        private ItemClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View view){
            startFlashPattern(position);
        }
    }

    private void startFlashPattern(int pattern) {

        // Fast blinks and LED flash run at a 100 ms cadence, the others at 150 ms
        boolean isModeFast = pattern == 3 || pattern == 5;

        Log.d(TAG, "ItemTapped: " + pattern);

        // Earlier patterns may have left their LEDs lit, so all six are reset before the chosen
        // one is turned on.
        turnOffAllLeds();

        // Drops any pending tick from a previous pattern, so two animations never share the blink
        // state.
        handler.removeCallbacksAndMessages(null);

        titleText.setVisibility(View.VISIBLE);

        switch (pattern) {
            case 0: // 2 blinks
                flashMode    = pattern;
                // Three cycles: step 10 in blinkTick decrements this, lights the LED for cycles
                // two and three, and stops on the third visit.
                blinkRepeats = 3;
                // Step starts at 1 because the LED is already lit just below, which is the work of
                // step 0.
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_2flash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_2_blinks)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;

            case 1: // 3 blinks
                flashMode    = pattern;
                blinkRepeats = 3;
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_3flash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_3_blinks)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;

            case 2: // 4 blinks
                flashMode    = pattern;
                blinkRepeats = 3;
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_4flash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_4_blinks)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;

            case 3: // Fast blinks
                flashMode    = pattern;
                // In fast mode each off-tick decrements this, so 20 counts mean 20 blinks at 100
                // ms.
                blinkRepeats = 20;
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_rapidflash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_fast_blinks)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;

            case 4: // 5 blinks
                flashMode    = pattern;
                blinkRepeats = 3;
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_5flash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_5_blinks)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;

            case 5: // LED flash
                flashMode    = pattern;
                blinkRepeats = 3;
                blinkStep    = 1;
                setLedState(pattern, true);
                detailsText.setText(R.string.led_flash_details_ledflash);
                titleText.setText(getString(R.string.led_flash_details_for, getString(R.string.led_flash_led_flash)));

                handler.postDelayed(blinkTask, isModeFast ? 100L : 150L);
                break;
        }
    }

    /**
     * Each slow mode lights the LED on steps 0, 3, 6 and so on, turns it off one step later, and
     * restarts at step 3N+4 for N blinks. For 2 blinks at 150 ms per tick that is on at 1, off at
     * 2, on at 4 and off at 5, then a dark pause until step 10, so one cycle lasts 1.5 s.
     * Returning before the final postDelayed ends the chain.
     */
    private void blinkTick() {
        switch (flashMode) {
            case 0: {
                switch (blinkStep) {
                    case 0:
                    case 3:
                        setLedState(flashMode, true);
                        break;

                    case 1:
                    case 4:
                        setLedState(flashMode, false);
                        break;

                    case 10:
                        blinkStep = 0;
                        // On the third pass repeats reaches 0 and the method returns without
                        // lighting or rescheduling, so the LED stays off after the last off-step.
                        if (--blinkRepeats == 0) return;
                        setLedState(flashMode, true);
                        break;
                }

                break;
            }

            case 1: {
                switch (blinkStep) {
                    case 0:
                    case 3:
                    case 6:
                        setLedState(flashMode, true);
                        break;

                    case 1:
                    case 4:
                    case 7:
                        setLedState(flashMode, false);
                        break;

                    case 13:
                        blinkStep = 0;
                        if (--blinkRepeats == 0) return;
                        setLedState(flashMode, true);
                        break;
                }

                break;
            }

            case 2: {
                switch (blinkStep) {
                    case 0:
                    case 3:
                    case 6:
                    case 9:
                        setLedState(flashMode, true);
                        break;

                    case 1:
                    case 4:
                    case 7:
                    case 10:
                        setLedState(flashMode, false);
                        break;

                    case 16:
                        blinkStep = 0;
                        if (--blinkRepeats == 0) return;
                        setLedState(flashMode, true);
                        break;
                }

                break;
            }

            // Fast mode alternates between steps 2 and 3. Step 2 lights the LED and schedules the
            // next tick itself, and step 3 turns it off, sets the step to 1 and counts down one
            // blink, after which the shared post moves it back to 2.
            case 3: {
                switch (blinkStep) {
                    case 0:
                    case 2:
                        setLedState(flashMode, true);
                        handler.postDelayed(blinkTask, 100L);
                        blinkStep++;
                        return;

                    case 1:
                    case 3:
                        setLedState(flashMode, false);
                        blinkStep = 1;
                        // After the 20th off-tick this returns with the LED off and nothing
                        // scheduled.
                        if (--blinkRepeats == 0) return;
                        break;
                }

                handler.postDelayed(blinkTask, 100L);
                blinkStep++;
                return;
            }

            case 4: {
                switch (blinkStep) {
                    case 0:
                    case 3:
                    case 6:
                    case 9:
                    case 12:
                        setLedState(flashMode, true);
                        break;

                    case 1:
                    case 4:
                    case 7:
                    case 10:
                    case 13:
                        setLedState(flashMode, false);
                        break;

                    case 19:
                        blinkStep = 0;
                        if (--blinkRepeats == 0) return;
                        setLedState(flashMode, true);
                        break;
                }

                break;
            }

            // A double flash at 100 ms per tick: off at step 1, on at 2, off at 3, then dark
            // through step 8. Step 9 restarts the cycle, giving 900 ms per cycle and three cycles
            // in all.
            case 5: {
                switch (blinkStep) {
                    case 0:
                    case 2:
                        setLedState(flashMode, true);
                        break;

                    case 1:
                    case 3:
                        setLedState(flashMode, false);
                        break;

                    case 9:
                        blinkStep = 0;
                        if (--blinkRepeats == 0) return;
                        setLedState(flashMode, true);
                        break;
                }

                handler.postDelayed(blinkTask, 100L);
                blinkStep++;
                return;
            }

            default:
                // No pattern selected: advance without rescheduling
                blinkStep++;
                return;
        }

        // Only modes 0, 1, 2 and 4 reach here, which gives them their 150 ms cadence.
        handler.postDelayed(blinkTask, 150L);
        blinkStep++;
    }

    private void turnOffAllLeds() {
        setLedState(0, false);
        setLedState(1, false);
        setLedState(2, false);
        setLedState(3, false);
        setLedState(4, false);
        setLedState(5, false);
    }

    /**
     * Index matches the row order 0–5 used by ItemClickListener; any other index changes nothing.
     */
    private void setLedState(int ledIndex, boolean on) {
        final int resId = on ?
                R.drawable.img_led_on :
                R.drawable.img_led_off;

        switch (ledIndex) {
            case 0:
                image2Blinks.setImageResource(resId);
                break;

            case 1:
                image3Blinks.setImageResource(resId);
                break;

            case 2:
                image4Blinks.setImageResource(resId);
                break;

            case 3:
                imageFastBlinks.setImageResource(resId);
                break;

            case 4:
                image5Blinks.setImageResource(resId);
                break;

            case 5:
                imageLedFlash.setImageResource(resId);
                break;
        }
    }

    // --------------------------------------------------------------------
    // Layout Handling
    // --------------------------------------------------------------------
    public void showDetailsPanel(boolean fast) {

        // With fast set, only the 3-blinks and LED-flash rows stay visible. titleText is not shown
        // here; startFlashPattern makes it visible on the first tap.
        if (fast){
            layout2Blinks.setVisibility(View.GONE);
            layout4Blinks.setVisibility(View.GONE);
            layout5Blinks.setVisibility(View.GONE);
            layoutFastBlinks.setVisibility(View.GONE);
        }else{
            layout2Blinks.setVisibility(View.VISIBLE);
            layout4Blinks.setVisibility(View.VISIBLE);
            layout5Blinks.setVisibility(View.VISIBLE);
            layoutFastBlinks.setVisibility(View.VISIBLE);
        }

        pdfView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        detailsText.setVisibility(View.VISIBLE);
        centerShim.setVisibility(View.VISIBLE);
    }

    public void showPdf() {
        pdfView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        detailsText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        centerShim.setVisibility(View.GONE);

        // Prevents a blink tick from running while the guide views are hidden.
        handler.removeCallbacksAndMessages(null);
    }

    // --------------------------------------------------------------------
    // Utilities
    // --------------------------------------------------------------------
    private void loadPdf(String fileName) {
        if (fileName == null) return;
        assetName = fileName;
        // Reads the file from the APK assets by name; page changes flow back through onPageChanged
        // into scrollY.
        pdfView.fromAsset(assetName)
                .defaultPage(scrollY)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle(getContext()))
                .load();
    }

    private void openExternally() {
        final Activity activity = getActivity();
        final Context              context  = getContext();
        if (assetName == null || activity == null || context == null) return;

        final AssetManager assets = activity.getAssets();
        try {
            // The cache copy keeps the asset's name, so repeated opens overwrite the same file.
            final File file = new File(context.getExternalCacheDir(), assetName);
            // Called before the FileOutputStream opens, so the cache directory is prepared before
            // the write.
            ByteUtils.prepareCacheDir(context);
            Log.d(TAG, "PDF Filename: " + assetName);
            InputStream in = assets.open(assetName);
            OutputStream out = new FileOutputStream(file);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the chosen viewer open the content URI without storage
            // permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws and the catch below shows the toast.
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.example.ledguide", file), "application/pdf");
            startActivity(Intent.createChooser(intent,null));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,"Error opening file externally.", Toast.LENGTH_SHORT).show();
        }

    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int          read   = 0;

        // Writes only the bytes actually read in each pass; the loop ends when read returns -1 at
        // end of stream, and the caller closes both streams.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
