package com.velnenor.home.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.xmarshmallow.home.R;

/**
 * An RadioButton with a value attribute
 */
public class ValuedRadioButton extends RadioButton {
    private boolean mValue;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context the Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     */
    public ValuedRadioButton(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ValuedRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This constructor of
     * ValuedRadioButton allows subclasses to use their own base style when they are inflating. For
     * example, a Button class's constructor would call this version of the super class constructor
     * and supply R.attr.buttonStyle for defStyle; this allows the theme's button style to modify all
     * of the base view attributes (in particular its background) as well as the Button class's
     * attributes.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond
     *                        what is included in the theme). This may either be an attribute resource,
     *                        whose value will be retrieved from the current theme, or an explicit
     *                        style resource.
     */
    public ValuedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.ValuedRadioButton, 0, 0);
        try {
            initStyledAttributes(styledAttributes);
        } finally {
            styledAttributes.recycle();
        }
    }

    private void initStyledAttributes(TypedArray styledAttributes) {
        mValue = styledAttributes.getBoolean(0, false);
    }

    /**
     * Returns the value of this radio button.
     *
     * @return the value associated with this radio button.
     */
    public boolean getValue() {
        return mValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

}
