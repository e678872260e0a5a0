/*
 * Hosts a two-tab ViewPager2 of help document lists, opening on the tab index and filter passed to
 * newInstance. The filter goes only to the fragment of the starting tab, and the other tab starts
 * unfiltered. TabLayoutMediator titles each tab from the adapter's tabTitles, and onPause
 * collapses the search action view that onCreateOptionsMenu inflated.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Objects;

public class ManualTabsFragment extends BaseFragment {
    private static final String TAG        = ManualTabsFragment.class.getSimpleName();
    private ViewPager2 viewPager;
    private MenuItem filterMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_bar, menu);
        // Kept so onPause can collapse the search view; it stays null until the menu is created.
        filterMenuItem = menu.findItem(R.id.actionSearch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.layout_with_tabs,container,false);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);

        // Without arguments the documents tab opens with no filter.
        int startTabIndex = 0;
        String assignedFilter = "";

        Bundle args = getArguments();
        if (args != null) {
            startTabIndex = args.getInt("BUNDLED_TAB", 0);
            assignedFilter = args.getString("BUNDLED_FILTER", "");
        }

        TabsPagerAdapter adapter = new TabsPagerAdapter(this, startTabIndex, assignedFilter);
        viewPager.setAdapter(adapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();

        // getTabAt returns null for an index outside 0–1, and then no tab is selected explicitly.
        TabLayout.Tab tab = tabLayout.getTabAt(startTabIndex);
        if (tab != null){
            tabLayout.selectTab(tab);
        }
        return view;
    }

    private void configureTab(TabLayout.Tab tab, int position){
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        // The adapter is set before attach(), so it is present when the mediator calls back.
        Objects.requireNonNull(adapter);

        // Position indexes the two tab titles, which line up with the two fragments in the
        // adapter.
        tab.setText((((TabsPagerAdapter)adapter).tabTitles[position]));
    }

    public static ManualTabsFragment newInstance(int tab, String filter){

        ManualTabsFragment fragment = new ManualTabsFragment();

        Bundle args = new Bundle();
        args.putInt("BUNDLED_TAB", tab);
        args.putString("BUNDLED_FILTER", filter);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause(){
        super.onPause();

        if (filterMenuItem != null){
            filterMenuItem.collapseActionView();
        }
    }

    static class TabsPagerAdapter extends FragmentStateAdapter {
        private final Fragment[] fragments;
        public final int[] tabTitles = {R.string.documents, R.string.videos};

        public TabsPagerAdapter(Fragment f, int tab, String assignedFilter) {
            super(f);

            // Both fragments are built when the adapter is created, and createFragment returns
            // these instances. For example, tab 1 with filter "pump" gives the documents list ""
            // and the videos list "pump".
            fragments = new Fragment[] {
                    HelpDocumentsFragment.newInstance((tab == 0) ? assignedFilter : ""),
                    HelpDocumentsFragment2.newInstance((tab == 1) ? assignedFilter : "")
                    };
        }

        @Override
        public Fragment createFragment(int position) {
            return fragments[position];
        }

        @Override
        public int getItemCount() {
            return fragments.length;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
    }
}
