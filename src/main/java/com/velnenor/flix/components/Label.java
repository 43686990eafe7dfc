package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.BoringLayout.Metrics;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.Field;

public class Label extends Component implements Component.TextComponent {

    private static Field sFieldLineCount;

    protected float mAscent;
    protected boolean mAutoRefreshLayout;
    protected float mDescent;
    protected boolean mEdgeFade;
    protected Layout.Alignment mLayoutAlignment;
    protected float mLayoutLineSpacingAdd;
    protected float mLayoutLineSpacingMultiply;
    protected boolean mLayoutedTextEnabled;
    protected LinearGradient mLinearGradient;
    protected int mMaxLines;
    protected int mMaxWidth;
    protected int mNbrCharsToDraw;
    protected Metrics mSavedLayoutMetrics;
    protected RectF mShadowPadding;
    protected CharSequence mText;
    protected int mTextColor;
    protected Layout mTextLayout;
    protected float mTopline;

    /**
     * Create a Label with the given scene.
     *
     * @param scene the parent scene.
     */
    public Label(final Scene scene) {
        this(scene, null);
    }

    /**
     * Create a Label with the given scene and text.
     *
     * @param scene the parent scene.
     * @param text the text to display.
     */
    public Label(final Scene scene, final CharSequence text) {
        this(scene, text, true);
    }

    /**
     * Create a Label with the given scene and text.
     * <p>
     * This constructor is equivalent to
     * {@link #Label(Scene, CharSequence)}, but without having
     * to set {@link #setAutoRefreshLayout(boolean)} to <code>true</code>.
     *
     * @param scene the parent scene.
     * @param text the text to display.
     * @param autoRefreshLayout whether to enable {@link #setAutoRefreshLayout(boolean)} or not.
     */
    public Label(final Scene scene, final CharSequence text,
                 final boolean autoRefreshLayout) {
        super(scene);
        init(scene, text, autoRefreshLayout);
    }

    /**
     * Swaps NORMAL and OPPOSITE when the text's direction differs from the layout direction.
     * CENTER is never changed. Below API 17 the layout direction is not read and nothing is
     * swapped.
     */
    private static Alignment getBiDiAlignment(
            final Context context,
            final Alignment alignment,
            final CharSequence text) {
        boolean swap = false;
        if (Build.VERSION.SDK_INT >= 17) {
            if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                swap = !isRtl(text);
            } else {
                swap = isRtl(text);
            }
        }
        if (swap) {
            Alignment newAlignment = alignment;
            if (alignment == Alignment.ALIGN_NORMAL) {
                newAlignment = Alignment.ALIGN_OPPOSITE;
            } else if (alignment == Alignment.ALIGN_OPPOSITE) {
                newAlignment = Alignment.ALIGN_NORMAL;
            }
            return newAlignment;
        }

        return alignment;
    }

    /**
     * Gets the default Label used as template.
     * <p>
     * The default Label is used as a template when constructing a new Label with the same scene.
     * <p>
     * This method will retrieve {@link Scene#getProperty(String)} for the
     * key {@code flix.components.Label#DefaultTemplate}.
     *
     * @param scene the scene associated with the default Label template.
     *
     * @return the default Label template, or <code>null</code> if not set.
     */
    public static Label getDefaultTemplate(final Scene scene) {
        return (Label) scene.getProperty("flix.components.Label#DefaultTemplate");
    }

    /**
     * Return the default typeface.
     * @param scene The scene we want to retrieve the default typeface for.
     * @return The default typeface for this scene.
     */
    public static Typeface getDefaultTypeface(final Scene scene) {
        return (Typeface) scene.getProperty("flix.components.Label#DefaultTypeFace");
    }

    /**
     * prepareForDrawing must run first because every step below uses mPaint. The setters run while
     * mAutoRefreshLayout is still false, so no layout is computed until the last step, which
     * refreshes once.
     */
    private void init(final Scene scene, final CharSequence text, final boolean autoRefreshLayout) {
        prepareForDrawing();
        final Label defaultLabel = getDefaultTemplate(scene);
        if (defaultLabel != null) {
            mPaint.setTypeface(defaultLabel.mPaint.getTypeface());
            mPaint.setTextSize(defaultLabel.mPaint.getTextSize());
            mPaint.setColor(defaultLabel.mPaint.getColor());
            mPaint.setSubpixelText(defaultLabel.mPaint.isSubpixelText());
            mPaint.setTextScaleX(defaultLabel.mPaint.getTextScaleX());
        }
        final Typeface defaultTypeface = getDefaultTypeface(scene);
        if (defaultTypeface != null) {
            // The scene's default typeface wins over the template's typeface.
            mPaint.setTypeface(defaultTypeface);
        }
        setText(text);
        if (defaultLabel == null) {
            setTextSizeSp(14f);
            setTextColor(0xffffffff);
        } else {
            setTextColor(defaultLabel.getTextColor());
        }
        setTextMaxLines(1);
        setTextEdgeFade(true);
        setLayoutAlignment(Layout.Alignment.ALIGN_NORMAL);
        setLayoutLineSpacing(1f, 0f);
        if (autoRefreshLayout) {
            setAutoRefreshLayout(true);
        }
    }

    /**
     * check if the string as a whole is rtl.
     */
    protected static boolean isRtl(final CharSequence s) {
        boolean rl = false;
        final int len = s.length();
        // find first strong character, if we encounter R or AL first it's rl
        for (int i = 0; i < len; i++) {
            switch (Character.getDirectionality(s.charAt(i))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    rl = false;
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    rl = true;
                    break;
                default:
                    continue;
            }
            break;
        }
        return rl;
    }

    /**
     * Writes StaticLayout's private line count through reflection, clamped to min(actual,
     * maxLines), so the layout reports at most maxLines lines. If reflection fails, only a warning
     * is logged and the layout keeps its full line count. A failed field lookup leaves the static
     * null, so it is retried on every call.
     */
    private static void setStaticLayoutMaxLines(final StaticLayout layout, final int maxLines) {
        if (sFieldLineCount == null) {
            try {
                sFieldLineCount = StaticLayout.class.getDeclaredField("mLineCount");
                sFieldLineCount.setAccessible(true);
            } catch (NoSuchFieldException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }
        if (sFieldLineCount != null) {
            try {
                sFieldLineCount.setInt(layout, Math.min(layout.getLineCount(), maxLines));
            } catch (IllegalArgumentException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (IllegalAccessException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }
    }

    protected void autoRefreshLayout() {
        if (mAutoRefreshLayout) {
            refreshLayout();
        }
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    /**
     * Retrieves the currently set text color.
     * <p>
     * To set new text color, use {@link #setTextColor(int)}.
     *
     * @return the current text color, in ARGB format.
     */
    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Empty text draws nothing and logs a warning. setText keeps mText at "" instead of null,
        // so length() is safe here.
        if (mText.length() != 0) {
            if (mTextLayout != null) {
                if (mEdgeFade && mTextLayout instanceof BoringLayout) {
                    final Shader shader = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    mTextLayout.draw(canvas);
                    mPaint.setShader(shader);
                } else {
                    mTextLayout.draw(canvas);
                }
            } else if (mNbrCharsToDraw < 0) {
                canvas.drawText((String) mText, 0, mAscent, mPaint);
            } else if (mNbrCharsToDraw > 0) {
                if (mEdgeFade) {
                    final Shader shader = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    // One extra, partly faded character is drawn under the gradient. This stays in
                    // bounds because the count is set only when it is below the text length.
                    canvas.drawText(mText, 0, mNbrCharsToDraw + 1, 0, mAscent, mPaint);
                    mPaint.setShader(shader);
                } else {
                    canvas.drawText(mText, 0, mNbrCharsToDraw, 0, mAscent, mPaint);
                }
            }
        } else {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void prepareForDrawing() {
        if (mPaint == null) {
            if (Build.VERSION.SDK_INT >= 11) {
                // Layouts cast mPaint to TextPaint, so any paint created here must be a TextPaint.
                setPaint(new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                setPaint(new TextPaint());
            }
        }
    }

    public void refreshLayout() {
        mTopline = -1;
        if (mLayoutedTextEnabled) {
            refreshLayoutedText();
        } else {
            refreshSimpleText();
        }
    }

    @SuppressLint("NewApi")
    protected void refreshLayoutedText() {
        boolean edge = false;
        // Rounded up so the layout width never cuts the last glyph. For example, 120.3 px becomes
        // 121.
        final int textFullWidth = (int) Math.ceil(Layout.getDesiredWidth(mText, (TextPaint) mPaint));
        // Only multi-line text with a max width wraps at mMaxWidth. Single-line text is laid out
        // at its full width and then cut by the component size and the fade.
        final int drawWidth = (mMaxLines != 1 && mMaxWidth > 0) ? mMaxWidth : textFullWidth;
        final float width;
        final float height;

        if (mText.length() == 0) {
            width = 0f;
            height = mPaint.descent() - mPaint.ascent();
            setSize(width, height);
        } else if (mText instanceof Spannable) {
            mTextLayout = new DynamicLayout(mText, (TextPaint) mPaint,
                    drawWidth, mLayoutAlignment,
                    mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false) {
                @Override
                public int getLineCount() {
                    // With a positive mMaxLines this reports at most mMaxLines lines.
                    return (mMaxLines > 0) ? Math.min(mMaxLines, super.getLineCount()) : super.getLineCount();
                }
            };

            width = (mMaxWidth > 0 && textFullWidth > mMaxWidth) ? mMaxWidth : textFullWidth;
            if (mMaxWidth > 0 && textFullWidth > mMaxWidth) {
                edge = true;
            }
            height = mTextLayout.getHeight();
            setSize(width, height);
        } else {
            if (mSavedLayoutMetrics != null) {
                // isBoring fills the passed metrics object, so the old values are cleared before
                // it is reused.
                mSavedLayoutMetrics.top = mSavedLayoutMetrics.ascent = mSavedLayoutMetrics.descent =
                        mSavedLayoutMetrics.bottom = 0;
            }
            Metrics m = BoringLayout.isBoring(mText, (TextPaint) mPaint, mSavedLayoutMetrics);
            // BoringLayout is used for single-line text, or for boring text that fits mMaxWidth.
            // Anything else falls through to StaticLayout.
            if (mMaxLines == 1 || (m != null && m.width <= mMaxWidth)) {
                mSavedLayoutMetrics = m;
                if (m == null) {
                    // Non-boring single-line text gets metrics built from the full width and the
                    // paint's ascent and descent, rounded up. mSavedLayoutMetrics stays null in
                    // that case.
                    m = new Metrics();
                    m.width = textFullWidth;
                    m.ascent = (int) Math.ceil(mPaint.ascent());
                    m.descent = (int) Math.ceil(mPaint.descent());
                }
                if (mTextLayout instanceof BoringLayout) {
                    mTextLayout = ((BoringLayout) mTextLayout).replaceOrMake(
                            mText, (TextPaint) mPaint, drawWidth,
                            Alignment.ALIGN_NORMAL, mLayoutLineSpacingMultiply,
                            mLayoutLineSpacingAdd, m, false);
                } else {
                    mTextLayout = BoringLayout.make(mText, (TextPaint) mPaint,
                            drawWidth, Alignment.ALIGN_NORMAL,
                            mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd,
                            m, false);
                }
                if (mMaxWidth > 0 && m.width > mMaxWidth) {
                    edge = true;
                }
                width = m.width;
                height = mTextLayout.getHeight();
                setSize(width, height);
            } else {
                final Alignment textAlignment = getBiDiAlignment(getScene().getContext(), mLayoutAlignment, mText);
                mTextLayout = new StaticLayout(mText, (TextPaint) mPaint,
                        drawWidth, textAlignment,
                        mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false);

                // The first pass finds the widest of the visible lines. The second pass re-lays
                // the text at that width so the component fits the text. For example, lines of
                // 180.2 and 143 px give a width of 181.
                float maxWidth = 0;
                int lineCount = mTextLayout.getLineCount();
                if (mMaxLines > 0 && mMaxLines < lineCount) {
                    lineCount = mMaxLines;
                }
                for (int i = 0; i < lineCount; i++) {
                    final float lineWidth = mTextLayout.getLineMax(i);
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                }
                maxWidth = (float) Math.ceil(maxWidth);
                mTextLayout = new StaticLayout(mText, (TextPaint) mPaint, (int)
                        maxWidth, textAlignment, mLayoutLineSpacingMultiply,
                        mLayoutLineSpacingAdd, false);
                if (mMaxLines > 0) {
                    setStaticLayoutMaxLines((StaticLayout) mTextLayout, mMaxLines);
                }
                width = maxWidth;
                height = mTextLayout.getHeight();
                setSize(width, height);
            }
        }
        if (mEdgeFade && edge) {
            final int textColor = getTextColor();
            if (isRtl(mText)) {
                // The text fades over one text-size span at its trailing edge. Clearing the alpha
                // byte with 0x00ffffff makes the end colour transparent. For example, a max width
                // of 200 and a text size of 20 fade from x = 180 to x = 200. CLAMP keeps the rest
                // fully opaque. For RTL text the fade runs from 0 to the text size instead.
                mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0,
                        textColor & 0x00ffffff, textColor, Shader.TileMode.CLAMP);
            } else {
                mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(), 0, mMaxWidth, 0,
                        textColor, textColor & 0x00ffffff, Shader.TileMode.CLAMP);
            }
            if (mText.length() == 0) {
                mTextLayout = null;
            }
        } else {
            mLinearGradient = null;
        }
    }

    protected void refreshSimpleText() {
        // Paint ascent is negative, so this is the baseline's distance from the top.
        mAscent = -mPaint.ascent();
        mDescent = mPaint.descent();
        float width;
        mNbrCharsToDraw = -1;

        width = mMaxWidth;
        if (mMaxWidth > 0) {
            // breakText measures forward and counts the characters that fit. When the text is cut,
            // the width stays at mMaxWidth.
            final int nbrChars = mPaint.breakText((String) mText, true, mMaxWidth, null);
            if (nbrChars < mText.length()) {
                mNbrCharsToDraw = nbrChars;
                if (mEdgeFade) {
                    // With a shader set, the paint alpha still scales the output. Opaque white
                    // keeps the gradient, which carries the text colour, at full strength.
                    mPaint.setColor(0xffffffff);
                    if (isRtl(mText)) {
                        mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0,
                                mTextColor & 0x00ffffff, mTextColor, Shader.TileMode.CLAMP);
                    } else {
                        mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(),
                                0, mMaxWidth, 0, mTextColor, mTextColor & 0x00ffffff,
                                Shader.TileMode.CLAMP);
                    }
                } else if (mLinearGradient != null) {
                    mLinearGradient = null;
                    mPaint.setColor(mTextColor);
                }
            }
        }

        if (mNbrCharsToDraw == -1) {
            width = mPaint.measureText((String) mText);
            if (mLinearGradient != null) {
                mLinearGradient = null;
                // The text fits again, so the fade is dropped and the real text colour is
                // restored.
                mPaint.setColor(mTextColor);
            }
        }
        if (mShadowPadding != null) {
            // Shadow padding moves the baseline down by the top padding and grows the size so the
            // shadow is not clipped.
            mAscent += mShadowPadding.top;
            mDescent += mShadowPadding.bottom;
            width += mShadowPadding.width();
        }
        setSize(width, mAscent + mDescent);
    }

    /**
     * Enable/disable automatic layout refresh when the Label is modified.
     * By default, some settings will trigger an automatic refresh of
     * Label's layout when they change.
     * <p>
     * This is the case with {@link #setText(CharSequence)} and
     * {@link #setTextSize(float)}.
     * <p>
     * This method must be called to disable this behaviour.
     * Once disabled, {@link #refreshLayout()} must be called to explicitly let
     * the Label refresh itself with new settings.
     *
     * @param autoRefreshLayout if <code>true</code> will enable automatic layout refresh, set to <code>false</code> to disable.
     */
    public void setAutoRefreshLayout(final boolean autoRefreshLayout) {
        // A refresh happens only when switching from off to on. Turning it off keeps the current
        // layout until refreshLayout is called.
        if (autoRefreshLayout && !mAutoRefreshLayout) {
            refreshLayout();
        }
        mAutoRefreshLayout = autoRefreshLayout;
    }

    /**
     * Set this label's alignment, relative to its bounds.
     * Text alignment will position the text left/center/right in the bounds
     * of this component.
     *
     * @param alignment the new alignement of this label's text.
     */
    public void setLayoutAlignment(final Alignment alignment) {
        mLayoutAlignment = alignment;
        autoRefreshLayout();
    }

    /**
     * Sets the amount of space between lines to use in the Layout.
     *
     * @param multiplier the possible amount (in relation to the text size) of space between lines to use.
     *
     * @param addition the absolute value of space between lines to use.
     */
    public void setLayoutLineSpacing(final float multiplier, final float addition) {
        mLayoutLineSpacingMultiply = multiplier;
        mLayoutLineSpacingAdd = addition;
        autoRefreshLayout();
    }

    /**
     * Enable or disable layouted text. If it is enabled, the text will be split over multiple lines
     * if its length exceeds this components max width. It also enables the use of non-String CharSequences.
     *
     * Enabling it for long plain text and a large number of labels
     * could spend a lot of memory in the cache.
     *
     * @param layoutedTextEnabled Whether to use layouted text or not.
     */
    public void setLayoutedTextEnabled(final boolean layoutedTextEnabled) {
        mLayoutedTextEnabled = layoutedTextEnabled;
        // Disabling drops the cached layout and metrics. Neither direction refreshes the layout.
        if (!layoutedTextEnabled) {
            mTextLayout = null;
            mSavedLayoutMetrics = null;
        }
    }

    public void setText(final Resources resources, final int resId) {
        setText(resources.getString(resId));
    }

    public void setText(CharSequence text) {
        // Null and empty text become "", and the layout is refreshed even if the text was already
        // empty. Equal text is a no-op.
        if (text == null || text.length() == 0) {
            mText = "";
            mTextLayout = null;
            mSavedLayoutMetrics = null;
            autoRefreshLayout();
        } else if (!text.equals(mText)) {
            mText = text;
            // Simple-text drawing casts mText to String, so any other CharSequence forces layouted
            // text.
            if (!(text instanceof String)) {
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    /**
     * Sets the text color.
     *
     * @param color the new color for the text, in the ARGB format.
     */
    public void setTextColor(final int color) {
        mTextColor = color;
        // No refresh happens here, so an existing fade gradient keeps the old colour until the
        // next refresh.
        mPaint.setColor(color);
    }

    /**
     * Enable or disable text edge fading. If the text is too long for the
     * maximum width, the text will be faded out at its trailing edge to suggest
     * that there is more text. This is called edge fading and is enabled by
     * default. If the text length is known to be less than the maximum width,
     * disabling this property can reduce the amount of rendering required.
     *
     * @param enable Whether to use text edge fading or not.
     */
    public void setTextEdgeFade(final boolean enable) {
        mEdgeFade = enable;
        autoRefreshLayout();
    }

    public void setTextMaxLines(int maxLines) {
        // A negative value is clamped to 0, which means unlimited. Any value other than 1 needs
        // layouted text, since simple text draws one line. Going back to 1 does not turn layouted
        // text off.
        if (maxLines < 0) {
            maxLines = 0;
        }
        if (maxLines != mMaxLines) {
            mMaxLines = maxLines;
            if (maxLines != 1 && !mLayoutedTextEnabled) {
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    public void setTextMaxLinesUnlimited() {
        setTextMaxLines(0);
    }

    public void setTextMaxWidth(final float maxWidth) {
        // Rounded up before comparing, so 120.2 and 120.9 both become 121 and do not refresh
        // again. Zero means no limit, because every check requires mMaxWidth > 0.
        final int maxWidthCeil = (int) Math.ceil(maxWidth);
        if (maxWidthCeil != mMaxWidth) {
            mMaxWidth = maxWidthCeil;
            autoRefreshLayout();
        }
    }

    /**
     * Set the label shadow.
     *
     * @param r the shadow radius.
     *
     * @param x the horizontal direction of shadow. A negative value will put the shadow to the left
     *
     * @param y the vertical direction of shadow. A negative value will put the shadow above the
     *          component
     *
     * @param alpha the alpha of the shadow in float, between 0..1
     * @param color the color of the shadow, in ARGB format.
     */
    public void setTextShadow(final float r, final float x, final float y, final float alpha,
                              final int color) {
        // Alpha 0..1 is scaled to 0..255 and replaces the colour's alpha byte. For example, 0.5
        // gives 128.
        final int a = Math.round(alpha * 0xff);
        mPaint.setShadowLayer(r, x, y, (a << 24) | (color & 0x00ffffff));
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        final float halfR = r * 0.5f;
        // Each side gets half the radius, shifted by the offset and never below 0. For example, r
        // = 4 and x = 3 give left 0 and right 5.
        final float left = halfR - x > 0f ? halfR - x : 0f;
        final float top = halfR - y > 0f ? halfR - y : 0f;
        final float right = halfR + x > 0f ? halfR + x : 0f;
        final float bottom = halfR + y > 0f ? halfR + y : 0f;
        mShadowPadding.set(left, top, right, bottom);
        autoRefreshLayout();
    }

    public void setTextSize(final float textSize) {
        if (textSize != mPaint.getTextSize()) {
            mPaint.setTextSize(textSize);
            autoRefreshLayout();
        }
    }

    public void setTextSizeDimen(final int resId) {
        // getDimension already returns pixels.
        setTextSize(mScene.getContext().getResources().getDimension(resId));
    }

    /**
     * Sets text size, in SP.
     * <p>
     * This is the equivalent to converting the given dimension (in SP scale)
     * with a display conversion.
     *
     * @param textSizeSp the text size in SP scale.
     */
    public void setTextSizeSp(final float textSizeSp) {
        if (mScene == null || mScene.getContext() == null) {
            // Without a context the value is used as raw pixels.
            setTextSize(textSizeSp);
        } else {
            setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSizeSp,
                    mScene.getContext().getResources().getDisplayMetrics()));
        }
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mText;
    }
}
