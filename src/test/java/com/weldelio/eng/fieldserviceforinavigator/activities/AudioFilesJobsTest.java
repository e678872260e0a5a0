/*
 * Drives the app end to end through AppDriver against a unit loaded by name ("twowire", "legacy",
 * "threewire", "mx"). The tests upload phone files into the unit's sound slots, restore the MX
 * unit's bundled set and extract a slot to a phone file. They also list, play, mail, delete and
 * import files in the file manager. Each test logs in or only starts, opens a screen from the
 * drawer, acts through dialogs and waits on toasts or alerts. It then checks the bytes held by the
 * unit's FileCommands or AudioCommands group, or in the app's files directory.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.acknowledge;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.alertMessage;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.answer;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.pickFile;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.text;
import static com.weldelio.eng.fieldserviceforinavigator.activities.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.CRC32;

import app.dialog.FileSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.firmware.FirmwareUpdater2;
import app.ui.AudioUploadFragment;
import app.ui.FileManagerFragment;
import app.ui.MxAudioUploadFragment;
import stubs.device.AudioCommands;
import stubs.device.FileCommands;
import stubs.device.StandInDevice;
import stubs.web.WebStandIn;

/**
 * Jobs 69-74 (inventory jobs.md, section E): the unit's sound slots and the phone's local files,
 * from the app's start with the unit's stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFilesJobsTest {
    /**
     * As a rule, AppDriver's after() runs once each test ends: it closes the unit link and the web
     * link and clears FileProvider's folder cache.
     */
    @Rule
    public AppDriver app = new AppDriver();

    // Job 69: upload a custom audio file to a sound slot.

    @Test
    public void job69SoundChosenForASlotIsThenOnTheUnit() throws Exception {
        app.login("twowire");
        // The slot is Custom Walk 1; the bytes must arrive unchanged as customwalk1.ogg in the
        // unit's file group.
        byte[] sound = uploadChime(R.id.nav_audio_update, AudioUploadFragment.class, R.id.layout_custom_walk_1, "Custom Walk 1");
        toast("Audio file upload succeeded.");
        assertArrayEquals(sound, app.unit.group(FileCommands.class).file(app.unit.node(62), "customwalk1.ogg"));
    }

    @Test
    public void job69FamilyAButtonTakesTheSoundOverItsRawChannel() throws Exception {
        // On this unit the uploaded bytes are read back through AudioCommands.sound rather than as
        // a file from FileCommands.
        app.login("legacy");
        byte[] sound = uploadChime(R.id.nav_audio_update, AudioUploadFragment.class, R.id.layout_cuckoo, "Cuckoo");
        toast("Audio file upload succeeded.");
        assertArrayEquals(sound, app.unit.group(AudioCommands.class).sound(app.unit, app.unit.node(62), (byte) 8));
    }

    @Test
    public void job69ThreeWireButtonTakesTheSoundAsAFileWriteForTheSlot() throws Exception {
        // As with the legacy unit, the check reads the slot through AudioCommands rather than
        // looking for a named file.
        app.login("threewire");
        byte[] sound = uploadChime(R.id.nav_audio_update, AudioUploadFragment.class, R.id.layout_cuckoo, "Cuckoo");
        toast("Audio file upload succeeded.");
        assertArrayEquals(sound, app.unit.group(AudioCommands.class).sound(app.unit, app.unit.node(62), (byte) 8));
    }

    @Test
    public void job69UploadTheUnitHasNoRoomForIsReported() throws Exception {
        app.login("twowire");
        // A capacity of 10 is set after login and before the upload, so the write is refused. The
        // failure toast carries a detail after "Audio upload failed: ", hence the startsWith
        // check, and no customwalk1.ogg may remain.
        app.unit.group(FileCommands.class).capacity = 10;
        uploadChime(R.id.nav_audio_update, AudioUploadFragment.class, R.id.layout_custom_walk_1, "Custom Walk 1");
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Audio upload failed: "), 20));
        assertEquals(null, app.unit.group(FileCommands.class).file(app.unit.node(62), "customwalk1.ogg"));
    }

    @Test
    public void job69FileManagersUpdateAudioGoesToTheSlotTappedNext() throws Exception {
        app.login("twowire");
        // The asset is copied in as horn.ogg, so the file manager lists it next to anything else
        // already in the files directory.
        byte[] sound = phoneFile("mxaudio/customwalk1.ogg", "horn.ogg");
        RecyclerView list = screen(R.id.nav_file_manager, FileManagerFragment.class).findViewById(R.id.recycler_files);
        row(list, "horn.ogg").performClick();
        // "Update Audio" switches to the upload screen, whose snackbar names the file without its
        // extension; the slot tapped next receives it.
        choose("horn.ogg Actions", "Update Audio");
        app.shown(AudioUploadFragment.class);
        TextView prompt = app.activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Select location to upload file horn", prompt.getText().toString());
        app.screen().getView().findViewById(R.id.layout_custom_walk_3).performClick();
        // The slot tapped after the prompt decides the target, so the bytes land as
        // customwalk3.ogg rather than in any slot picked earlier.
        acknowledge("This will update the Custom Walk 3 sound to horn.  Do you want to continue?");
        toast("Audio file upload succeeded.");
        assertArrayEquals(sound, app.unit.group(FileCommands.class).file(app.unit.node(62), "customwalk3.ogg"));
    }

    @Test
    public void job69MxSoundChosenForAnAlternateSlotIsThenOnTheUnit() throws Exception {
        app.login("mx");
        // On the MX screen the custom-walk-2 layout is labelled "Alternate Speech Message 2", and
        // success is reported with a different toast than on the other screens.
        byte[] sound = uploadChime(R.id.modelX_audio_update, MxAudioUploadFragment.class, R.id.layout_custom_walk_2, "Alternate Speech Message 2");
        toast("Audio successfully updated.");
        assertArrayEquals(sound, app.unit.group(FileCommands.class).file(app.unit.node(62), "customwalk2.ogg"));
    }

    // Job 71: restore the MX unit's factory audio set.

    @Test
    public void job71EveryBundledSoundIsSentToTheMxUnit() throws Exception {
        app.login("mx");
        screen(R.id.modelX_audio_update, MxAudioUploadFragment.class);
        // On the MX screen this item erases and rewrites the whole set. After confirming, every
        // asset under mxaudio must be on the unit byte for byte under its own name.
        app.toolbar(R.id.menuItem_1);
        acknowledge("This will erase all audio and write the factory default sounds to the connect iNX device. Do you wish to continue?");
        toast("Audio successfully updated.");
        for (String name : app.activity.getAssets().list("mxaudio")) {
            try (InputStream in = app.activity.getAssets().open("mxaudio/" + name)) {
                assertArrayEquals(name, in.readAllBytes(), app.unit.group(FileCommands.class).file(app.unit.node(62), name));
            }
        }
    }

    @Test
    public void job71FileTheUnitRefusesStopsTheSetWithAnError() throws Exception {
        app.login("mx");
        // A capacity of 100 makes the unit refuse part of the bundled set. The error comes as an
        // alert rather than a toast, and received(...) being empty shows that nothing of the set
        // was kept.
        app.unit.group(FileCommands.class).capacity = 100;
        screen(R.id.modelX_audio_update, MxAudioUploadFragment.class);
        app.toolbar(R.id.menuItem_1);
        acknowledge("This will erase all audio and write the factory default sounds to the connect iNX device. Do you wish to continue?");
        // String.valueOf turns a missing message (no alert yet) into "null", so startsWith can be
        // called on every poll while waiting.
        assertTrue(runUntil(() -> String.valueOf(alertMessage()).startsWith("Error while uploading file: "), 20));
        assertTrue(app.unit.group(FileCommands.class).received(app.unit.node(62)).isEmpty());
    }

    // Job 70: copy a sound from the unit to a phone file.

    @Test
    public void job70SlotSoundIsCopiedToAPhoneFile() throws Exception {
        app.login("twowire");
        View screen = screen(R.id.nav_audio_update, AudioUploadFragment.class);
        // On this screen the item switches to extract mode, which relabels the slots (e.g.
        // "Extract Information Message"); tapping a slot then asks for a file name.
        app.toolbar(R.id.menuItem_1);
        assertEquals("Extract Information Message", text(screen, R.id.text_information_message));
        screen.findViewById(R.id.layout_information_message).performClick();
        // The name is typed without an extension, and the slot's sound is expected in the files
        // directory as info.ogg.
        answer(app.dialog(SingleTextInputDialog.class), R.id.text_filename, "info");
        toast("Audio file extraction succeeded.");
        assertArrayEquals(app.unit.group(AudioCommands.class).sound(app.unit, app.unit.node(62), (byte) 4),
                Files.readAllBytes(new File(app.activity.getFilesDir(), "info.ogg").toPath()));
    }

    @Test
    public void job70EmptySlotFailsAndAnExistingFileAsksFirst() throws Exception {
        app.login("twowire");
        // An existing info.ogg makes the extraction ask before overwriting; typing "info.ogg" with
        // its extension still targets that same file.
        phoneFile("mxaudio/walk.ogg", "info.ogg");
        View screen = screen(R.id.nav_audio_update, AudioUploadFragment.class);
        app.toolbar(R.id.menuItem_1);
        screen.findViewById(R.id.layout_information_message).performClick();
        answer(app.dialog(SingleTextInputDialog.class), R.id.text_filename, "info.ogg");
        acknowledge("File exists.  Do you want to overwrite the file?");
        toast("Audio file extraction succeeded.");
        // The Cuckoo slot has no sound on this unit, so the extraction fails with a toast and no
        // cuckoo.ogg is created.
        screen.findViewById(R.id.layout_cuckoo).performClick();
        answer(app.dialog(SingleTextInputDialog.class), R.id.text_filename, "cuckoo");
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Audio extraction failed: "), 20));
        assertFalse(new File(app.activity.getFilesDir(), "cuckoo.ogg").exists());
    }

    // Job 72: browse and manage local files.

    @Test
    public void job72FileIsListedPlayedMailedAndDeleted() throws Exception {
        // Only start, with no login, is needed: the offline file manager lists the phone's files
        // without a unit connection.
        app.start("twowire");
        phoneFile("mxaudio/walk.ogg", "chime.ogg");
        phoneFile("mxaudio/walk.ogg", "bell.ogg");
        RecyclerView list = app.open(R.id.nav_offline_file_manager, FileManagerFragment.class).getView().findViewById(R.id.recycler_files);
        row(list, "chime.ogg").performClick();
        choose("chime.ogg Actions", "Play");
        // The playing toast is compared as is, without the trim that AppDriver.toast applies.
        assertEquals("Playing chime.ogg", ShadowToast.getTextOfLatestToast());
        row(list, "chime.ogg").performClick();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose("chime.ogg Actions", "E-Mail");
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does; the
        // subject carries the file name with its extension.
        Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("chime.ogg", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        row(list, "chime.ogg").performClick();
        choose("chime.ogg Actions", "Delete");
        // The delete confirmation names the file without its extension.
        acknowledge("Are you sure you want to delete chime?");
        assertTrue(runUntil(() -> !new File(app.activity.getFilesDir(), "chime.ogg").exists() && row(list, "chime.ogg") == null, 5));

        // A swipe removes the row and shows a "File Deleted" snackbar; the file itself is only
        // checked as gone after the activity pauses.
        swipeLeft(list, row(list, "bell.ogg"));
        assertTrue(runUntil(() -> row(list, "bell.ogg") == null, 5));
        TextView deleted = app.activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("File Deleted", deleted.getText().toString());
        app.controller.pause();
        assertFalse(new File(app.activity.getFilesDir(), "bell.ogg").exists());
    }

    @Test
    public void job72SwipedFileIsDeletedEvenWhenAnEarlierSwipedOneIsGone() throws Exception {
        app.start("twowire");
        phoneFile("mxaudio/walk.ogg", "chime.ogg");
        phoneFile("mxaudio/walk.ogg", "bell.ogg");
        RecyclerView list = app.open(R.id.nav_offline_file_manager, FileManagerFragment.class).getView().findViewById(R.id.recycler_files);
        swipeLeft(list, row(list, "bell.ogg"));
        assertTrue(runUntil(() -> row(list, "bell.ogg") == null, 5));
        // bell.ogg is deleted outside the app before the second swipe; pausing must still remove
        // chime.ogg even though the earlier swiped file is already gone.
        assertTrue(new File(app.activity.getFilesDir(), "bell.ogg").delete());
        swipeLeft(list, row(list, "chime.ogg"));
        assertTrue(runUntil(() -> row(list, "chime.ogg") == null, 5));
        app.controller.pause();
        assertFalse(new File(app.activity.getFilesDir(), "chime.ogg").exists());
    }

    @Test
    public void job72RecalledFirmwareOffersOnlyItsDeletion() throws Exception {
        byte[] image;
        // The image is the bundled resource with one zero byte appended, and its CRC32 is the
        // value the blocklist entry below carries.
        try (InputStream in = WebStandIn.class.getResourceAsStream("techsupport/iNS_3_13.pfw")) {
            image = StandInDevice.concat(in.readAllBytes(), new byte[]{0});
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        String catalog;
        try (InputStream in = WebStandIn.class.getResourceAsStream("techsupport/firmware_v1.json")) {
            catalog = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // Drops the catalog's final closing brace and appends a blocklist array for iNS_3_11.pfw
        // before closing it again. The trim above ensures the last character is that brace and not
        // a line end.
        catalog = catalog.substring(0, catalog.length() - 1) + String.format(",\"blocklist\":[{\"type\":\"iNS\",\"version\":\"3.11\","
                + "\"filename\":\"iNS_3_11.pfw\",\"firmware_crc\":\"0x%08X\",\"blocklist_reason\":\"Lockup\"}]}", crc.getValue());
        File web = Files.createTempDirectory("web").toFile();
        assertTrue(new File(web, "techsupport").mkdir());
        Files.writeString(new File(web, "techsupport/firmware_v1.json").toPath(), catalog);
        crc.reset();
        // After a reset, the CRC covers only the catalog text; the .crc file holds it in 0x%08X
        // form followed by a line end.
        crc.update(catalog.getBytes(StandardCharsets.UTF_8));
        Files.writeString(new File(web, "techsupport/firmware_v1.crc").toPath(), String.format("0x%08X%n", crc.getValue()));
        // The folder is set as the web.files property, and serverBack clears it after each test.
        System.setProperty("web.files", web.getPath());
        // The catalog's updater is a singleton: a new app process starts it afresh.
        java.lang.reflect.Field instance = FirmwareUpdater2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.start("twowire");
        Files.write(new File(app.activity.getFilesDir(), "iNS_3_11.pfw").toPath(), image);
        // The double-brace CRC32 computes the image's checksum afresh. The test waits until the
        // updater maps it to a name, which means the catalog is loaded, before it opens the file
        // manager.
        assertTrue(runUntil(() -> FirmwareUpdater2.getInstance().getNameForCrc(new CRC32() {{ update(image); }}.getValue()) != null, 10));
        RecyclerView list = app.open(R.id.nav_offline_file_manager, FileManagerFragment.class).getView().findViewById(R.id.recycler_files);
        row(list, "iNS_3_11.pfw").performClick();
        // Tapping the blocked file shows only the long warning; acknowledging it deletes both the
        // file and its row.
        acknowledge(app.activity.getString(R.string.blocked_firmware_warning_long));
        assertTrue(runUntil(() -> !new File(app.activity.getFilesDir(), "iNS_3_11.pfw").exists() && row(list, "iNS_3_11.pfw") == null, 5));
    }

    @After
    public void serverBack() {
        // Clearing the property keeps the catalog folder of the blocklist test from reaching later
        // tests.
        System.clearProperty("web.files");
    }

    /** A finger's swipe from the row's right edge to the left. */
    private static void swipeLeft(RecyclerView list, View row) throws Exception {
        long start = SystemClock.uptimeMillis();
        // The gesture starts 5 px inside the list's right edge, at the row's vertical middle.
        float x = list.getWidth() - 5, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of x each, 10 ms apart, reach x = 0 at 100 ms, and UP follows
            // at 110 ms; for a width of 1000, x starts at 995 and each step is 99.5 px.
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 0, y, 0));
    }

    // Job 73: import files from the phone's storage.

    @Test
    public void job73PickedFilesAreImportedAndAnUnknownTypeRefused() throws Exception {
        app.start("twowire");
        RecyclerView list = app.open(R.id.nav_offline_file_manager, FileManagerFragment.class).getView().findViewById(R.id.recycler_files);
        // The toolbar action used here starts an ACTION_OPEN_DOCUMENT request that allows several
        // files, and the request is answered below through receiveResult.
        app.toolbar(2);
        Intent picker = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // Three documents are returned as ClipData items; notes.txt is not imported, so the toast
        // counts two files.
        picked.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(document("a.ogg", "OggS-a"))));
        picked.getClipData().addItem(new ClipData.Item(document("b.ogg", "OggS-b")));
        picked.getClipData().addItem(new ClipData.Item(document("notes.txt", "text")));
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, picked);
        toast("Successfully imported 2 files.");
        assertEquals("OggS-b", new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "b.ogg").toPath())));
        assertTrue(row(list, "a.ogg") != null && row(list, "b.ogg") != null);

        app.toolbar(2);
        // A single document handed back as data, rather than as ClipData, is also checked by type,
        // and notes.txt gets the refusal toast.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("notes.txt", "text")));
        toast("Unrecognized file type: notes.txt");
    }

    // Job 74: import a file opened in the app from elsewhere.

    @Test
    public void job74FileOpenedInTheAppIsImported() throws Exception {
        app.start("twowire");
        // The .oga document with type audio/ogg is kept as tone.ogg. The size check first confirms
        // that exactly one activity of the app accepts this intent.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(document("tone.oga", "OggS-t"), "audio/ogg");
        assertEquals(1, app.activity.getPackageManager().queryIntentActivities(open, 0).size());
        // A second activity built with the view intent imports the file during setup.
        ActivityController<MasterDetailMainActivity> opened = Robolectric.buildActivity(MasterDetailMainActivity.class, open).setup();
        toast("tone.ogg imported.");
        assertEquals("OggS-t", new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "tone.ogg").toPath())));
        // Coming back to the app does not import the file again.
        opened.pause().resume();
        // AppDriver.toast reset the toasts, so any toast within 2 seconds after pause and resume
        // would mean a second import.
        assertFalse(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2));

        // Opened while the app runs: Android pauses it, hands it the new intent and resumes it.
        app.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(storage("site.pcf", "cfg")))).resume();
        toast("site.inavcfg imported.");
        assertTrue(new File(app.activity.getFilesDir(), "site.inavcfg").exists());
    }

    /** A file in the phone's storage, outside the app. */
    private File storage(String name, String text) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** A document of the phone's storage as the document provider hands it out. */
    private Uri document(String name, String text) throws Exception {
        // The content resolver's shadow serves the bytes for this Uri, plus a cursor whose
        // DISPLAY_NAME column gives the file name the app reads.
        Uri uri = Uri.parse("content://phone.documents/document/" + name);
        shadowOf(app.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        RoboCursor named = new RoboCursor();
        named.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][]{{name}});
        shadowOf(app.activity.getContentResolver()).setCursor(uri, named);
        return uri;
    }

    /** The list's row that shows this file name (scrolled into view), or null. */
    private static View row(RecyclerView list, String name) {
        // Each position is scrolled into view, and the looper is idled for 50 ms so the
        // RecyclerView binds the holder; holders that are not laid out come back null and are
        // skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : holder.itemView.findViewById(R.id.text_title);
            if (title != null && name.equals(title.getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Picks the option of the list dialog with this title. */
    private static void choose(String title, String option) throws Exception {
        // The title is checked before the option is picked, so a dialog for another file fails
        // here rather than acting on the wrong file.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5));
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        AppDriver.listItem(option);
    }

    /** Waits for the drawer item (shown once the login's reads are in) and opens its screen. */
    private View screen(int item, Class<? extends Fragment> type) throws Exception {
        // openWhenShown waits up to 20 seconds for the drawer item, which appears once the login's
        // reads are in.
        return app.openWhenShown(item, type).getView();
    }

    /** A bundled asset copied into the app's files, as an imported file is kept; its bytes. */
    private byte[] phoneFile(String asset, String name) throws Exception {
        // The bytes are returned so the caller can compare them with what arrives on the unit.
        try (InputStream in = app.activity.getAssets().open(asset)) {
            byte[] bytes = in.readAllBytes();
            Files.write(new File(app.activity.getFilesDir(), name).toPath(), bytes);
            return bytes;
        }
    }

    /** Puts chime.ogg on the phone and uploads it to the slot of the drawer item's screen, confirming; its bytes. */
    private byte[] uploadChime(int item, Class<? extends Fragment> type, int slot, String slotName) throws Exception {
        // Every upload uses the walk.ogg asset saved as chime.ogg, and row 0 of the file picker is
        // taken as the file to send.
        byte[] sound = phoneFile("mxaudio/walk.ogg", "chime.ogg");
        View screen = screen(item, type);
        // The slot must be enabled before it is tapped; the assertion fails on a screen whose
        // slots are still disabled.
        assertTrue(screen.findViewById(slot).isEnabled());
        screen.findViewById(slot).performClick();
        pickFile(app.dialog(FileSelectDialog.class), 0);
        // The confirmation names the slot's label and the file without its extension.
        acknowledge("This will update the " + slotName + " sound to chime.  Do you want to continue?");
        return sound;
    }

}
