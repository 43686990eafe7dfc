/*
 * Turns a SearchEntry.Type into a newly inflated view holder for the search list, choosing one of
 * four binders and layouts for each type. Each private create method inflates its layout against
 * the parent without attaching it, then wraps the view in the matching binder. The constructor
 * builds one SelfUpdatingIconBitmapCache, and createViewHolder hands that same instance to every
 * online and promoted result binder. cancelIconDownloads and cleanUp forward to that shared cache.
 */
package com.velnenor.home.search.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.SelfUpdatingIconBitmapCache;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

/**
 * Creates {@link SearchViewDataBinder}s for {@link com.velnenor.home.search.SearchAdapter}
 * and downloads images
 * on demand given to {@link SearchViewDataBinder#bind(
 * com.velnenor.home.search.entry.SearchEntry)}
 */
public class ViewDataBinderFactory {
    /**
     * There is one cache per factory, shared by all suggestion binders it creates, so one cancel
     * or cleanUp call reaches the downloads of all of them.
     */
    private final SelfUpdatingIconBitmapCache mDownloader;

    /**
     * Constructor
     * @param context Context.
     * @param downloadListener Download listener for download completion events.
     */
    public ViewDataBinderFactory(Context context,
            SelfUpdatingIconBitmapCache.DownloadListener downloadListener) {
        mDownloader = new SelfUpdatingIconBitmapCache(context, downloadListener);
    }

    private SearchViewDataBinder createGooglePlayButtonHolder(ViewGroup parent,
            SearchAdapter.SearchSuggestionEventListener listener, UserSettings userSettings) {
        // The parent is passed so the layout params resolve, but attachToRoot is false because
        // RecyclerView attaches the holder's view itself; attaching it here as well would add the
        // view to the parent twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_play_button, parent, false);
        return new GooglePlayDataBinder(view, listener, userSettings);
    }

    private SearchViewDataBinder createHeadingViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header_view, parent, false);
        return new HeadingViewDataBinder(view);
    }

    private SearchViewDataBinder createOnlineSearchViewHolder(ViewGroup parent,
            SearchAdapter.SearchSuggestionEventListener listener, SelfUpdatingIconBitmapCache iconDownloader,
            UserSettings userSettings) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_search_suggestion_item, parent, false);
        // Receives the factory's shared cache rather than a new one, so every online and promoted
        // row loads icons through a single cache.
        return new SuggestionEntryViewDataBinder(view,listener, iconDownloader, userSettings);
    }

    private SearchViewDataBinder createSuggestionViewHolder(ViewGroup parent, SearchAdapter.SearchSuggestionEventListener listener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_search_suggestion_item, parent, false);
        return new LocalSearchEntryViewDataBinder(view, listener);
    }

    /**
     * See {@link com.velnenor.home.search.SelfUpdatingIconBitmapCache#cancel()}
     */
    public void cancelIconDownloads() {
        mDownloader.cancel();
    }

    /**
     * See {@link com.velnenor.home.search.SelfUpdatingIconBitmapCache#cleanUp()}
     */
    public void cleanUp() {
        mDownloader.cleanUp();
    }

    /**
     * Creates a {@link SearchViewDataBinder} of the provided type for the RecyclerView.Adapter.
     *
     * @param parent See {@link android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}.
     * @param type The type of the {@link SearchEntry}.
     * @param listener The suggestion event listener.
     * @param userSettings The user settings.
     *
     * @return A new binder for the requested type.
     */
    public SearchViewDataBinder createViewHolder(ViewGroup parent, SearchEntry.Type type,
            SearchAdapter.SearchSuggestionEventListener listener, UserSettings userSettings) {
        SearchViewDataBinder binder;
        // A null type throws NullPointerException at this switch, before any case is checked.
        switch (type) {
            case LOCAL_HEADING:
            // Both heading types use the same layout and binder; only the entry's label and
            // subtitle differ at bind time.
            case ONLINE_HEADING:
                binder = createHeadingViewHolder(parent);
                break;
            case LOCAL_SEARCH_RESULT:
                binder = createSuggestionViewHolder(parent, listener);
                break;
            case PROMOTED_SEARCH_RESULT:
            // Ads and ordinary online results share one layout and binder, so that binder must
            // handle both entry types.
            case ONLINE_SEARCH_RESULT:
                binder = createOnlineSearchViewHolder(parent, listener, mDownloader, userSettings);
                break;
            case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                binder = createGooglePlayButtonHolder(parent, listener, userSettings);
                break;
            // Every current Type constant has a case above, so this branch runs only if Type gains
            // a constant that is not added here.
            default:
                throw new IllegalArgumentException("Unknown type: " + type.toString());
        }
        return binder;
    }
}
