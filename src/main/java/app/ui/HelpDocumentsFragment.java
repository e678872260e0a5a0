/*
 * Lists help documents from ManualCatalog.manuals in a RecyclerView and narrows them as the user
 * types into a search field in the options menu. A starting query can come from newInstance's
 * argument; it is kept in pendingQuery and written back into the search field when the menu is
 * built or the fragment resumes, and onPause clears it. Filtering matches the query, ignoring
 * case, against each document's localized title and description and hands the matches to
 * HelpDocumentAdapter. When the adapter reports a pick through onResult, the document and the
 * current search text go to the host activity, which must implement ProtocolListener.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;

import app.firmware.ManualCatalog;
import app.firmware.Session;
import app.firmware.ProtocolListener;

public class HelpDocumentsFragment extends BaseFragment implements ResultCallback {

    public static final String TAG = HelpDocumentsFragment.class.getSimpleName();

    /**
     * The host activity, cast in onAttach; it receives the document chosen in the list.
     */
    private ProtocolListener helpListener = null;

    private HelpDocumentAdapter resultsAdapter = null;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Search text to restore into the SearchView, where empty means nothing to restore. Only
     * non-empty text typed into the field updates it: typing "pump" and then deleting back to
     * nothing leaves "p" here.
     */
    private String pendingQuery = "";


    /** Create an instance **/

    public static HelpDocumentsFragment newInstance(String filter) {

        HelpDocumentsFragment manualsFragment = new HelpDocumentsFragment();
        Bundle args = new Bundle();
        // onCreateView reads this key back into pendingQuery.
        args.putString("BUNDLED_FILTER", filter);
        manualsFragment.setArguments(args);
        return manualsFragment;
    }



    /** Activity attached to Fragment **/

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Get Help Listener from Activity

        try {
            // The activity, not the context, is cast; a host that lacks ProtocolListener fails
            // here with a ClassCastException whose message names the context.
            helpListener = (ProtocolListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement HelpListener.");
        }
    }



    /** Prepare a search bar to quickly filter the list of Help Documents */

    @Override
    public void onCreateOptionsMenu( @NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Nothing is inflated here, so the item must already be in the menu; without actionSearch
        // no search is wired up.
        searchMenuItem = menu.findItem(R.id.actionSearch);

        if (searchMenuItem != null) {

            searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView, since filtering
                    // already runs on every change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {

                    if (query.length() > 0) {
                        pendingQuery = query;
                    }

                    // Filter the list of results based on the query.

                    filterDocuments(query);

                    // Do not let the SearchView take any additional action after applying the filter.

                    return false;
                }
            }
            );

            // Restores a query from the arguments or from an earlier pass; setQuery changes the
            // field text, which calls onQueryTextChange and so runs the filter.
            if (pendingQuery.length() > 0) {

                if ((searchMenuItem != null) && (searchView != null)) {
                    searchMenuItem.expandActionView();
                    searchView.setQuery(pendingQuery, true);
                }
            }
        }
    }


    /**
     * Rebuilds the match list from the full catalog every time instead of narrowing the current
     * results, so deleting characters widens the list again. An empty query keeps every document,
     * because contains("") is always true. Needs resultsAdapter, which onCreateView creates only
     * when both context and activity are present.
     */
    private void filterDocuments(String query) {

        ArrayList<Session> results = new ArrayList<Session>();
        for (Session doc : ManualCatalog.manuals) {

            // Get label texts as represented by the client application's locale setting and direction.

            String gridTitleText = getString(doc.getTitleRes());
            String gridSummaryText = getString(doc.getDescriptionRes());
            if (gridTitleText.toLowerCase().contains(query.toLowerCase()) || gridSummaryText.toLowerCase().contains(query.toLowerCase()))
                results.add(doc);
        }

        resultsAdapter.setDocuments(results);
    }



    /** Inflate the layout and set up the list of Help Documents **/

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                   ViewGroup group, Bundle bundle) {

        // Without this the system would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true); // This Fragment has a menu.

        View view = inflater.inflate(R.layout.fragment_help_documents, group, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final View progressBar = view.findViewById(R.id.progressBar);

        // The progress bar and retry layout are hidden and the list is shown at once; nothing in
        // this fragment shows them again.
        progressBar.setVisibility(View.GONE);

        final View retryLayout = view.findViewById(R.id.layout_retry);
        retryLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        Bundle arguments = getArguments();
        if (arguments != null) {

            // Every new view reloads the filter from the arguments, so a query that onPause
            // cleared comes back when the view is recreated.
            pendingQuery = arguments.getString("BUNDLED_FILTER", "");
        }

        Context context = getContext();
        FragmentActivity activity = getActivity();
        if ((context != null) && (activity != null)) {

            resultsAdapter = new HelpDocumentAdapter(this, activity, context);
            recyclerView.setAdapter(resultsAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            recyclerView.setItemAnimator(itemAnimator);

            // A fixed size lets the RecyclerView skip a relayout when the adapter's contents
            // change, and up to 20 off-screen rows stay bound for reuse.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
        }

        return view;
    }



    /** Clear the pending query and collapse the search bar **/

    @Override
    public void onPause() {

        super.onPause();

        // The query is dropped only when the search item exists; onResume then finds nothing to
        // restore.
        if (searchMenuItem != null) {

            pendingQuery = "";
            searchMenuItem.collapseActionView();
        }
    }



    /** Detach the adapter, so that its image loader shuts down with the view **/

    @Override
    public void onDestroyView() {
        // getView is still valid here because super.onDestroyView has not run yet.
        View view = getView();
        if (view != null) {
            ((RecyclerView) view.findViewById(R.id.recyclerView)).setAdapter(null);
        }
        super.onDestroyView();
    }



    /** Restore a pending query into the search bar **/

    @Override
    public void onResume() {

        super.onResume();
        // Before the menu is built both references are null and nothing happens here;
        // onCreateOptionsMenu then performs the same restore.
        if (pendingQuery.length() > 0) {

            if ((searchMenuItem != null) && (searchView != null)) {
                searchMenuItem.expandActionView();
                searchView.setQuery(pendingQuery, true);
            }
        }
    }



    /** Pass the selected Help Document and the current query to the listener **/

    @Override
    public void onResult(Session manualInfo) {

        if (helpListener != null) {

            // Sends the text currently in the field rather than pendingQuery, so the listener also
            // receives an empty query.
            helpListener.showManual(manualInfo, searchView.getQuery().toString());
        }
    }
}
