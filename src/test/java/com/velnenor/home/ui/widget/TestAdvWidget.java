package com.velnenor.home.ui.widget;

import android.content.Context;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The widget side of an advanced widget, as a widget app ships it: the framework creates it by
 * class name and calls it as put(name, arg). It records the calls, answers configure with
 * {@link #sConfigureResult} and keeps the host it was given.
 */
public class TestAdvWidget extends AbstractMap<String, Object> {

    /** What configure returns: 1 configured, 0 pending, -1 failed. */
    public static int sConfigureResult = 1;

    /** The last widget created. */
    public static TestAdvWidget sLast;

    /** How many widgets were created. */
    public static int sCreated;

    /** Makes the content view throw when it is measured, as a faulty widget does. */
    public static boolean sFailMeasure;

    public final List<String> mCalls = new ArrayList<String>();

    private Map<String, Object> mHost;

    private Object mId;

    private TextView mContentView;

    public TestAdvWidget() {
        sLast = this;
        sCreated++;
    }

    /** Tells the host the configuration result, as the widget's configure screen does. */
    public void configured(int status) {
        mHost.put("onConfigured", status);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object put(String name, Object arg) {
        mCalls.add(name);
        switch (name) {
            case "setId":
                mId = arg;
                return null;
            case "init":
                mHost = (Map<String, Object>) arg;
                mHost.put("setId", mId);
                return null;
            case "getFrameworkVersion":
                return mHost.put("getFrameworkVersion", null);
            case "onCreate":
                mContentView = new TextView((Context) arg) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        if (sFailMeasure) {
                            throw new IllegalStateException("A widget fault");
                        }
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                };
                mContentView.setText("Weather 21\u00b0");
                return null;
            case "configure":
                return sConfigureResult;
            case "getContentView":
                return mContentView;
            case "customize":
                return Boolean.TRUE;
            default:
                return null;
        }
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }
}
