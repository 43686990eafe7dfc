package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.debug.Logx;

/**
 * For rendering debug outlines and tools for components.
 */
public class ComponentDebug {
	
	/** The paint used for all debug rendering. */
	private final static Paint sPaint;
	static {
		// This one Paint is shared by all debug drawing. Each helper sets the color it needs,
		// because the previous call's settings remain.
		sPaint = new Paint();
		sPaint.setTextSize(26);
		sPaint.setAntiAlias(true);
	}
	
	private static boolean sRenderName;
	/**
	 * By default the pivot crosshair is drawn and the name is not.
	 */
	private static boolean sRenderPivotPoint = true;
	
	static boolean sDebugRenderAllBorders;
	protected boolean mRenderBorders;
	protected boolean mRenderCullingArea;
	
	/**
	 * Interface for specifying conditions for including or excluding
	 * components from the printed component tree.<br>
	 */
	public static interface DebugCondition {
	
		/**
		 * Return true if you want to print the component.
		 * @param component the component to evaluate.
		 * @return true to include in output, false to exclude.
		 */
		public boolean evaluate(Component component);
	}
	
	/**
	 * Count and optionally print all components below component in tree graph. Should add 1 to totalCount.
	 */
	private static int countTree(Component component, boolean hidden, boolean culled, boolean longString,
			int maxLevel, int level, DebugCondition condition, int totalCount, StringBuilder builder) {
		// If a builder exists, print the component.
		if (builder != null) {
			// Check condition to see if to include component
			if (condition == null || condition.evaluate(component)) {
				// Reset string
				builder.setLength(0);
				// Add appropriate indentation, two spaces per level
				for (int indent = 0; indent < level; indent++) {
					builder.append("  ");
				}
				// Make long string if enabled, default is short
				if (longString) {
					builder.append(component.toLongString());
				} else {
					builder.append(component);
				}
				// Print string of this component
				Logx.Short.i(builder.toString());
			}
		}
		
		// Print children unless reached max level
		if (level < maxLevel) {
			// Children are visited only while level is below maxLevel. maxLevel 0 prints just the
			// root, and 1 adds its children. A condition that rejects a component does not stop
			// the visit of its subtree.
			for (int childId = 0, childCount = component.getNbrChildren(); childId < childCount; childId++) {
				
				// If a hidden/culled child should be included check and print accordingly
				Component child = component.getChild(childId);
				// A hidden or culled child is skipped together with its whole subtree, unless the
				// matching flag includes it.
				if ((hidden || child.isVisible()) && (culled || !child.isCulled())) {
					totalCount = countTree(child, hidden, culled, longString, maxLevel,
							level + 1, condition, totalCount, builder);
				}
			}
		}
		// totalCount is threaded through the recursion, so the result counts every visited
		// component, including those the condition rejected. Example: for a root with two leaves,
		// the first leaf returns 1, the second receives 1 and returns 2, and the root returns 3.
		return totalCount + 1;
	}

	/**
	 * Prints all components of a tree structure starting at component.<br>
	 * Components are printed in a tree graph form with children to the right of parents.<br>
	 * <i>Note</i>: Does not print hidden or culled components.<br>
	 * @param component top node in tree to print.
	 * @param longString true if long formatted names should be used, otherwise short.
	 */
	public static void printTree(Component component, boolean longString) {
		// Integer.MAX_VALUE removes the depth limit.
		printTree(component, false, false, longString, Integer.MAX_VALUE);
	}
	
	/**
	 * Prints all components of a tree structure starting at component.<br>
	 * Components are printed in a tree graph form with children to the right of parents.<br>
	 * @param component top node in tree to print.
	 * @param includeHidden true if hidden components should be included, otherwise false.
	 * @param includeCulled true if culled components should be included, otherwise false.
	 * @param longString true if long formatted names should be used, otherwise short.
	 * @param maxLevel max tree level to print.
	 */
	public static void printTree(Component component, boolean includeHidden, boolean includeCulled,
			boolean longString, int maxLevel) {
		printTree(component, includeHidden, includeCulled, longString, maxLevel, null);
	}
	
	/**
	 * Prints all components of a tree structure starting at component.<br>
	 * Components are printed in a tree graph form with children to the right of parents.<br>
	 * @param component top node in tree to print.
	 * @param includeHidden true if hidden components should be included, otherwise false.
	 * @param includeCulled true if culled components should be included, otherwise false.
	 * @param longString true if long formatted names should be used, otherwise short.
	 * @param maxLevel max tree level to print.
	 * @param condition Condition for which components to print.<br>
	 * 			Components that produce false are not printed, but their children are still visited.<br>
	 * 			Null for no condition.
	 */
	public static void printTree(Component component, boolean includeHidden, boolean includeCulled,
			boolean longString, int maxLevel, DebugCondition condition) {
		final StringBuilder builder = new StringBuilder();
		
		Logx.Short.i("Printing scene tree:");
		// The walk starts at level 0 with a count of 0, and the result includes the root.
		int componentCount = countTree(component, includeHidden, includeCulled, longString, maxLevel, 0, condition, 0, builder);
		Logx.Short.i("");
		Logx.Short.i("Component count: " + componentCount);
	}
	
	/**
	 * Renders debug borders in the component's bounds.
	 * @param component the component to render debug borders for.
	 * @param canvas the Canvas to render to.
	 */
	protected static void renderBorders(Component component, Canvas canvas) {
		final float w = component.mWidth;
		final float h = component.mHeight;
		
		// Drawn in order: the bounds fill, the padding band outside the bounds, the optional inner
		// margin band inside, then the outline on top.
		renderFilledRect(canvas, 0, 0, w, h, 0x0FFF0000);
		// Padding is negated on the left and top so the inner rect lies outside the bounds.
		// renderFilledBorder sorts inner and outer edges, so either order is valid.
		renderFilledBorder(canvas, 0, 0, w, h,
				-component.mPadding.left, -component.mPadding.top,
				w + component.mPadding.right, h + component.mPadding.bottom, 0x7F0000FF);
		if (component.mInnerMargin != null) {
			renderFilledBorder(canvas, 0, 0, w, h,
				component.mInnerMargin.left, component.mInnerMargin.top,
				w - component.mInnerMargin.right, h - component.mInnerMargin.bottom, 0x7F00FF00);
		}
		// Line width 0 gives an Android hairline stroke, one pixel wide whatever the canvas scale.
		renderRect(canvas, 0, 0, w, h, 0, 0xAFFFFF00);
	}
	
	/**
	 * Render the area used to decide if a component should be culled or not.
	 * @param component the component to render culling area for.
	 * @param canvas the Canvas to render to.
	 */
	protected static void renderCullingArea(Component component, Canvas canvas) {
		float left = 0;
		float top = 0;
		float right;
		float bottom;
		
		if (component.mCullingArea != null) {
			left = component.mCullingArea.left;
			top = component.mCullingArea.top;
			right = component.mCullingArea.right;
			bottom = component.mCullingArea.bottom;				
			
		} else {
			// Without a culling area, the canvas size measured from the origin is shown.
			right = left + canvas.getWidth();
			bottom = top + canvas.getHeight();
		}
		// The translation is undone at the end. Both must stay paired, or later drawing on this
		// canvas is shifted.
		canvas.translate(-component.getDrawnLeft(), -component.getDrawnTop());
		
		Paint paint = sPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x3FFF00FF); // semi transparent magenta
		canvas.drawRect(left, top, right, bottom, sPaint); // center
		
		paint.setColor(0xFF000000); // black
		// Each edge gets a 16-pixel black band with a 4-pixel white line centered on it. The side
		// bands stop 8 pixels short of the top and bottom bands, so no area is painted twice.
		canvas.drawRect(left - 8, top - 8, right + 8, top + 8, sPaint); // top
		canvas.drawRect(left - 8, bottom - 8, right + 8, bottom + 8, sPaint); // bottom
		canvas.drawRect(left - 8, top + 8, left + 8, bottom - 8, sPaint); // left
		canvas.drawRect(right - 8, top + 8, right + 8, bottom - 8, sPaint); // right
		
		paint.setColor(0xFFFFFFFF); // white
		canvas.drawRect(left - 2, top - 2, right + 2, top + 2, sPaint); // top
		canvas.drawRect(left - 2, bottom - 2, right + 2, bottom + 2, sPaint); // bottom
		canvas.drawRect(left - 2, top + 2, left + 2, bottom - 2, sPaint); // left
		canvas.drawRect(right - 2, top + 2, right + 2, bottom - 2, sPaint); // right
		
		canvas.translate(component.getDrawnLeft(), component.getDrawnTop());
	}
	
	/**
	 * Renders all debug features for the component.
	 * @param component the component to render debug for.
	 * @param canvas the Canvas to render to.
	 */
	protected static void renderDebug(Component component, Canvas canvas) {
		renderBorders(component, canvas);
		
		if (sRenderName) {
			renderName(component, canvas);
		}
		if (sRenderPivotPoint) {
			renderPivotPoint(component, canvas);
		}
	}
	
	protected static void renderFilledBorder(Canvas canvas, float outerLeft, float outerTop, float outerRight, float outerBottom,
			float innerLeft, float innerTop, float innerRight, float innerBottom, int color) {
		Paint paint = sPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		
		// Min and max keep the band valid whether the inner rect is inside or outside the outer
		// one. Example: outer 0,0,100,50 and inner -10,-5,110,55 give columns -10..0 and 100..110
		// spanning -5..55, with bars between them.
		float l1 = Math.min(innerLeft, outerLeft);
		float r1 = Math.max(innerLeft, outerLeft);
		float t1 = Math.min(innerTop, outerTop);
		float b1 = Math.max(innerTop, outerTop);
		float l2 = Math.min(innerRight, outerRight);
		float r2 = Math.max(innerRight, outerRight);
		float t2 = Math.min(innerBottom, outerBottom);
		float b2 = Math.max(innerBottom, outerBottom);
		
		// The side columns take the full height and the bars only the width between them, so each
		// corner is filled once and translucent colors do not darken there.
		canvas.drawRect(l1, t1, r1, b2, paint); // left
		canvas.drawRect(l2, t1, r2, b2, paint); // right
		canvas.drawRect(r1, t1, l2, b1, paint); // top
		canvas.drawRect(r1, t2, l2, b2, paint); // bottom
	}
	
	protected static void renderFilledRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
		Paint paint = sPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(left, top, right, bottom, paint);
	}
	
	protected static void renderName(Component component, Canvas canvas) {
		// ascent is negative, so this is the full text height. Using it as the baseline keeps the
		// text inside the component's top edge.
		float lineHeight = sPaint.descent() - sPaint.ascent();
		// A black copy one pixel lower and to the right is drawn first, as a shadow under the
		// colored text.
		sPaint.setColor(0xFF000000);
		String str = component.getName() != null ? component.getName() : component.toShortString();
		canvas.drawText(str, 4, 1 + lineHeight, sPaint);
		sPaint.setColor(0xFF7FFF7F);
		canvas.drawText(str, 3, 0 + lineHeight, sPaint);
	}
	
	protected static void renderPivotPoint(Component component, Canvas canvas) {
		// This is the half-length of the crosshair arms, truncated. A canvas 1920 high gives 9
		// pixels. The arms are 2 pixels thick.
		int l = (int)(0.005f*canvas.getHeight());
		// The pivot values are fractions of the size. 0.5 on a 200 by 100 component puts the cross
		// at 100, 50.
		renderFilledRect(canvas, component.mPivotX * component.getWidth() - l,
				component.mPivotY * component.getHeight() - 1,
				component.mPivotX * component.getWidth() + l,
				component.mPivotY * component.getHeight() + 1, 0xFFFF7FFF);
		renderFilledRect(canvas, component.mPivotX * component.getWidth()  - 1,
				component.mPivotY * component.getHeight() - l,
				component.mPivotX * component.getWidth() + 1,
				component.mPivotY * component.getHeight() + l, 0xFFFF7FFF);
	}
	
	protected static void renderRect(Canvas canvas, float left, float top, float right, float bottom, int lineWidth, int color) {
		Paint paint = sPaint;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(color);
		// Right and bottom are pulled in by one so the outline stays inside a w by h area.
		canvas.drawRect(left, top, right - 1, bottom - 1, paint);
	}
}
