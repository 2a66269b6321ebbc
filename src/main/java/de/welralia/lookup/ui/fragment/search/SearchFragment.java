/*
 * Runs a search dialog in which the user types a query, picks a search target and a plain or
 * expression mode, and then sees either results or a de-duplicated query history. Input from the
 * keyboard action, the field's right-hand icon, history taps, the mode toggle and the target
 * spinner all ends in runSearch, which hands the query to the host activity's search context. The
 * app search service's current task then drives the screen. refreshState reads that task's state,
 * and applyState shows the matching views for RUN, SUCCESS, ERROR or CREATED. The order of calls
 * matters: onAttach sets the host, onCreateView binds the views, onActivityCreated attaches the
 * results adapter, and onStart refreshes the screen, registers the task listener and runs any
 * start query.
 */
package de.welralia.lookup.ui.fragment.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LocalHtmlActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppComponent;
import unnamed.DownloadContextProvider;
import unnamed.ErrorMessageHelper;
import unnamed.HistoryAdapter;
import unnamed.ItemKey;
import unnamed.KeyboardUtils;
import unnamed.ResultsAdapter;
import unnamed.SearchResult;
import unnamed.SearchTargetAdapter;
import unnamed.SearchTask;
import unnamed.StringUtils;
import unnamed.VersionOpener;

/**
 * Dialog that is opened through the static show method with two arguments. All search state lives
 * in the host's search context and in App.getSearchService(), so a re-created fragment rebuilds
 * its screen from them.
 */
public class SearchFragment extends BaseDialogFragment {

    /**
     * Also used as the fragment tag when show adds the dialog to the FragmentManager.
     */
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Argument key for whether the VERSION target is offered in the spinner.
     */
    private static final String ARG_IN_VERSION = "ARG_IN_VERSION";
    /**
     * Argument key for the optional query to run on first start.
     */
    private static final String ARG_START_QUERY = "ARG_START_QUERY";

    private EditText queryInput;
    private View statusContainer;
    private TextView statusText;
    private ListView resultsList;
    private View resultsFooter;
    private ListView historyList;
    private View historyContainer;
    private ProgressBar progressBar;

    private ToggleButton expressionToggle;
    private View operatorPanel;
    private Spinner targetSpinner;

    private SearchTargetAdapter targetAdapter;
    private ResultsAdapter resultsAdapter;

    /**
     * Holds the attaching activity only while it implements SearchContextHost, and is null before
     * onAttach and after onDetach. Some paths check for null, but the focus listener, showResults
     * and onCreateView dereference it directly.
     */
    private PDFFragment.SearchContextHost host = null;
    /**
     * Start query from the arguments. It is read only on first creation, run once in onStart, then
     * cleared.
     */
    private String pendingQuery;

    // <editor-fold desc="create">
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement the interface, host stays null and only the stack
            // trace is printed.
            host = (PDFFragment.SearchContextHost) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty footer view is added to the list before its adapter is set.
        View resultsListFooter = new View(getActivity());
        // Depends on resultsList having been assigned in onCreateView before this runs.
        resultsList.addFooterView(resultsListFooter);
        // The adapter exists only from this point on, so applyState(SUCCESS), which uses it, must
        // not run earlier. onStart is the first place that calls it.
        resultsAdapter = new ResultsAdapter(getActivity());
        resultsList.setAdapter(resultsAdapter);

        // Focusing fires the focus listener, which resets the host's search. It is skipped when
        // state is being restored or a start query is pending, so that neither is wiped.
        if (savedInstanceState == null && pendingQuery == null) {
            queryInput.requestFocus();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing the window title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View fragmentContainer = inflater.inflate(R.layout.fragment_search, container, false);

        // fragment views
        View close = fragmentContainer.findViewById(R.id.closeBtn);
        // The close button is optional in the layout, but every other view looked up here is
        // assumed to exist.
        if (close != null) {
            close.setOnClickListener(closeListener);
        }

        View helpBtn = fragmentContainer.findViewById(R.id.helpBtn);
        helpBtn.setOnClickListener(helpClickListener);

        expressionToggle = fragmentContainer.findViewById(R.id.expressionToggle);
        expressionToggle.setOnClickListener(expressionToggleListener);

        queryInput = fragmentContainer.findViewById(R.id.queryInput);
        queryInput.setOnEditorActionListener(editorActionListener);
        // a tap on the right compound drawable submits the query
        queryInput.setOnTouchListener((view, motionEvent) -> {
            // Only the finger release is checked. Returning false for other events leaves normal
            // cursor and selection handling in place.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right drawable, so the layout must set
                // one. Only a release at or beyond its left edge, in the field's own coordinates,
                // counts as a submit tap.
                if (motionEvent.getX() >= (queryInput.getWidth() - queryInput.getCompoundDrawables()[2].getBounds().width())) {
                    submitQueryInput();
                    return true;
                }
            }
            return false;
        });
        // Each time the field gains focus, the host's search is reset and the screen is re-derived
        // from the current task. Losing focus does nothing.
        queryInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                host.getSearchContext().resetSearch();
                refreshState();
            }
        });

        operatorPanel = fragmentContainer.findViewById(R.id.operatorPanel);
        operatorPanel.findViewById(R.id.buttonSearchPhrase).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchGroup).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchSingleWildcard).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchExclude).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchWildcard).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchFuzzy).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchBoost).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchAdd).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchOr).setOnClickListener(operatorClickListener);
        operatorPanel.findViewById(R.id.buttonSearchAnd).setOnClickListener(operatorClickListener);

        progressBar = fragmentContainer.findViewById(R.id.progressBar);
        targetSpinner = fragmentContainer.findViewById(R.id.targetSpinner);

        // inVersion is read on every creation, but the start query is read only on the first one,
        // so a rotation does not run it again.
        boolean inVersion = false;

        Bundle args = getArguments();
        if (args != null) {
            inVersion = args.getBoolean(ARG_IN_VERSION, false);
            if (savedInstanceState == null) {
                pendingQuery = args.getString(ARG_START_QUERY);
            }
        }

        List<SearchTargetAdapter.SearchTargetType> enabledSearchTargets;
        // Only when inVersion is set is the VERSION target listed, and it is listed first.
        // Otherwise only DESKTOP and LIBRARY are offered.
        if (inVersion) {
            enabledSearchTargets = Arrays.asList(
                    SearchTargetAdapter.SearchTargetType.VERSION,
                    SearchTargetAdapter.SearchTargetType.DESKTOP,
                    SearchTargetAdapter.SearchTargetType.LIBRARY
            );
        } else {
            enabledSearchTargets = Arrays.asList(
                    SearchTargetAdapter.SearchTargetType.DESKTOP,
                    SearchTargetAdapter.SearchTargetType.LIBRARY
            );
        }

        List<SearchTargetAdapter.SearchTargetType> disableSearchTargets;
        // With no on-desk versions, DESKTOP stays listed but is passed to the adapter as disabled.
        if (hasDownloadedLibraries()) {
            disableSearchTargets = Collections.emptyList();
        } else {
            disableSearchTargets = Collections.singletonList(SearchTargetAdapter.SearchTargetType.DESKTOP);
        }
        targetAdapter = new SearchTargetAdapter(requireContext(), enabledSearchTargets, disableSearchTargets);
        targetSpinner.setAdapter(targetAdapter);
        // On first creation the spinner starts at the target stored in the host's search context.
        // On re-creation this selection step is skipped.
        if (savedInstanceState == null) {
            SearchQuery.Target desiredTarget = host.getSearchContext().getSearchTarget();
            SearchTargetAdapter.SearchTargetType desiredType = SearchTargetAdapter.SearchTargetType.fromTarget(desiredTarget);
            targetSpinner.setSelection(targetAdapter.indexOf(desiredType), false);
        }
        // selectTarget detaches this listener while it sets a selection from code. Here it is
        // attached only after the initial selection, which setSelection(int, false) reports at
        // once, so the first layout reports no selection that would re-run the start query.
        targetSpinner.setOnItemSelectedListener(targetSelectedListener);

        statusContainer = fragmentContainer.findViewById(R.id.statusContainer);
        statusText = statusContainer.findViewById(R.id.statusText);

        resultsList = fragmentContainer.findViewById(R.id.resultsList);
        // A tap on a result opens its document version and then closes the dialog.
        resultsList.setOnItemClickListener(resultClickListener);

        resultsFooter = fragmentContainer.findViewById(R.id.resultsFooter);

        historyContainer = fragmentContainer.findViewById(R.id.historyContainer);
        historyList = fragmentContainer.findViewById(R.id.historyList);
        historyList.setOnItemClickListener(historyClickListener);

        // Both footer actions open a browser URL built from the current field text.
        View actionView = fragmentContainer.findViewById(R.id.resultsAction);
        actionView.setOnClickListener(externalSearchListener);

        View actionViewOnline = fragmentContainer.findViewById(R.id.resultsActionOnline);
        actionViewOnline.setOnClickListener(onlineSearchListener);

        return fragmentContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called before the listener is registered, so any task change made while the fragment was
        // stopped is still shown.
        refreshState();

        // Task events are received only between onStart and onStop. refreshState above covers any change
        // made while unregistered.
        App.getSearchService().addTaskListener(taskListener);
        // The start query runs once and is then cleared, so a later onStart does not repeat it.
        if (pendingQuery != null) {
            runSearch(pendingQuery);
            pendingQuery = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no task event reaches a stopped fragment.
        App.getSearchService().removeTaskListener(taskListener);
    }

    @Override
    public void onDetach() {
        // Clearing host makes the null-checked paths, such as runSearch and onVersionOpened, do
        // nothing after detachment.
        host = null;
        super.onDetach();
    }
    // </editor-fold>

    // <editor-fold desc="results">
    private void showResults(int hitCount) {
        // hitCount is the sum of the per-result hit counts, while results.size() is the number of
        // result entries. For example, entries with 2, 5 and 1 hits give hitCount 8, and the text
        // is formatted with 8 and 3.
        DownloadContextProvider cp = host.getSearchContext();
        List<SearchResult> results = cp.getResults();

        expressionToggle.setEnabled(true);
        queryInput.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        targetSpinner.setEnabled(true);

        statusContainer.setVisibility(View.VISIBLE);
        // History is hidden while results or the not-found text are shown.
        historyContainer.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
        historyContainer.setVisibility(View.GONE);

        if (hitCount == 0) {
            statusText.setText(getString(R.string.results_not_found));
            resultsList.setVisibility(View.GONE);
            resultsFooter.setVisibility(View.GONE);
        } else {
            statusText.setText(getString(R.string.results_found, hitCount, results.size()));
            resultsAdapter.setResults(results);
            // The current task is non-null here, because SUCCESS is derived only from an existing
            // task in refreshState.
            resultsAdapter.setTarget(App.getSearchService().getCurrentTask().getQuery().getTarget());
            // When a document is open, its version is marked in the list.
            if (cp.getOpenDocument() != null) {
                resultsAdapter.setSelectedId(cp.getOpenDocument().getVersion().getVersionId());
            }
            resultsAdapter.notifyDataSetChanged();
            resultsList.setVisibility(View.VISIBLE);
            resultsFooter.setVisibility(View.VISIBLE);
        }
    }
    // </editor-fold>

    // <editor-fold desc="results">
    private void restoreQuery() {
        // Copies the host's stored query back into the toggle, the operator panel, the field and
        // the spinner, so a re-created dialog shows the query behind the current task. A search
        // type other than the two handled leaves the toggle as it is.
        if (host != null) {
            SearchQuery searchQuery = host.getSearchContext().getQuery();
            if (searchQuery != null) {
                switch (searchQuery.getSearchType()) {
                    case EXPRESSION:
                        expressionToggle.setChecked(true);
                        operatorPanel.setVisibility(View.VISIBLE);
                        break;

                    case SUBSTRING:
                        expressionToggle.setChecked(false);
                        operatorPanel.setVisibility(View.GONE);
                        break;
                }

                queryInput.setText(searchQuery.getQueryString());
                // Goes through selectTarget so that setting the spinner does not start a new
                // search.
                selectTarget(searchQuery.getTarget());
            }
        }
    }

    /**
     * Each call builds a fresh adapter from the service history. The list and its container are
     * hidden when the list is empty.
     */
    private void loadHistory() {
        List<SearchQuery> history = dedupedHistory();

        HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), history);
        historyList.setAdapter(historyAdapter);
        historyList.setVisibility(historyAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        historyContainer.setVisibility(historyAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the first query for each exact, case-sensitive query string, in the service's order.
     * For example, a, b, a gives a, b. Entries that differ only in target or type still count as
     * duplicates, and an empty history gives an empty list.
     */
    private List<SearchQuery> dedupedHistory() {
        List<SearchQuery> rawHistory = App.getSearchService().getSearchHistory();
        List<SearchQuery> result = new ArrayList<>(rawHistory.size());
        for (SearchQuery query : rawHistory) {
            boolean exists = false;
            for (SearchQuery existingQuery : result) {
                if (existingQuery.getQueryString().equals(query.getQueryString())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                result.add(query);
            }
        }
        return result;
    }
    // </editor-fold>

    // <editor-fold desc="util">
    private void selectTarget(SearchQuery.Target target) {
        // The listener is removed while the selection is set, so this programmatic change does not
        // call runSearch. It is then re-attached.
        targetSpinner.setOnItemSelectedListener(null);
        SearchTargetAdapter.SearchTargetType type = SearchTargetAdapter.SearchTargetType.fromTarget(target);
        targetSpinner.setSelection(targetAdapter.indexOf(type));
        targetSpinner.setOnItemSelectedListener(targetSelectedListener);
    }

    private boolean hasDownloadedLibraries() {
        // DESKTOP searching is enabled only when the service reports at least one on-desk version.
        return !App.getSearchService().getOnDeskVersions().isEmpty();
    }
    // </editor-fold>

    // <editor-fold desc="operation">
    private void refreshState() {
        // With no current task, the screen is shown in its idle CREATED form, which lists the
        // history.
        SearchTask searchTask = App.getSearchService().getCurrentTask();
        SearchTask.TaskState taskState = searchTask != null ? searchTask.getState() : SearchTask.TaskState.CREATED;
        applyState(taskState);
    }

    /**
     * Sets the visibility and enabled state of every view from the task state. RUN and SUCCESS
     * also restore the query fields from the host.
     */
    private void applyState(SearchTask.TaskState taskState) {
        switch (taskState) {
            // While a search runs, every input is locked and only the progress bar is visible.
            case RUN:
                expressionToggle.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                targetSpinner.setEnabled(false);
                resultsList.setVisibility(View.GONE);
                queryInput.setEnabled(false);
                resultsFooter.setVisibility(View.GONE);
                statusContainer.setVisibility(View.GONE);
                historyContainer.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                restoreQuery();
                break;

            case SUCCESS:
                // The sum runs over all results, so the status text shows total hits rather than
                // entries.
                if (host != null) {
                    int hitCount = 0;
                    DownloadContextProvider cp = host.getSearchContext();
                    for (SearchResult result : cp.getResults()) {
                        hitCount += result.getHitCount();
                    }
                    if (cp.getOpenDocument() != null) {
                        // The open document's page index is turned into a one-based number before
                        // it is passed to the adapter. For example, index 0 becomes 1.
                        int actualPageNumber = cp.getOpenDocument().getPageIndex() + 1;
                        resultsAdapter.setSelectedPosition(actualPageNumber);
                    }
                    showResults(hitCount);
                }
                // Runs even when host is null, because restoreQuery checks host itself.
                restoreQuery();
                break;

            // Inputs are unlocked so the user can edit and resubmit, and only the error text is
            // shown.
            case ERROR:
                expressionToggle.setEnabled(true);
                resultsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                queryInput.setEnabled(true);
                targetSpinner.setEnabled(true);
                resultsFooter.setVisibility(View.GONE);
                statusContainer.setVisibility(View.VISIBLE);
                statusText.setText(R.string.results_error);
                historyContainer.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                break;

            // The idle state shows the history instead of a status or results.
            case CREATED:
                expressionToggle.setEnabled(true);
                resultsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                queryInput.setEnabled(true);
                targetSpinner.setEnabled(true);
                resultsFooter.setVisibility(View.GONE);
                statusContainer.setVisibility(View.GONE);
                loadHistory();
                break;
        }
    }
    // </editor-fold>

    // <editor-fold desc="listeners">
    private final TextView.OnEditorActionListener editorActionListener = (textView, actionId, keyEvent) -> {
        // The keyboard's search action submits the query. Returning false leaves the event to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitQueryInput();
        }
        return false;
    };

    private final View.OnClickListener helpClickListener = view -> LocalHtmlActivity.launch(getActivity(), LocalHtmlActivity.CONTENT_HELP);

    /**
     * Edits the field around its current selection: pre is the text before it, sel the selected
     * text and post the text after. The cursor then goes right after the inserted operator.
     */
    private final View.OnClickListener operatorClickListener = view -> {

        int start = queryInput.getSelectionStart();
        int end = queryInput.getSelectionEnd();

        String pre = queryInput.getText().toString().substring(0, start);
        String post = queryInput.getText().toString().substring(end);
        String sel = queryInput.getText().toString().substring(start, end);
        final StringBuilder query = new StringBuilder();

        // insert the operator of the pressed button at the selection
        switch (view.getId()) {
            // With no selection, the whole text is wrapped in quotes and the cursor goes to the
            // end, so foo becomes "foo". With a selection, only that part is quoted with spaces
            // around it, so selecting bar in foo bar gives foo  "bar" .
            case R.id.buttonSearchPhrase:
                if (TextUtils.isEmpty(sel)) {
                    query.append("\"");
                    query.append(pre);
                    query.append(post);
                    query.append("\"");
                    start = query.length();
                    queryInput.setText(query.toString());
                    queryInput.setSelection(start);
                    return;
                } else {
                    query.append(pre);
                    query.append(" \"");
                    query.append(sel);
                    query.append("\" ");
                }
                break;

            case R.id.buttonSearchExclude:
                // For single-character operators, the operator replaces the selection. For
                // example, with the cursor at 3 in foo, pressing this gives foo! with the cursor
                // at 4.
                query.append(pre);
                query.append("!");
                break;

            case R.id.buttonSearchFuzzy:
                query.append(pre);
                query.append("~");
                break;

            case R.id.buttonSearchWildcard:
                query.append(pre);
                query.append("*");
                break;

            // Works like the phrase button but uses parentheses: foo becomes (foo).
            case R.id.buttonSearchGroup:
                if (TextUtils.isEmpty(sel)) {
                    query.append("(");
                    query.append(pre);
                    query.append(post);
                    query.append(")");
                    start = query.length();
                    queryInput.setText(query.toString());
                    queryInput.setSelection(start);
                    return;
                } else {
                    query.append(pre);
                    query.append(" (");
                    query.append(sel);
                    query.append(") ");
                }
                break;

            case R.id.buttonSearchSingleWildcard:
                query.append(pre);
                query.append("?");
                break;

            case R.id.buttonSearchAdd:
                query.append(pre);
                query.append("+");
                break;

            case R.id.buttonSearchBoost:
                query.append(pre);
                query.append("^");
                break;

            // The OR and AND operators are padded with spaces on both sides.
            case R.id.buttonSearchOr:
                query.append(pre);
                query.append(" || ");
                break;

            case R.id.buttonSearchAnd:
                query.append(pre);
                query.append(" && ");
                break;

            default:
                queryInput.setText(query.toString());
                queryInput.setSelection(start);
                return;
        }

        // The cursor is set to the length before post is appended, so it lands between the
        // inserted text and the remaining text.
        start = query.length();
        query.append(post);
        queryInput.setText(query.toString());
        queryInput.setSelection(start);
    };

    /**
     * Does nothing when the field is empty. Otherwise the URL-encoded text is put into the search
     * URL template and opened with ACTION_VIEW.
     */
    private final View.OnClickListener externalSearchListener = view -> {
        if (!TextUtils.isEmpty(queryInput.getText().toString())) {
            String url = getString(R.string.search_url_template, Uri.encode(queryInput.getText().toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    };

    /**
     * Opens the online search template in the same way. The URL is built before the empty check
     * but is only used when the text is not empty.
     */
    private final View.OnClickListener onlineSearchListener = view -> {
        String q = queryInput.getText().toString();
        String url = getString(R.string.results_online_search_url_template, Uri.encode(queryInput.getText().toString()));

        if (!TextUtils.isEmpty(q)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    };

    /**
     * The selection is applied only in the open callback, after VersionOpener has opened the
     * result's document and version.
     */
    private final AdapterView.OnItemClickListener resultClickListener = (parent, view, position, id) -> {
        final SearchResult entry = (SearchResult) resultsAdapter.getItem(position);

        if (host != null) {
            VersionOpener.openDestination(requireContext(), ItemKey.of(entry.getDocumentId(), entry.getVersionId()), (version, key) -> onVersionOpened(entry, version, key), false);
        }
    };

    /**
     * host may be gone by the time the open callback runs, and then nothing happens. Otherwise the
     * result is selected in the search context and the dialog closes.
     */
    private void onVersionOpened(SearchResult entry, Version openedVersion, ItemKey key) {
        if (host == null) {
            return;
        }
        host.getSearchContext().selectResult(entry, false);
        dismiss();
    }

    /**
     * The history text is submitted as stored, without the trimming that submitQueryInput does.
     */
    private final AdapterView.OnItemClickListener historyClickListener = (parent, view, position, id) -> {
        final SearchQuery query = (SearchQuery) historyList.getAdapter().getItem(position);
        queryInput.setText(query.getQueryString());
        submitQuery(query.getQueryString());
    };

    /**
     * Switching between plain and expression mode shows or hides the operator panel and at once
     * re-runs the current text in the new mode.
     */
    private final View.OnClickListener expressionToggleListener = v -> {
        if (expressionToggle.isChecked()) {
            operatorPanel.setVisibility(View.VISIBLE);
        } else {
            operatorPanel.setVisibility(View.GONE);
        }

        runSearch(queryInput.getText().toString());
    };

    /**
     * Any selection change made by the user re-runs the current text against the new target.
     * Programmatic changes detach this listener first.
     */
    private final AdapterView.OnItemSelectedListener targetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            runSearch(queryInput.getText().toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Surrounding whitespace is removed. The field is rewritten only when trimming changed the
     * text, so "  foo " becomes "foo" in the field and in the search.
     */
    private void submitQueryInput() {
        String qs = queryInput.getText().toString();
        String trimmedQs = qs.trim();
        if (!StringUtils.equals(qs, trimmedQs)) {
            queryInput.setText(trimmedQs);
        }
        submitQuery(trimmedQs);
    }

    /**
     * A LIBRARY search without an available library shows a message and returns without searching.
     * Otherwise the search starts, the keyboard hides and the field loses focus, which does not
     * trigger a reset. The screen is then refreshed at once.
     */
    private void submitQuery(String queryString) {
        SearchTargetAdapter.SearchTargetType targetType = (SearchTargetAdapter.SearchTargetType) targetSpinner.getSelectedItem();
        if (targetType.target == SearchQuery.Target.LIBRARY && !App.isLibraryAvailable()) {
            ErrorMessageHelper.createMessage(requireContext(), "", R.string.toast_no_library_repository)
                    .setAction(R.string.menu_json_update, R.drawable.ic_sync, null)
                    .create().show();
            return;
        }

        runSearch(queryString);
        KeyboardUtils.hideKeyboard(requireActivity(), queryInput);
        queryInput.clearFocus();
        refreshState();
    }

    /**
     * The mode comes from the toggle and the target from the spinner's selected item. Without a
     * host, nothing is searched.
     */
    private void runSearch(String queryString) {
        if (host != null) {
            host.getSearchContext().search(queryString,
                    (expressionToggle.isChecked() ? SearchQuery.SearchType.EXPRESSION : SearchQuery.SearchType.SUBSTRING),
                    ((SearchTargetAdapter.SearchTargetType) targetSpinner.getSelectedItem()).target
            );
        }
    }

    private final View.OnClickListener closeListener = v -> dismiss();
    // </editor-fold>

    // <editor-fold desc="task">

    /**
     * Listener for task status changes.
     */
    private final AppComponent.TaskListener taskListener = new AppComponent.TaskListener() {
        // All four task events lead to the same full refresh, because applyState re-derives the
        // whole screen from the current task.
        @Override
        public void onTaskSuccess(SearchTask task) {
            postRefresh();
        }

        @Override
        public void onTaskError(SearchTask task) {
            postRefresh();
        }

        @Override
        public void onTaskExecute(SearchTask task) {
            postRefresh();
        }

        @Override
        public void onTaskUpdate(SearchTask task) {
            postRefresh();
        }

        private void postRefresh() {
            // The refresh is posted to the UI thread because it changes views. requireActivity
            // throws if no activity is attached, which the onStop deregistration is there to
            // avoid.
            requireActivity().runOnUiThread(this::runRefresh);
        }

        private void runRefresh() {
            refreshState();
        }
    };
    // </editor-fold>

    // <editor-fold desc="static">

    /**
     * Static launcher method to show the search dialog.
     *
     * @param fm                   Used to show the dialog.
     * @param inVersion            Adds the currently opened version as a search target.
     * @param startQueryOrNull     Query to run when the dialog resumes, or null.
     */
    public static void show(FragmentManager fm, boolean inVersion, String startQueryOrNull) {
        // The start query may be null, which means no search runs on start.
        SearchFragment searchFragment = new SearchFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_IN_VERSION, inVersion);
        args.putString(ARG_START_QUERY, startQueryOrNull);
        searchFragment.setArguments(args);
        searchFragment.show(fm, TAG);
    }
    // </editor-fold>
}
