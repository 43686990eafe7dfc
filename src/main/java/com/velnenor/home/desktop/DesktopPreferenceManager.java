package com.velnenor.home.desktop;

import android.content.Context;
import android.content.SharedPreferences;

import com.xmarshmallow.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A preference store for Desktop parameters
 */
public abstract class DesktopPreferenceManager implements DesktopPreferences {
    /**
     * Dirty flag for store(). getAndSet checks and clears it in one step.
     */
    private final AtomicBoolean mChanged = new AtomicBoolean(false);
    private int mNumberOfPages;
    private int mHomePageId;
    private int mLeftmostPageId;

    /** Reference to the context. */
    protected final Context mContext;

    /**
     * Constructor
     * @param context The context for obtaining shared preferences store
     */
    public DesktopPreferenceManager(final Context context) {
        mContext = context;
    }

    /**
     * @param context The context
     * @return The design allows for online search suggestions
     */
    public static boolean allowOnlineSearchSuggestions(final Context context) {
        return context.getResources().getBoolean(R.bool.home_enable_online_search);
    }

    /**
     * @return True if the home mode menu should be visible according to the configuration.
     */
    public boolean allowHomeModeMenuSetting() {
        return mContext.getResources().getBoolean(R.bool.home_mode_menu_setting_visible);
    }

    /**
     * Erases all persisted desktop preferences
     */
    public void clearAll() {
        // The write is committed synchronously. In-memory values and the dirty flag are left
        // unchanged.
        getSharedPreferences().edit().clear().commit();
    }

    /**
     * @return The default number of pages (typically from a resource)
     */
    public abstract int getDefaultNbrOfPages();

    /**
     * @return The default home page (typically from a resource)
     */
    public abstract int getDefaultHomePage();

    /**
     * @return The Id of the page to display as home page
     */
    public int getHomePageId() {
        return mHomePageId;
    }

    /**
     * @return the id of the leftmost page
     */
    public int getLeftPageId() {
        return mLeftmostPageId;
    }

    /**
     * @return The number of pages
     */
    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * @return the id of the rightmost page
     */
    public int getRightPageId() {
        // Page ids are consecutive, e.g. leftmost -1 with 5 pages gives 3. With 0 pages the result
        // is leftmost - 1.
        return mLeftmostPageId + mNumberOfPages - 1;
    }

    protected SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesKey(), Context.MODE_PRIVATE);
    }

    protected abstract String getSharedPreferencesKey();

    protected abstract int getMaxNumberOfPages();

    /**
     * Reads desktop preferences from the persistent shared preferences.
     */
    public void read() {
        final int defaultPages = getDefaultNbrOfPages();
        final int defaultHomePage = getDefaultHomePage();

        final SharedPreferences prefs = getSharedPreferences();
        // Uses the same keys that store() writes. Missing keys fall back to the defaults, and the
        // leftmost page falls back to 0. Reading does not clear the dirty flag.
        mNumberOfPages = prefs.getInt("desktop_number_of_pages", defaultPages);
        mHomePageId = prefs.getInt("desktop_home_page", defaultHomePage);
        mLeftmostPageId = prefs.getInt("desktop_left_most_page", 0);
    }

    /**
     * Sets the id of the page to display as home page
     * @param homePageId The id to store
     */
    public void setHomePageId(final int homePageId) {
        // The OR keeps the flag set once any setter saw a new value; setting an unchanged value
        // never clears it.
        mChanged.set(mChanged.get() | mHomePageId != homePageId);
        mHomePageId = homePageId;
    }

    /**
     * Set the id of the leftmost page.
     * @param leftmostPageId the id to store
     */
    public void setLeftPageId(final int leftmostPageId) {
        mChanged.set(mChanged.get() | mLeftmostPageId != leftmostPageId);
        mLeftmostPageId = leftmostPageId;

    }

    /**
     * Sets the number of Desktop pages.
     * @param nbrOfPages The number of pages
     */
    public void setNumberOfPages(final int nbrOfPages) {
        mChanged.set(mChanged.get() | mNumberOfPages != nbrOfPages);
        mNumberOfPages = nbrOfPages;
    }

    /**
     * If anything have changed, writes desktop preferences to the persistent shared
     * preferences.
     */
    public void store() {
        store(false);
    }

    /**
     * Write desktop preferences to the persistent shared preferences.
     * @param forced Set to true to force store even if preferences aren't dirty
     */
    public void store(final boolean forced) {
        // The flag is cleared before writing. A forced store also clears it.
        if (mChanged.getAndSet(false) || forced) {
            final SharedPreferences.Editor prefs =
                    getSharedPreferences().edit();
            prefs.putInt("desktop_home_page", mHomePageId);
            prefs.putInt("desktop_left_most_page", mLeftmostPageId);
            prefs.putInt("desktop_number_of_pages", mNumberOfPages);
            // If the commit fails, the flag is set again so the next store() retries.
            if (!prefs.commit()) {
                mChanged.set(true);
            }
        }
    }
}
