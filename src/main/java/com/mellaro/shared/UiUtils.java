/*
 * Static helpers for Android views and resources: reading colors, strings and dimensions,
 * converting dip to pixels, starting activities with an optional scale-up transition, building
 * button state images, tinting, and forcing a view tree to resize to its content. String and
 * dimension lookups go through the app-wide Setting holder, and strings fall back to system
 * resources when no activity is set. The two short wrapContentAgain overloads call the
 * four-argument one, which measures the root and then hands off to recurseWrapContent to walk the
 * tree depth-first, resizing each wrap-content view from its measured size.
 */
package com.mellaro.shared;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mellaro.shared.configuration.Setting;

public class UiUtils
{
    /**
     * With no context the lookup goes to the system resources, where only framework resource ids
     * resolve.
     */
    public static int getColor(Context ctx, int id)
    {
        if (ctx == null)
            return Resources.getSystem().getColor(id);
        else
            return ctx.getResources().getColor(id);
    }

    /**
     * Uses the activity held by Setting, or system resources when it is null; any exception, such
     * as an unknown id, is swallowed and a fixed placeholder text is returned instead of throwing.
     */
    public static String getString(int resID)
    {
        try
        {
            Context activity = Setting.getActivity();

            if (activity == null)
                return Resources.getSystem().getString(resID);
            else
                return activity.getResources().getString(resID);
        }
        catch (Exception ex) {}
        return "Resource not found, please contact developer!";
    }

    /**
     * Uses the system display density and truncates the product, so 10 dip at density 2.75 gives
     * 27.5 and returns 27.
     */
    public static int getPixel(int dip)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dip * density);
    }

    /**
     * getDimension already scales the value to pixels for the current display; the cast drops the
     * fraction.
     */
    public static int getPixelResource(int resID)
    {
        return (int)Setting.getApplication().getResources().getDimension(resID);
    }

    /**
     * Turns a size into edges: left 10, width 100 gives right 110.
     */
    public static void layoutView(View view, int left, int top, int width, int height)
    {
        view.layout(left, top, left + width, top + height);
    }

    /**
     * Logs pre-order and depth-first, each child one level deeper than its parent; start the root
     * at 0.
     */
    public static void printViewHierarchy(View v, int nLevel)
    {
        Log.d("Debug", "Level:" + nLevel + " View:" + v.toString());

        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)v;

            for (int i = 0; i < vg.getChildCount(); i++)
            {
                printViewHierarchy(vg.getChildAt(i), nLevel + 1);
            }
        }
    }

    public enum PresentAnimation
    {
        None,
        ZoomIn,
        ZoomOut
    }

    /**
     * Switching on a null animation throws NullPointerException. Only ZoomIn and ZoomOut, on Jelly
     * Bean or later and with a View as tag, pass transition options; every other case is a plain
     * start.
     */
    public static void startActivity(Context context, Intent intent, PresentAnimation animation, Object tag)
    {
        switch (animation)
        {
            // Listing default beside None sends any unlisted value to a plain start.
            default:
            case None:
                context.startActivity(intent);
                break;
            case ZoomIn:
                if (Utils.hasJellyBean())
                {
                    if (tag instanceof View)
                    {
                        View view = (View)tag;
                        // Origin 0,0 with the view's full width and height makes the new activity
                        // grow out of the whole tag view.
                        ActivityOptions startAnimation = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        context.startActivity(intent, startAnimation.toBundle());
                    }
                    else
                        context.startActivity(intent);
                }
                else
                    context.startActivity(intent);
                break;
            case ZoomOut:
                if (Utils.hasJellyBean())
                {
                    if (tag instanceof View)
                    {
                        View view = (View)tag;
                        // Builds the same scale-up transition as ZoomIn.
                        ActivityOptions startAnimation = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        context.startActivity(intent, startAnimation.toBundle());
                    }
                    else
                        context.startActivity(intent);
                }
                else
                    context.startActivity(intent);
        }
    }

    public static void setImageButtonDrawable(ImageButton ib, int enable_id, int press_id)
    {
        // StateListDrawable uses the first entry whose states match, so pressed is checked before
        // enabled.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, ib.getResources().getDrawable(press_id));
        states.addState(new int[] {android.R.attr.state_enabled}, ib.getResources().getDrawable(enable_id));
        // An empty state set matches anything, so a disabled button shows the pressed image.
        states.addState(new int[] { }, ib.getResources().getDrawable(press_id));
        ib.setImageDrawable(states);
    }

    public static void setImageViewTintColor(ImageView imgView, int color)
    {
        // SRC_ATOP keeps the image's transparency and paints the color over its visible pixels.
        imgView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    // Re-measures the layout and re-lays out its children to fit their content
    public static final void wrapContentAgain(ViewGroup layout) {
        wrapContentAgain(layout, false, 0, 0);
    }

    // Re-measures the layout and re-lays out its children to fit their content
    public static final void wrapContentAgain(ViewGroup layout, boolean force) {
        wrapContentAgain(layout, force, 0, 0);
    }

    /**
     * Each axis is measured at exactly its current size unless its params say wrap content or it
     * has no size yet, in which case the caller's spec is used. The short overloads pass 0, an
     * UNSPECIFIED spec. The layout must have layout params, which are read without a null check.
     */
    public static void wrapContentAgain(ViewGroup layout, boolean force,
                                        int parentWidthSpec, int parentHeightSpec) {
        if (layout == null)
            return;

        final ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

        boolean isWidthWrapContent = layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ||
                layout.getWidth() <= 0;

        boolean isHeightWrapContent = layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ||
                layout.getHeight() <= 0;

        if (!isWidthWrapContent) {
            parentWidthSpec = View.MeasureSpec.makeMeasureSpec(layout.getWidth(),
                    View.MeasureSpec.EXACTLY);
        }

        if (!isHeightWrapContent) {
            parentHeightSpec = View.MeasureSpec.makeMeasureSpec(layout.getHeight(),
                    View.MeasureSpec.EXACTLY);
        }

        // Measuring first gives fresh measured sizes for the recursion to read; requestLayout then
        // schedules a full layout pass.
        layout.measure(parentWidthSpec, parentHeightSpec);
        recurseWrapContent(layout,force);
        layout.requestLayout();
    }


    /**
     * Gone views are skipped with their whole subtree. force treats every view as wrap content.
     * Only the right and bottom edges move, and an axis with a measured size of 0 is left alone:
     * left 20 with measured width 80 gives right 100.
     */
    private static void recurseWrapContent(View view, boolean force) {
        if (view.getVisibility() == View.GONE)
            return;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        boolean wrapWidth = force || layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = force || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;

        if (wrapWidth || wrapHeight) {
            boolean setLeftAndRight = false;
            boolean setTopAndBottom = false;
            int updatedRight = view.getRight();
            int updatedBottom = view.getBottom();

            if (wrapWidth && view.getMeasuredWidth() > 0) {
                updatedRight = view.getLeft() + view.getMeasuredWidth();
                setLeftAndRight = true;
            }
            if (wrapHeight && view.getMeasuredHeight() > 0) {
                updatedBottom = view.getTop() + view.getMeasuredHeight();
                setTopAndBottom = true;
            }

            if (setLeftAndRight || setTopAndBottom)
                view.layout(view.getLeft(), view.getTop(), updatedRight, updatedBottom);
        }


        // Children are handled after their parent, so each is re-laid inside the parent's new
        // bounds.
        if (view instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup)view;

            for (int i = 0; i < vgroup.getChildCount(); i++) {
                recurseWrapContent(vgroup.getChildAt(i),force);
            }
        }
    }
}
