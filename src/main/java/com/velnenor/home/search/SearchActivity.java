/*
 * Hosts a search screen in which one grid shows either suggestions (while the query is empty) or
 * search results (while it is not), swapping the adapter and its span lookup together whenever the
 * text crosses between empty and non-empty. Each keystroke reaches the edit text watcher, which
 * updates the result adapter and may inline-complete the text with the first result label, drawn
 * dimmed and selected. Choosing an item finishes the activity with a result intent that carries
 * the item id, while Play Store queries open an external view instead. The text watcher runs only
 * between onResume and onPause, and saved state keeps the configuration and the obscured-window
 * flag so that a recreated instance can restore the keyboard or finish itself.
 */
package com.velnenor.home.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.permissions.LocationConsentActivity;
import com.velnenor.home.search.suggest.OnlineSuggestions;
import com.velnenor.home.search.suggest.OnlineSuggestionsStatusCallback;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.search.suggest.PrivacyConsentActivity;
import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.xmarshmallow.home.R;

/**
 * Search apps is displayed within this activity.
 */
public class SearchActivity extends Activity
        implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnTouchModeChangeListener,
        SearchAdapter.SearchSuggestionEventListener,
        OnlineSuggestionsStatusCallback {

    private ImageButton mBackButton;
    private ImageButton mClearButton;
    private LinearLayout mContainerView;
    private SearchEditText mEditText;
    private SearchRecyclerView mSearchGridView;
    private SearchResultAdapter mSearchResultAdapter;
    private SearchSuggestionsAdapter mSuggestionsAdapter;
    private UserSettings mUserSettings;

    /**
     * Set by onGlobalLayout when the window's visible frame is shorter than the root view by at
     * least the threshold; it is saved in the instance state and decides whether the keyboard is
     * shown after recreation.
     */
    private boolean mIsPartiallyObscured;
    /**
     * Taken from the intent extra; when false, onSaveInstanceState moves focus off the edit text
     * and hides the keyboard.
     */
    private boolean mShouldShowStatusBar;

    /**
     * Snapshot of the configuration at creation, saved with the instance state and compared
     * against the new one after recreation.
     */
    private final Configuration mCurrentConfiguration = new Configuration();
    /**
     * Length of the text the user typed. Autocompletion rewrites the text with the watcher
     * suppressed, so this stays at the typed length (for example 2 for "ca" shown as "Camera"),
     * and onSaveInstanceState uses it to cut off the completed tail.
     */
    private int mEnteredSearchTextLength;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * False until onResume and again after onPause; updateEditText also clears it briefly so that
     * programmatic text changes skip the watcher.
     */
    private boolean mIsEditTextWatcherEnabled = false;
    private int mPartiallyObscuredThreshold;
    /**
     * Reused in handleClickEvent to hold a view's on-screen bounds, which avoids allocating a
     * rectangle per click.
     */
    private final Rect mTmpRect = new Rect();
    /**
     * Stored by onRequestLocation and answered in onActivityResult for request code 2.
     */
    private OnlineSuggestions.PermissionRequestCallback mCallback;

    private ForegroundColorSpan mAutoCompletedTextForegroundColorSpan;
    private PopularGenreManager mGenreManager;

    /**
     * Autocompletes EditText with label found in SearchResultAdapter.
     * @param userText an exact match of entered text by user in EditText
     */
    private void autoCompleteEditText(String userText) {
        // Yields the label of the first result for the text that was just passed to the result
        // adapter by the watcher.
        String label = mSearchResultAdapter.getFirstSearchLabel();
        if (isOkToAutoCompleteText(userText, label)) {
            // The watcher is suppressed here, so the adapter keeps the user's text and
            // mEnteredSearchTextLength keeps the typed length.
            updateEditText(label);
            // For user text "ca" and label "Camera", the dim span covers characters 2 to 6, and
            // selecting the same range lets the next keystroke overwrite the suggested tail.
            mEditText.getText().setSpan(
                    mAutoCompletedTextForegroundColorSpan,
                    userText.length(),
                    mEditText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // The editing position must be set to the user entered text. Setting the
            // editing position to the end of text here would make the focus always be
            // placed to the end.
            mEditText.setSelection(userText.length(), mEditText.length());
        }
    }

    /**
     * Returns true only when something changed and orientation was not among the changes. A null
     * configuration, an identical one, a pure orientation change, or an orientation change
     * combined with other changes all return false.
     */
    private boolean checkIfActivityShouldBeFinishedDueToConfigChange(Configuration configuration) {
        boolean finish = false;
        if (configuration != null) {
            int diff = configuration.diff(mCurrentConfiguration);
            finish = (diff != 0) && ((diff & ActivityInfo.CONFIG_ORIENTATION) == 0);
        }
        return finish;
    }

    /**
     * Clearing the text and focus happens even if finishing has already begun, but the isFinishing
     * guard ensures the result and the fade-out exit are set only once when several paths fire.
     */
    private void finishWithResult(int resultCode, Intent data) {
        hideKeyboard();
        updateEditText("");
        mEditText.clearFocus();

        if (!isFinishing()) {
            setResult(resultCode, data);
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Both adapters used by this activity are SearchAdapter instances, and the grid holds
     * whichever one is currently shown.
     */
    private SearchAdapter getCurrentSearchAdapter() {
        return (SearchAdapter) mSearchGridView.getAdapter();
    }

    /**
     * Get a SharedPreference object for this class.
     *
     * @param context
     *            Context used to access SharedPreferences.
     * @return
     *         SharedPreferences object.
     */
    public static SharedPreferences getPreferences(Context context) {
        // Private preferences file that holds the privacy-accepted and welcome-seen flags read by
        // updateWelcomeScreenStatus.
        return context.getSharedPreferences("app_search_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the id is not in the current adapter or its row has no view holder (for
     * example when it is scrolled off), so the caller then launches without source bounds.
     */
    private View getViewFromSearchSuggestionId(int id) {
        View v = null;
        int position = getCurrentSearchAdapter().getPositionFromSuggestionId(id);
        if (position != AdapterView.INVALID_POSITION) {
            RecyclerView.ViewHolder vh = mSearchGridView.findViewHolderForLayoutPosition(position);
            if (vh != null) {
                v = vh.itemView;
            }
        }
        return v;
    }

    private void handleClickEvent(int id, View view, String action) {
        // Integer.MIN_VALUE marks "no suggestion" across the adapters and listeners, and such
        // clicks are ignored.
        if (id != Integer.MIN_VALUE) {
            Intent launchIntent = new Intent(action);
            // Source bounds are attached only when the view is at least partly visible on screen.
            if (view != null && view.getGlobalVisibleRect(mTmpRect)) {
                launchIntent.setSourceBounds(mTmpRect);
            }
            launchIntent.putExtra("com.velnenor.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID", id);
            finishWithResult(RESULT_OK, launchIntent);
        }
    }

    /**
     * Used by key paths that carry only an id, so the item view is looked up from the current
     * adapter.
     */
    private void handleClickEvent(int id, String action) {
        handleClickEvent(id, getViewFromSearchSuggestionId(id), action);
    }

    /**
     * Opens the adapter's Google Play query, if there is one, in Google Play.
     */
    private void handleSearchOnGooglePlay(SearchResultAdapter currentSearchAdapter) {
        String query = currentSearchAdapter.getGooglePlayQuery();
        // The genre passed is null, so a Play search started from the keyboard never records a
        // genre.
        if (!TextUtils.isEmpty(query)) {
            onSuggestionClick(query, null);
        }
    }

    private void hideKeyboard() {
        Window window = getWindow();
        if (window != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // Besides dismissing the IME now, the soft input mode is switched to always hidden so
            // the keyboard does not come back on the next window focus.
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void initConfiguration(Bundle savedInstanceState) {
        // Must be captured before the saved state is compared, and again on each creation, because
        // this value is what the next instance will compare against.
        mCurrentConfiguration.setTo(getResources().getConfiguration());

        boolean shouldFinish = false;
        if (savedInstanceState != null) {
            Configuration configuration = savedInstanceState
                    .getParcelable("instance_state_configuration");
            shouldFinish = checkIfActivityShouldBeFinishedDueToConfigChange(configuration);
        }

        if (shouldFinish) {
            // Finishing is posted to the main handler, so it runs after onCreate returns rather
            // than in the middle of setup; onDestroy drops it if it is still pending.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(RESULT_CANCELED, new Intent());
                }
            });
        }
    }

    private void initKeyboardVisibility(Bundle savedInstanceState) {
        Window window = getWindow();
        if (window != null) {
            final boolean shown;
            // After recreation the keyboard is shown exactly when it was obscuring the window
            // before; on a fresh start the user setting decides.
            if (savedInstanceState != null) {
                mIsPartiallyObscured = savedInstanceState
                        .getBoolean("instance_state_partially_obscured", false);
                shown = mIsPartiallyObscured;
            } else {
                final UserSettings userSettings = ((HomeApplication) getApplication())
                        .getUserSettings();
                shown = userSettings.isKeyboardShownWhenEnteringSearchApps();
            }

            // ADJUST_PAN is always kept, and only the visible or hidden state bit varies.
            int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | (shown ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.setSoftInputMode(softInputMode);

            if (shown) {
                // Focus must be on the edit text so that the forced-visible keyboard types into
                // it; this requires setupEditText to have run first.
                mEditText.requestFocus();
            }
        }
    }

    private void initScreenOrientation() {
        final int orientation;
        // The resource flag locks the screen to portrait; otherwise the sensor decides the
        // orientation.
        if (getResources().getBoolean(R.bool.search_activity_portrait_only)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        setRequestedOrientation(orientation);
    }

    private void initStatusBarVisibility() {
        Window window = getWindow();
        if (window != null) {
            Bundle intentExtras = getIntent().getExtras();
            boolean show = false;
            if (intentExtras != null) {
                // Missing extras or a missing flag both give fullscreen, so the status bar appears
                // only when the caller explicitly asks for it.
                show = intentExtras.getBoolean("com.velnenor.home.search.intent.extra.SHOW_STATUS_BAR", false);
            }
            if (show) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mShouldShowStatusBar = show;
        }
    }

    /**
     * "cam" against "Camera" gives true; "Camera" against "Camera" gives false because the label
     * must be strictly longer; a null label gives false. userText must not be null.
     */
    private static boolean isOkToAutoCompleteText(String userText, String bestMatchingLabel) {
        return bestMatchingLabel != null && bestMatchingLabel.length() > userText.length()
                && userText.equalsIgnoreCase(bestMatchingLabel
                        .substring(0, userText.length()));
    }

    /**
     * Result of PrivacyConsentActivity (request code 1). Personalization turns on only on
     * RESULT_OK, but the hidden container is revealed either way.
     */
    private void onPrivacyRequestFinished(int resultCode) {
        if (resultCode == RESULT_OK) {
            mUserSettings.setPersonalizeRecommendations(true, "WelcomeScreen");
            mSuggestionsAdapter.reloadPersonalizedRecommendations(this);
        }
        showContainer();
    }

    private void postClickEvent(final int id, final String action) {
        if (id != Integer.MIN_VALUE) {
            // Unlike the key listener path, the editor action launch is deferred to a later
            // main-loop turn instead of running inside the IME callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleClickEvent(id, action);
                }
            });
        }
    }

    private void removeForegroundColorOnAutoCompletedText() {
        Spannable spannable = mEditText.getText();
        // Skipped on empty text; otherwise the span is removed so that an accepted completion
        // shows as normal text once the selection collapses or focus is lost.
        if (spannable.length() > 0) {
            spannable.removeSpan(mAutoCompletedTextForegroundColorSpan);
        }
    }

    private void setCursorPositionInEditText(int position) {
        // Out-of-range positions are silently ignored.
        if (position >= 0 && position <= mEditText.length()) {
            Selection.setSelection(mEditText.getText(), position);
        }
    }

    private void setupButtons() {
        mBackButton = (ImageButton) findViewById(R.id.home_search_suggestion_back_icon);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED, new Intent());
            }
        });

        mClearButton = (ImageButton) findViewById(R.id.home_search_suggestion_close_icon);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through setText with the watcher left enabled, so when text was present the
                // watcher switches the grid back to suggestions.
                mEditText.setText("", TextView.BufferType.EDITABLE);
                mSearchGridView.clearFocus();
                mEditText.requestFocus();
            }
        });
    }

    private void setupContainerView() {
        mContainerView = (LinearLayout) findViewById(R.id.home_search_apps_container);

        mPartiallyObscuredThreshold = getResources().getDimensionPixelSize(
                R.dimen.search_activity_partially_obscured_threshold);

        ViewTreeObserver viewTreeObserver = mContainerView.getViewTreeObserver();
        // Both listeners are removed in onDestroy under the same isAlive check.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnTouchModeChangeListener(this);
            viewTreeObserver.addOnGlobalLayoutListener(this);
        }
    }

    private void setupEditText() {
        // The completed tail uses the normal text color at half alpha.
        int searchColor = Utils.ColorUtils.multiplyAlpha(
                ActivityCompat.getColor(this, R.color.search_activity_text_color),
                0.5f);
        mAutoCompletedTextForegroundColorSpan =
                new ForegroundColorSpan(searchColor);

        mEditText = (SearchEditText) findViewById(R.id.home_search_apps_edit_text);
        mEditText.addTextChangedListener(mEditTextWatcher);
        mEditText.setOnEditorActionListener(mEditorActionListener);
        mEditText.setOnKeyListener(mEditTextKeyListener);
        mEditText.setTextSelectionChangedListener(mTextSelectionChangedListener);
        mEditText.setOnFocusChangeListener(mEditTextFocusChangedListener);
    }

    private void setupSearchGridView() {
        int columns = getResources().getInteger(R.integer.search_activity_grid_columns);
        mSearchGridView = (SearchRecyclerView) findViewById(R.id.home_search_apps_recycler_view);
        // The same column count drives the layout manager and both adapters, and each adapter
        // supplies its own span lookup for those columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        mSearchGridView.setLayoutManager(layoutManager);
        mSearchGridView.addItemDecoration(new MarginDividerDecoration(this));

        mSearchResultAdapter = new SearchResultAdapter(this, columns, mUserSettings);
        mSearchResultAdapter.setSearchSuggestionEventListener(this);

        SearchSuggestionsModel model = HomeApplication.getSearchSuggestionsModel(this);
        mSuggestionsAdapter = new SearchSuggestionsAdapter(this, mUserSettings, model, columns, this);
        mSuggestionsAdapter.setSearchSuggestionEventListener(this);

        // The span lookup must always belong to the adapter being shown, which is why
        // showSearchResults and showSuggestions swap both at once.
        layoutManager.setSpanSizeLookup(mSuggestionsAdapter.getSpanSizeLookup());

        mSearchGridView.setUserSettings(mUserSettings);
        mSearchGridView.setAdapter(mSuggestionsAdapter);
        mSearchGridView.setViewListener(mSearchGridViewListener);
        mSearchGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only when the user starts dragging does the keyboard close and focus move to the
                // grid; flings or programmatic scrolls do not trigger this.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    mEditText.clearFocus();
                    mSearchGridView.requestFocus();
                }
            }
        });
    }

    private void showContainer() {
        mContainerView.setVisibility(View.VISIBLE);
    }

    private void showSearchResults() {
        GridLayoutManager layoutManager = (GridLayoutManager) mSearchGridView.getLayoutManager();
        // The span lookup is replaced before the adapter swap so that the next layout pass uses
        // spans that match the new adapter.
        layoutManager.setSpanSizeLookup(mSearchResultAdapter.getSpanSizeLookup());

        mSearchGridView.swapAdapter(mSearchResultAdapter, false);
        mClearButton.setVisibility(View.VISIBLE);
    }

    private void showSuggestions() {
        GridLayoutManager layoutManager = (GridLayoutManager) mSearchGridView.getLayoutManager();
        layoutManager.setSpanSizeLookup(mSuggestionsAdapter.getSpanSizeLookup());

        mSearchGridView.swapAdapter(mSuggestionsAdapter, false);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        mClearButton.setVisibility(View.INVISIBLE);
    }

    private void showWelcomeScreen() {
        int orientation = getRequestedOrientation();
        Intent intent = new Intent(this, PrivacyConsentActivity.class);
        // The current requested orientation is passed on, and the result comes back under request
        // code 1.
        intent.putExtra("key_requested_orientation", orientation);
        startActivityForResult(intent, 1);
    }

    private void storeGenre(String genre) {
        mGenreManager.update(genre);
    }

    private void updateEditText(String text) {
        // The previous state is restored rather than set to true, so a call made while paused
        // leaves the watcher off.
        boolean isEditTextWatcherEnabled = mIsEditTextWatcherEnabled;
        mIsEditTextWatcherEnabled = false;
        mEditText.setText(text, TextView.BufferType.EDITABLE);
        mIsEditTextWatcherEnabled = isEditTextWatcherEnabled;
    }

    private void updateWelcomeScreenStatus() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // Preferences are read on a pool thread; onPostExecute then runs on the main
                // thread to show either the welcome screen or the container.
                SharedPreferences prefs = getPreferences(SearchActivity.this);
                boolean hasPrivacyBeenAccepted = prefs.getBoolean("is_privacy_accepted", false);
                boolean hasSeenWelcomeScreen = prefs.getBoolean("has_seen_welcome_screen", false);
                String source = HomeSettingsPreferenceManager.getSourceForOnlineSearchOn(SearchActivity.this);

                // The welcome screen is shown only if privacy was never accepted, it was never
                // shown before, and the recorded source is not "SettingsActivity".
                boolean shouldShowWelcomeScreen =
                        !hasPrivacyBeenAccepted && !hasSeenWelcomeScreen
                        && !source.equals("SettingsActivity");

                if (shouldShowWelcomeScreen) {
                    // The seen flag is written as soon as showing is decided, so the screen
                    // appears at most once even if the user leaves it without answering.
                    prefs.edit().putBoolean("has_seen_welcome_screen", true).apply();
                }
                return shouldShowWelcomeScreen;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    showWelcomeScreen();
                } else {
                    showContainer();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the privacy consent screen and 2 the location consent screen.
        if (requestCode == 1) {
            onPrivacyRequestFinished(resultCode);
        } else if (requestCode == 2) {
            if (mCallback != null) {
                mCallback.onRequestComplete(resultCode == RESULT_OK);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_apps);

        // Settings must be loaded before setupSearchGridView, which hands them to both adapters,
        // and the views must exist before keyboard, focus and listener setup.
        mUserSettings = ((HomeApplication) getApplication()).getUserSettings();
        mGenreManager = StorageManager.getGenreManager(this);
        initScreenOrientation();
        setupSearchGridView();
        setupEditText();
        setupButtons();
        setupContainerView();
        initKeyboardVisibility(savedInstanceState);
        initStatusBarVisibility();
        initConfiguration(savedInstanceState);

        // Cancelled is the default result, so leaving by any path other than an item launch
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);

        // When online suggestions are enabled, the container stays hidden until the welcome check
        // completes, and it is revealed there or after the privacy result.
        if (mUserSettings.isOnlineSuggestionsEnabled()) {
            updateWelcomeScreenStatus();
        } else {
            showContainer();
        }
    }

    @Override
    protected void onDestroy() {
        mEditText.removeTextChangedListener(mEditTextWatcher);
        mEditText.setOnKeyListener(null);
        mEditText.setTextSelectionChangedListener(null);
        mEditText.setOnFocusChangeListener(null);
        mSearchGridView.setViewListener(null);
        mSearchGridView.clearOnScrollListeners();
        mSearchResultAdapter.onDestroy();
        mBackButton.setOnClickListener(null);
        mClearButton.setOnClickListener(null);

        ViewTreeObserver viewTreeObserver = mContainerView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnTouchModeChangeListener(this);
            viewTreeObserver.removeOnGlobalLayoutListener(this);
        }

        // Drops pending posted clicks and the pending configuration-change finish, so none of them
        // runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mContainerView.getWindowVisibleDisplayFrame(r);
        // For example, a root view 1920 pixels tall with a 1100-pixel visible frame differs by
        // 820; that counts as obscured if the threshold is 820 or less.
        int visibleFrameHeight = r.bottom - r.top;
        int height = mContainerView.getRootView().getHeight();
        mIsPartiallyObscured = height - visibleFrameHeight >= mPartiallyObscuredThreshold;
    }

    @Override
    public void onOnlineSuggestionsLoadStarted() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onOnlineSuggestionsLoaded() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.unregisterForModelChanges();
        }
        // With the watcher off, text restored by the framework before the next onResume does not
        // trigger adapter switching or autocompletion.
        mIsEditTextWatcherEnabled = false;
    }

    @Override
    public void onRequestLocation(OnlineSuggestions.PermissionRequestCallback callback) {
        int orientation = getRequestedOrientation();
        Intent intent = new Intent(this, LocationConsentActivity.class);
        intent.putExtra("key_requested_orientation", orientation);
        intent.putExtra("key_show_permission_denied", false);
        startActivityForResult(intent, 2);
        // The callback is stored and completed in onActivityResult for request code 2 with whether
        // the result was RESULT_OK.
        mCallback = callback;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The framework has just restored the edit text while the watcher was still off, so the
        // result adapter, the typed length and the shown adapter are synced by hand here.
        String userText = mEditText.getText().toString();
        mSearchResultAdapter.update(userText);
        mEnteredSearchTextLength = userText.length();
        if (mEnteredSearchTextLength > 0) {
            showSearchResults();
        } else {
            showSuggestions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.registerForModelChanges();
            mSuggestionsAdapter.updateRecommendations(this);
        }
        mIsEditTextWatcherEnabled = true;
        TrackingUtil.setScreen("Search");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cuts off the autocompleted tail before the view state is saved; "Camera" with a typed
        // length of 2 is saved as "ca" with the cursor at the end.
        if (mEditText.length() > 0 &&
                mEnteredSearchTextLength >= 0 && mEnteredSearchTextLength < mEditText.length()) {
            updateEditText(mEditText.getText().toString().substring(0, mEnteredSearchTextLength));
            setCursorPositionInEditText(mEditText.length());
        }
        super.onSaveInstanceState(outState);

        outState.putParcelable("instance_state_configuration", mCurrentConfiguration);
        outState.putBoolean("instance_state_partially_obscured", mIsPartiallyObscured);

        if (!mShouldShowStatusBar) {
            mEditText.clearFocus();
            mSearchGridView.requestFocus();
            hideKeyboard();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) {
            // The suggestions adapter is released only when the activity is really finishing, not
            // on every stop.
            mSuggestionsAdapter.onDestroy();
        }
    }

    @Override
    public void onSuggestionClick(int id, View view) {
        handleClickEvent(id, view, "com.velnenor.home.search.intent.action.LAUNCH_ITEM");
    }

    @Override
    public void onSuggestionClick(String query,
            String genre) {
        try {
            // Tries a market: URI first and falls back to the Play Store web URL when no activity
            // handles it. The activity stays open, and the genre is recorded after the launch.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/" + query)));
        }
        if (!TextUtils.isEmpty(genre)) {
            storeGenre(genre);
        }
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        // On leaving touch mode, as with key or D-pad navigation, the keyboard hides and focus
        // returns to the edit text, and both adapters start drawing item selection.
        if (!isInTouchMode) {
            hideKeyboard();
            mSearchGridView.clearFocus();
            mEditText.requestFocus();
        }
        mSearchResultAdapter.enableViewSelection(!isInTouchMode);
        mSuggestionsAdapter.enableViewSelection(!isInTouchMode);
    }

    private final TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mIsEditTextWatcherEnabled) {
                return;
            }

            // An empty-to-non-empty change switches the grid to results and the reverse switches
            // it to suggestions; other changes keep the current adapter.
            String userText = s.toString();
            int currentUserTextLength = userText.length();
            boolean userHasEnteredMoreChars = currentUserTextLength > mEnteredSearchTextLength;
            if (mEnteredSearchTextLength > 0 && currentUserTextLength == 0) {
                showSuggestions();
            } else if (mEnteredSearchTextLength == 0 && currentUserTextLength > 0) {
                showSearchResults();
            }
            mEnteredSearchTextLength = currentUserTextLength;
            mSearchResultAdapter.update(userText);

            // Autocompletes only when the text grew, so deleting "cam" to "ca" does not reinsert
            // the completion the user just removed.
            if (userHasEnteredMoreChars) {
                autoCompleteEditText(userText);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextView.OnEditorActionListener mEditorActionListener =
            new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done launches the first item if there is one, otherwise it starts a Play search when
            // results are shown; the action is always consumed.
            SearchAdapter adapter = getCurrentSearchAdapter();
            int id = adapter.getFirstSearchSuggestionId();
            if (id != Integer.MIN_VALUE) {
                postClickEvent(id, "com.velnenor.home.search.intent.action.LAUNCH_ITEM");
            } else if (adapter instanceof SearchResultAdapter) {
                handleSearchOnGooglePlay((SearchResultAdapter) adapter);
            }
            return true;
        }
    };

    private final View.OnKeyListener mEditTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            // Only key-down is handled; Enter and D-pad center act like the Done action but launch
            // at once. Any other key, or a case with nothing to do, is passed through unconsumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                SearchAdapter adapter = getCurrentSearchAdapter();
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    int id = adapter.getFirstSearchSuggestionId();
                    if (id != Integer.MIN_VALUE) {
                        consumed = true;
                        handleClickEvent(id, "com.velnenor.home.search.intent.action.LAUNCH_ITEM");
                    } else if (adapter instanceof SearchResultAdapter) {
                        consumed = true;
                        handleSearchOnGooglePlay((SearchResultAdapter) adapter);
                    }
                    break;
                default:
                    break;
                }
            }
            return consumed;
        }
    };

    private final SearchEditText.SearchEditTextSelectionChangedListener mTextSelectionChangedListener
            = new SearchEditText.SearchEditTextSelectionChangedListener() {
        @Override
        public void onTextSelectionChanged(int selStart, int selEnd) {
            // Fires when the selection collapses, for example when the cursor is moved, and turns
            // the dimmed completion into accepted text.
            if (!mEditText.hasSelection()) {
                removeForegroundColorOnAutoCompletedText();
            }
        }
    };

    private final View.OnFocusChangeListener mEditTextFocusChangedListener
            = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                removeForegroundColorOnAutoCompletedText();
            }
        }
    };

    /**
     * Key presses on grid items reach the same launch and Play handlers as clicks, and selection
     * moves are forwarded to whichever adapter is shown, together with the layout manager.
     */
    private final SearchRecyclerView.SearchRecyclerViewListener mSearchGridViewListener
            = new SearchRecyclerView.SearchRecyclerViewListener() {

        @Override
        public void onSearchSuggestionItemKeyEnterEvent(int id) {
            handleClickEvent(id, "com.velnenor.home.search.intent.action.LAUNCH_ITEM");
        }

        @Override
        public void onSearchSuggestionItemKeyEnterEvent(String query,
                String genre) {
            onSuggestionClick(query, genre);
        }

        @Override
        public void onSelectedPositionChanged(int position) {
            GridLayoutManager glm = (GridLayoutManager) mSearchGridView.getLayoutManager();
            getCurrentSearchAdapter().setSelectedPosition(position, glm);
        }
    };
}
