package com.velnenor.home.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText to use for search
 */
public class SearchEditText extends EditText {
    /**
     * Null means selection changes are not reported.
     */
    private SearchEditTextSelectionChangedListener mTextSelectionChangedListener;

    /**
     * EditText for searching
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     */
    public SearchEditText(Context context) {
        super(context);
    }

    /**
     * EditText for searching
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * EditText for searching
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *            resource that supplies default values for the view. Can be 0 to not look for
     *            defaults.
     */
    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * EditText for searching
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *            resource that supplies default values for the view. Can be 0 to not look for
     *            defaults.
     * @param defStyleRes A resource identifier of a style resource that supplies default values for
     *            the view, used only if defStyleAttr is 0 or can not be found in the theme. Can be
     *            0 to not look for defaults.
     */
    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The null check also covers calls made while the EditText constructor is still running,
     * before any listener could be set.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mTextSelectionChangedListener != null) {
            // Runs after super, so the listener sees the view's selection already updated.
            mTextSelectionChangedListener.onTextSelectionChanged(selStart, selEnd);
        }
    }

    /**
     * Only one listener is kept: a new one replaces the old one, and null stops the callbacks.
     */
    public void setTextSelectionChangedListener(SearchEditTextSelectionChangedListener listener) {
        mTextSelectionChangedListener = listener;
    }

    /**
     * SearchEditText callbacks
     */
    public interface SearchEditTextSelectionChangedListener {
        /**
         * SearchEditText
         *
         * @param selStart Position of the start of the selection.
         * @param selEnd Position of the end of the selection.
         */
        void onTextSelectionChanged(int selStart, int selEnd);
    }
}
