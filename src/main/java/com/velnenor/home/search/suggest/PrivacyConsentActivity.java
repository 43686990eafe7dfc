/*
 * Finishes with RESULT_OK when the stored privacy flag is already set, and otherwise shows a
 * welcome screen whose answer decides the result. The flag is read off the main thread in
 * onCreate. Only a positive answer is saved, so a user who declines is asked again next time.
 */
package com.velnenor.home.search.suggest;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velnenor.home.permissions.WelcomeScreenFragment;
import com.velnenor.home.search.SearchActivity;

/**
 * Activity that asks the users for consent regarding the privacy policies of certain
 * components.
 */
public class PrivacyConsentActivity extends Activity implements
        WelcomeScreenFragment.WelcomeScreenListener {

    /**
     * Kept so onDestroy can cancel it; a cancelled AsyncTask does not run onPostExecute, so no
     * fragment is added after the activity is gone.
     */
    private AsyncTask<Void, Void, Boolean> mLoadTask;

    private void doFinish(boolean recommendationsAllowed) {
        setResult(recommendationsAllowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    private void getUserConsentIfNecessary(boolean privacyAccepted) {
        if (privacyAccepted) {
            doFinish(true);
        } else {
            showWelcomeFragment();
        }
    }

    private void initOrientation() {
        int orientation = getIntent().getIntExtra("key_requested_orientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The caller passes the wanted orientation as an extra, unspecified by default; it is
        // applied only when it differs from the current one.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    private void loadPrivacyStatus() {
        mLoadTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences preferences =
                        SearchActivity.getPreferences(PrivacyConsentActivity.this);
                return preferences.getBoolean("is_privacy_accepted", false);
            }

            @Override
            protected void onPostExecute(Boolean signedPrivacy) {
                getUserConsentIfNecessary(signedPrivacy);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void setPrivacyAccepted() {
        SearchActivity.getPreferences(this)
                .edit()
                .putBoolean("is_privacy_accepted", true)
                .apply();
    }

    private void showWelcomeFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // The tag check keeps a recreated activity from stacking a second welcome screen.
        // commitAllowingStateLoss lets the add go through even when the load finishes after the
        // state was saved.
        if (fragmentManager.findFragmentByTag(WelcomeScreenFragment.class.getName()) == null) {
            WelcomeScreenFragment welcomeFragment = WelcomeScreenFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, welcomeFragment,
                    WelcomeScreenFragment.class.getName());
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOrientation();
        loadPrivacyStatus();
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onWelcomeScreenFinished(boolean recommendationsAllowed) {
        // A decline is not stored; it only cancels this result.
        if (recommendationsAllowed) {
            setPrivacyAccepted();
        }
        doFinish(recommendationsAllowed);
    }

}
