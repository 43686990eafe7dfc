/*
 * Lists every UserSettings.PageTransition as a radio-style row with an animated preview and stores
 * the chosen one. The activity only hosts PageTransitionFragment, which builds an empty
 * PreferenceScreen in onCreate and refills it in each onResume from the name stored under
 * "user_settings_page_transition" in its preference manager's shared preferences. A click writes
 * the clicked row's key under that name, then marks that row checked and every other row
 * unchecked. Each row keeps its checked state in a field, so a change made before the row is bound
 * is applied when onBindView runs.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.xmarshmallow.home.R;

/**
 * PreferenceActivity which displays and lets the user to pick the desired page transition to be
 * used in Home.
 */
public class PageTransitionPreferenceActivity extends PreferenceActivity {

    /**
     * PreferenceFragment which displays and lets the user to pick the desired page transition to be
     * used in Home.
     */
    public static class PageTransitionFragment extends PreferenceFragment {

        /**
         * Created in onCreate and refilled in populatePageTransitions; every child is a
         * PageTransitionPreference, which the cast in onPageTransitionSelectionChanged depends on.
         */
        private PreferenceScreen mPreferenceScreen;
        /**
         * Holds FLAT until populatePageTransitions reads the stored name; each enum name is
         * compared with it to pick the row that starts checked.
         */
        private String mCurrentPageTransition = UserSettings.PageTransition.FLAT.name();

        /**
         * PageTransitionPreference displays a modified PreferenceLayout
         */
        public static class PageTransitionPreference extends Preference {

            /**
             * An animation-list resource: onBindView sets it as the icon view's background, and
             * updatePreviewAnimation casts that background to AnimationDrawable.
             */
            private final int mAnimationDrawableResId;
            /**
             * These two views come from the latest bind and stay null until onBindView runs.
             */
            private ImageView mImageView;
            private RadioButton mRadioButton;
            /**
             * The checked state outlives each bind; onBindView and its delayed preview task both
             * read it.
             */
            private boolean mChecked;

            /**
             * Constructor
             *
             * @param context Context
             * @param animationDrawableResId Animation drawable resource identifier
             * @param titleResId Title resource identifier
             * @param key Preference key
             * @param checked is preference checked
             */
            public PageTransitionPreference(Context context, int animationDrawableResId, int titleResId, String key, boolean checked) {
                super(context);
                // The layout must contain android.R.id.icon and R.id.page_transition_radio,
                // because onBindView looks both up.
                setLayoutResource(R.layout.page_transition_item);
                setIcon(R.drawable.page_transition_foreground);
                setTitle(titleResId);
                // The key is the enum name, which onPreferenceTreeClick stores as the selected
                // transition as it is.
                setKey(key);
                mAnimationDrawableResId = animationDrawableResId;
                mChecked = checked;
            }

            /**
             * Handles changing the selection of preference.
             *
             * @param checked is preference checked
             */
            private void preferenceSelectionChanged(boolean checked) {
                mChecked = checked;
                if (mRadioButton == null || mImageView == null) {
                    return; // not bound yet; onBindView applies mChecked
                }
                mRadioButton.setChecked(checked);
                updatePreviewAnimation(mChecked);
            }

            /**
             * Updates the animations of the preview images.
             *
             * @param checked is preview shown
             */
            private void updatePreviewAnimation(boolean checked) {
                AnimationDrawable animationDrawable = (AnimationDrawable) mImageView.getBackground();
                // Acts only when the state differs, so repeated calls with the same value leave a
                // running or stopped animation as it is.
                if (checked && !animationDrawable.isRunning()) {
                    animationDrawable.start();
                } else if (!checked && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0); // to reset it to the first frame
                }
            }

            @Override
            protected void onBindView(View view) {
                super.onBindView(view);
                mImageView = (ImageView) view.findViewById(android.R.id.icon);
                // The animated preview is the background; the static icon set in the constructor
                // is drawn over it.
                mImageView.setBackgroundResource(mAnimationDrawableResId);
                mRadioButton = (RadioButton) view.findViewById(R.id.page_transition_radio);
                mRadioButton.setChecked(mChecked);
                // The preview starts 400 ms after binding, and the task reads mChecked when it
                // runs, so a selection change during that delay is honoured.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviewAnimation(mChecked);
                    }
                }, 400);
            }
        }

        /**
         * Adds a PageTransitionPreference to the PreferenceScreen
         *
         * @param pageTransition PageTransition
         */
        private void addPageTransitionPreference(UserSettings.PageTransition pageTransition) {
            String keyName = pageTransition.name();
            PageTransitionPreference pageTransitionPreference =
                    new PageTransitionPreference(getActivity(),
                            pageTransition.getAnimationResId(),
                            pageTransition.getTitleResId(), keyName,
                            keyName.equals(mCurrentPageTransition));
            mPreferenceScreen.addPreference(pageTransitionPreference);
        }

        /**
         * Updates the checked state of all preferences when the selection is changed
         *
         * @param preference The changed Preference.
         */
        private void onPageTransitionSelectionChanged(Preference preference) {
            // Returns without changing any row's state when the clicked preference is not a page
            // transition row.
            if (!(preference instanceof PageTransitionPreference)) {
                return;
            }
            // With three rows and the second clicked, row two gets true and rows one and three get
            // false, so a single radio and preview stay active.
            for (int i = 0; i < mPreferenceScreen.getPreferenceCount(); i++) {
                PageTransitionPreference pageTransitionPreference =
                        (PageTransitionPreference) mPreferenceScreen.getPreference(i);
                if (pageTransitionPreference.equals(preference)) {
                    pageTransitionPreference.preferenceSelectionChanged(true);
                } else {
                    pageTransitionPreference.preferenceSelectionChanged(false);
                }
            }
        }

        /**
         * Populates the list with PageTransition
         */
        private void populatePageTransitions() {
            // Read on every resume so a value changed elsewhere is reflected.
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String key = "user_settings_page_transition";
            mCurrentPageTransition = sharedPreferences.getString(key,
                    UserSettings.PageTransition.FLAT.name());

            // Clearing first keeps repeated onResume calls from adding a second set of rows.
            mPreferenceScreen.removeAll();
            // One row per enum constant, in declaration order.
            for (UserSettings.PageTransition pageTransition : UserSettings.PageTransition.values()) {
                addPageTransitionPreference(pageTransition);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                // The up button this shows is handled by the activity's onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Left empty here; populatePageTransitions fills it when the fragment resumes.
            mPreferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(mPreferenceScreen);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            mCurrentPageTransition = preference.getKey();
            // The in-memory field changes first; apply writes the stored value without blocking.
            getPreferenceManager().getSharedPreferences().edit().
                    putString("user_settings_page_transition", mCurrentPageTransition).apply();
            onPageTransitionSelectionChanged(preference);
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            populatePageTransitions(); // to refresh the preference list
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only this fragment class is accepted when a fragment name is passed to the activity.
        return PageTransitionFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing android.R.id.content shows the fragment alone, without preference headers.
        transaction.replace(android.R.id.content, new PageTransitionFragment());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like the back key and leaves this screen.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
