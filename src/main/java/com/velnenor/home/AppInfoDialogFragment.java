package com.velnenor.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmarshmallow.home.R;

/**
 * Has static methods used in Dialog fragment for showing the app info
 *
 */
public class AppInfoDialogFragment extends HomeDialogFragment {
    /**
     * Creates a Title view for an app info dialog.
     *
     * @param context
     * @param title the title text to show
     * @param drawable  the image associated for the app. Can be null if there is no drawable to show.
     * @param onClickListener the listener for onclick event on the "app info" icon
     * @return the view to be used as a custom title for a dialog or Toast.
     */
    protected static View createAppInfoTitle(final Context context, String title,
            final Drawable drawable, final View.OnClickListener onClickListener) {
        // Inflates through a HomeTheme wrapper so the title gets that theme whatever the caller's
        // context theme is.
        final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                context, R.style.HomeTheme));
        // Inflated without a parent, so the root's layout params are not applied. The caller
        // attaches the view as a dialog or Toast title.
        final View titleView = inflater.inflate(R.layout.title_view_app_info_dialog, null);
        final ImageView appIconImage = (ImageView) titleView.findViewById(R.id.app_icon);
        // With no drawable, the icon is set to GONE so it takes no space. The content description
        // is set only when the icon is shown.
        if (drawable != null) {
            appIconImage.setImageDrawable(drawable);
            appIconImage.setContentDescription(title);
        } else {
            appIconImage.setVisibility(View.GONE);
        }
        final TextView textView = (TextView) titleView.findViewById(R.id.app_title);
        textView.setText(title);
        ImageView infoIcon = (ImageView) titleView.findViewById(R.id.info_icon);
        infoIcon.setOnClickListener(onClickListener);
        return titleView;
    }

    /**
     * Creates an intent which will launch the "app info" settings menu for the supplied
     * application package.
     *
     * @param packageName package name for the app
     * @return the intent
     */
    protected static Intent getAppInfoIntent(final String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app details settings screen takes a "package" scheme URI naming the app. The
        // fragment is null.
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        return intent;
    }

    /**
     * Creates a bundle containing the arguments to be used when creating a dialog.
     *
     * @param actionId used to identify the dialog
     * @param appLabel the application name to be shown in the dialog
     * @param applicationPackageName  the package name of the application
     * @param appName the applications activity name
     * @return the bundle to be passed to the dialog in its getArguments
     */
    protected static Bundle getDialogArgumentsBundle(int actionId, String appLabel,
            String applicationPackageName, String appName) {
        Bundle fragmentArguments = new Bundle();
        // These keys are plain string literals. Whatever reads the arguments back must use the
        // same spelling.
        fragmentArguments.putInt("actionId", actionId);
        fragmentArguments.putString("appLabel", appLabel);
        fragmentArguments.putString("applicationPackageName", applicationPackageName);
        fragmentArguments.putString("appName", appName);
        return fragmentArguments;
    }

    /**
     * Returns the icon image to show based on the specified package name.
     *
     * @param context the context to use
     * @param applicationPackageName the package name to get icon for
     * @return the icon image to show, or null if no icon could be retrieved
     */
    protected static Drawable getIconDrawable(Context context, String applicationPackageName) {
        try {
            // An unknown package gives null instead of an exception. createAppInfoTitle accepts
            // null and hides the icon.
            return context.getPackageManager().getApplicationIcon(applicationPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates a Bundle containing the result of the dialog and the application that was performed.
     *
     * @param applicationPackageName package name to the application which performed the action
     * @param appName the applications activity name
     * @return a Bundle containing the result of the dialog and the application that was performed in a key/value setting
     */
    protected static Bundle getResponseBundle(String applicationPackageName, String appName) {
        // Uses the same keys as the arguments bundle but carries no actionId.
        Bundle responseBundle = new Bundle();
        responseBundle.putString("applicationPackageName", applicationPackageName);
        responseBundle.putString("appName", appName);
        return responseBundle;
    }
}
