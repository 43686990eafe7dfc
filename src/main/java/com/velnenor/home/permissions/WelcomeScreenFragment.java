package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.xmarshmallow.home.R;

/**
 * A fragment for holding the content related to the Welcome screen.
 */
public class WelcomeScreenFragment extends Fragment {

    /**
     * Listener interface for welcome screen events.
     */
    public interface WelcomeScreenListener {

        /**
         * Call back when the welcome screen has finished.
         *
         * @param enabled Flag indicating if the user wish to enable the personalized features
         * provided by this application
         */
        void onWelcomeScreenFinished(boolean enabled);
    }

    /**
     * Shared by both buttons. If the host activity does not implement the listener, nothing
     * happens and the setting is not updated either.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            WelcomeScreenListener listener = getListener();
            if (listener != null) {
                // Any other view, such as the not-now button, yields false.
                boolean enablePersonalized = view.getId() == R.id.i_agree_button;
                listener.onWelcomeScreenFinished(enablePersonalized);
                HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(
                        enablePersonalized,
                        "WelcomeScreen",
                        view.getContext());
            }
        }
    };

    /**
     * The span's start, end and flags are read before it is removed, because a removed span no
     * longer has a position in the builder. The new span then covers exactly the same text.
     */
    private void createClickableSpan(SpannableStringBuilder builder, URLSpan span) {
        ClickableSpan c = getClickableSpan(span);
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        builder.removeSpan(span);
        builder.setSpan(c, start, end, flags);
    }

    private CharSequence createClickableText() {
        // getText is used instead of getString so that the URL spans in the string resource's
        // markup survive.
        CharSequence text = getText(R.string.home_search_welcome_screen_legal_info);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            String url = span.getURL();
            if (url.startsWith("home://")) {
                createClickableSpan(builder, span);
            }
        }
        return builder;
    }

    private ClickableSpan getClickableSpan(final URLSpan span) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (span.getURL().equals("home://personaldata")) {
                    showPersonalDataDialog();
                }
            }
        };
    }

    private WelcomeScreenListener getListener() {
        WelcomeScreenListener listener = null;
        Activity parentActivity = getActivity();
        // When the fragment is detached, getActivity gives null, the instanceof check fails and
        // null is returned.
        if (parentActivity instanceof WelcomeScreenListener) {
            listener = (WelcomeScreenListener)parentActivity;
        }
        return listener;
    }

    private void init(View parentView) {
        CharSequence legalInfo = createClickableText();
        TextView textView = (TextView)parentView.findViewById(R.id.personal_data_explanation);
        // Without a movement method, the clickable spans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(legalInfo);

        View iAgreeButton = parentView.findViewById(R.id.i_agree_button);
        iAgreeButton.setOnClickListener(mClickListener);
        View notNowButton = parentView.findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(mClickListener);
    }

    public static WelcomeScreenFragment newInstance() {
        WelcomeScreenFragment fragment = new WelcomeScreenFragment();
        return fragment;
    }

    private void showPersonalDataDialog() {
        PersonalDataDialog dialog = PersonalDataDialog.newInstance();
        // The class name serves as the fragment tag.
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_screen, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

}
