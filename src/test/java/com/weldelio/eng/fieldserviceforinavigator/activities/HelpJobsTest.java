/*
 * Drives the app's help screens through the AppDriver rule. It covers the manuals tab, the LED
 * flash guide, the videos tab with its retry path, the YouTube player and the footer help button.
 * Most tests reach the tabbed help screen through manuals(), videos() or videoPage(), which open
 * the drawer item and wait for the wanted page. page() then finds that page's view among the
 * current screen's child fragments. Lists, thumbnails and player state only show up after some
 * time, so assertions poll with runUntil and a limit instead of checking once. search() and menu()
 * first wait for their toolbar item to exist.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.StartApp.runUntil;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.barteksc.pdfviewer.PDFView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.weldelio.eng.polarafieldservice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.firmware.ManualCatalog;
import app.firmware.VideoSet;
import app.ui.AutoLoginFragment;
import app.ui.HelpDocumentsFragment;
import app.ui.HelpDocumentsFragment2;
import app.ui.LedFlashGuideFragment;
import app.ui.ManualTabsFragment;
import app.ui.YouTubeVideoFragment;
import stubs.help.ShadowDefaultNetwork;
import stubs.help.ShadowPdfium;
import stubs.help.ShadowYouTubePage;

/**
 * Jobs 75-80 (inventory jobs.md, section F): the help screens, offline from the app's start, with
 * the web stand-in serving the video list and the PDF and YouTube page stand-ins rendering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfium.class, ShadowYouTubePage.class, ShadowDefaultNetwork.class})
public class HelpJobsTest {
    // Gives each test the activity, the drawer, the toolbar and the unit; every helper below reads
    // them through this field.
    @Rule public AppDriver app = new AppDriver();

    @Test
    public void job75ManualsListWithRenderedThumbnailsAndSearch() throws Exception {
        RecyclerView list = manuals();
        // The adapter holds one item for every manual in the catalog, even when only some rows are
        // laid out as children.
        assertEquals(ManualCatalog.manuals.length, list.getAdapter().getItemCount());
        assertEquals(app.activity.getString(R.string.inx_manual), AppDriver.text(list.getChildAt(0), R.id.text_title));
        // The first page of the manual, rendered at a third of its 612 x 792 points.
        assertTrue(runUntil(() -> width(list.getChildAt(0)) == 204, 10));

        // Filtering on "iNX" must leave the two iNX entries in this order; titles() reads only the
        // laid-out rows, so both the filter and the order are checked.
        search("iNX");
        List<String> found = List.of(app.activity.getString(R.string.inx_manual), app.activity.getString(R.string.inx_qsg));
        assertTrue(runUntil(() -> titles(list).equals(found), 5));
    }

    @Test
    public void job76ManualOpensWithItsPagesAndInAnExternalViewer() throws Exception {
        // A manual opens in the same fragment as the LED guide, which shows it in its PDF view.
        manuals().getChildAt(0).performClick();
        PDFView pdf = app.shown(LedFlashGuideFragment.class).getView().findViewById(R.id.pdf_view);
        // The bundled manual's one page of 612 x 792 points.
        assertTrue(runUntil(() -> pdf.getPageCount() == 1, 10));
        // 612 / 792 is about 0.773; the shown page keeps that ratio to within 0.01.
        assertEquals(612f / 792f, pdf.getPageSize(0).getWidth() / pdf.getPageSize(0).getHeight(), 0.01);

        menu(R.id.menuItem_1);
        // The started intent is a chooser, and the viewer intent it wraps sits in EXTRA_INTENT.
        Intent viewer = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.example.ledguide", viewer.getData().getAuthority());
        String name = ManualCatalog.manuals[0].getFileName();
        // The file shared with the viewer must exist, and not be empty, in the external cache
        // directory under the catalog's file name.
        assertTrue(new File(app.activity.getExternalCacheDir(), name).length() > 0);

        app.activity.onBackPressed();
        // Back returns to the tab screen on the manuals tab, index 0.
        assertTrue(runUntil(() -> app.screen() instanceof ManualTabsFragment && pager().getCurrentItem() == 0, 5));
    }

    @Test
    public void job77LedGuideBlinksThePatternTapped() throws Exception {
        RecyclerView list = manuals();
        search("LED");
        assertTrue(runUntil(() -> titles(list).equals(List.of(app.activity.getString(R.string.led_flash_guide))), 5));
        list.getChildAt(0).performClick();
        View guide = app.shown(LedFlashGuideFragment.class).getView();
        // The guide has no PDF, so the PDF view is gone and the external-viewer item is disabled.
        assertEquals(View.GONE, guide.findViewById(R.id.pdf_view).getVisibility());
        assertFalse(app.toolbarItem(R.id.menuItem_1).isEnabled());

        guide.findViewById(R.id.layout_2blinks).performClick();
        assertEquals(app.activity.getString(R.string.led_flash_details_for, app.activity.getString(R.string.led_flash_2_blinks)),
                AppDriver.text(guide, R.id.text_Title_LedDetails));
        // Two blinks, three times over, then the LED stays dark.
        ImageView led = guide.findViewById(R.id.image_2blinks);
        // These are one-element arrays because the lambda can capture only effectively final
        // locals; they hold the flash count and the LED's previous state.
        int[] flashes = {0};
        boolean[] was = {false};
        long end = SystemClock.uptimeMillis() + 5000;
        // The condition turns true only once uptime passes end, so the poll samples the LED for
        // about five seconds; its result is not asserted.
        runUntil(() -> {
            boolean lit = lit(led);
            // Only a dark-to-lit change counts, so a lit LED seen on several passes counts one
            // flash.
            flashes[0] += lit && !was[0] ? 1 : 0;
            was[0] = lit;
            return SystemClock.uptimeMillis() > end;
        }, 30);
        // Two blinks repeated three times gives 2 x 3 = 6.
        assertEquals(6, flashes[0]);
        assertFalse(lit(led));
    }

    @Test
    public void job78VideoListWithThumbnailsAndSearch() throws Exception {
        RecyclerView list = videos();
        // Three categories with their videos; the iOS-only video is left out.
        assertEquals(9, list.getAdapter().getItemCount());
        // Child 0 is a category row and child 1 the first video, whose thumbnail bitmap must load
        // at 48 pixels wide; width() gives -1 until a bitmap is set.
        assertTrue(runUntil(() -> width(list.getChildAt(1)) == 48, 10));

        search("firmware");
        // Each video is preceded by its category's row, so one matching video shows as two titles.
        assertTrue(runUntil(() -> titles(list).equals(List.of("Maintenance", "Updating firmware")), 5));
    }

    @Test
    public void job78AnEntryThatFailsToParseLeavesTheOthers() {
        String video = "{\"category\":\"Maintenance\",\"title\":\"Updating firmware\",\"summary\":\"s\",\"image\":\"i\",\"url\":\"u\",\"tags\":[\"iOS\"]}";
        // A video without its fields, then a tag entry without its excludes: the category and its video stay.
        assertEquals(2, new VideoSet("{\"json_version\":1.0,\"tag_list\":[],\"videos\":[" + video + ",{\"title\":\"t\"}]}").getVideoCount());
        // Here the tag entry has no excludes, so the iOS-tagged video is still counted.
        assertEquals(2, new VideoSet("{\"json_version\":1.0,\"tag_list\":[{\"tag\":\"Android\"}],\"videos\":[" + video + "]}").getVideoCount());
    }

    @Test
    public void job78RetryLayoutWhenTheListCannotBeHadThenRetry() throws Exception {
        app.start("twowire");
        String site = System.getProperty("support.server");
        // Points the support server at a path that does not exist, so loading the video list
        // fails; the old value is kept for the retry.
        System.setProperty("support.server", site + "/gone");
        View page = videoPage();
        assertTrue(runUntil(() -> page.findViewById(R.id.layout_retry).isShown(), 10));
        assertFalse(page.findViewById(R.id.recyclerView).isShown());

        // The address is restored before Retry, so the second fetch succeeds.
        System.setProperty("support.server", site);
        page.findViewById(R.id.button_retry).performClick();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // After the retry the list holds the same 9 items as a normal load.
        assertTrue(runUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 9, 10));
        assertFalse(page.findViewById(R.id.layout_retry).isShown());
    }

    @Test
    public void job79VideoPlaysInThePlayerAndOpensInTheYouTubeApp() throws Exception {
        // Records the player's state and video id from its events.
        YouTubePlayerTracker player = new YouTubePlayerTracker();
        RecyclerView list = videos();
        // Registered before the video screen exists, so the tracker is attached as soon as the
        // player view is created; false limits the callbacks to fragments of the activity's own
        // manager.
        app.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                if (f instanceof YouTubeVideoFragment) {
                    ((YouTubePlayerView) v.findViewById(R.id.youtube_player_view)).addYouTubePlayerListener(player);
                }
            }
        }, false);
        search("firmware");
        assertTrue(runUntil(() -> titles(list).equals(List.of("Maintenance", "Updating firmware")), 5));
        // Child 1 is the video row under its category.
        list.getChildAt(1).performClick();
        assertTrue(runUntil(() -> player.getState() == PlayerConstants.PlayerState.PLAYING, 10));
        assertTrue(app.screen() instanceof YouTubeVideoFragment);
        assertEquals("mT1firm0006", player.getVideoId());

        menu(R.id.menuItem_1);
        // With no resolver check, the first press starts the YouTube app's own URI scheme.
        assertEquals(Uri.parse("vnd.youtube:mT1firm0006"), shadowOf(app.activity).getNextStartedActivity().getData());
        // Without the YouTube app, the browser gets the video's page.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=mT1firm0006"));
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        // Turning on activity checks makes a start fail when nothing resolves, so the vnd.youtube
        // intent fails and the screen falls back to the browser intent registered above.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        menu(R.id.menuItem_1);
        assertEquals(browser.getData(), shadowOf(app.activity).getNextStartedActivity().getData());

        app.activity.onBackPressed();
        // Back returns to the tab screen on the videos tab, index 1.
        assertTrue(runUntil(() -> app.screen() instanceof ManualTabsFragment && pager().getCurrentItem() == 1, 5));
    }

    @Test
    public void job80FooterHelpOpensTheVideosOfTheCurrentScreen() throws Exception {
        app.start("twowire");
        app.open(R.id.nav_auto_login, AutoLoginFragment.class);
        // The footer's help button on the Auto Login screen opens help for that screen.
        app.activity.findViewById(R.id.button_help).performClick();
        app.shown(ManualTabsFragment.class);
        assertEquals(1, pager().getCurrentItem());
        assertFalse(app.activity.findViewById(R.id.view_footer).isShown());
        // The drawer marks the help item as the current one.
        assertTrue(app.drawer.getMenu().findItem(R.id.nav_offline_help_docs).isChecked());
        RecyclerView list = videoPage().findViewById(R.id.recyclerView);
        // The Auto Login screen's topic, BLE: its category and its two videos.
        List<String> found = List.of("Getting Started", "Connecting to a push button", "Setting up auto-login");
        assertTrue(runUntil(() -> titles(list).equals(found), 10));
        // The search bar is filled with the topic, which is what narrows the list to the BLE
        // entries.
        assertEquals("BLE", searchView().getQuery().toString());
    }

    /** The app offline at its start, with the Help item's manuals list. */
    private RecyclerView manuals() throws Exception {
        // Both steps are needed: the tab screen first, then its manuals page, then at least one
        // laid-out row.
        app.start("twowire");
        app.open(R.id.nav_offline_help_docs, ManualTabsFragment.class);
        assertTrue(runUntil(() -> page(HelpDocumentsFragment.class) != null, 5));
        RecyclerView list = page(HelpDocumentsFragment.class).findViewById(R.id.recyclerView);
        assertTrue(runUntil(() -> list.getChildCount() > 0, 5));
        return list;
    }

    /** The app offline at its start, with the Help item's Videos tab listing the videos. */
    private RecyclerView videos() throws Exception {
        app.start("twowire");
        RecyclerView list = videoPage().findViewById(R.id.recyclerView);
        // More than one child means at least one video row below its category row.
        assertTrue(runUntil(() -> list.isShown() && list.getChildCount() > 1, 10));
        return list;
    }

    private View videoPage() throws Exception {
        // Opens help and switches to the videos tab only when the tab screen is not already shown;
        // the footer path arrives there on that tab already.
        if (!(app.screen() instanceof ManualTabsFragment)) {
            app.open(R.id.nav_offline_help_docs, ManualTabsFragment.class);
            pager().setCurrentItem(1);
        }
        assertTrue(runUntil(() -> page(HelpDocumentsFragment2.class) != null, 5));
        return page(HelpDocumentsFragment2.class);
    }

    private View page(Class<? extends Fragment> type) {
        // Returns null until the pager has created and shown a page of the given type, which is
        // why callers poll on it; hidden views are skipped.
        return app.screen().getChildFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(Fragment::getView).filter(v -> v != null && v.isShown()).findFirst().orElse(null);
    }

    private ViewPager2 pager() {
        return app.screen().getView().findViewById(R.id.viewPager);
    }

    private SearchView searchView() {
        return (SearchView) app.toolbarItem(R.id.actionSearch).getActionView();
    }

    /** Types into the search bar of the toolbar. */
    private void search(String query) throws Exception {
        assertTrue(runUntil(() -> app.toolbarItem(R.id.actionSearch) != null, 5));
        // The search item is expanded before its query is set; the tests show the list filtering
        // without the query being submitted.
        app.toolbarItem(R.id.actionSearch).expandActionView();
        searchView().setQuery(query, false);
    }

    /** Picks an item of the toolbar's overflow menu. */
    private void menu(int item) throws Exception {
        assertTrue(runUntil(() -> app.toolbarItem(item) != null, 5));
        app.toolbar(item);
    }

    // Only laid-out children are read, not every adapter item.
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(AppDriver.text(list.getChildAt(i), R.id.text_title));
        }
        return titles;
    }

    private static int width(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.image_thumbnail)).getDrawable();
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : -1;
    }

    private boolean lit(ImageView led) {
        // The LED counts as lit when its drawable shares its constant state with a freshly loaded
        // img_led_on.
        return led.getDrawable().getConstantState().equals(app.activity.getDrawable(R.drawable.img_led_on).getConstantState());
    }
}
