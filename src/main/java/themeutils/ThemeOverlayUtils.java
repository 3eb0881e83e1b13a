/*
 * Resolves Material theme overlays for a view. wrapWithOverlay reads materialThemeOverlay and
 * returns either the original context or a ContextThemeWrapper with that overlay, with the view's
 * own theme applied on top.
 */
package themeutils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayUtils {
    public static final int[] themeAttrs = {android.R.attr.theme, com.google.android.material.R.attr.theme};
    public static final int[] overlayAttrs = {com.google.android.material.R.attr.materialThemeOverlay};

    public static int getOverlayResId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
        int resourceId = attributes.getResourceId(0, 0);
        // The TypedArray is recycled as soon as the id is read, because these arrays are shared.
        attributes.recycle();
        return resourceId;
    }

    public static int getThemeResId(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int androidThemeResId = attributes.getResourceId(0, 0);
        int appThemeResId = attributes.getResourceId(1, 0);
        attributes.recycle();
        // android:theme wins when it is set. The app theme is used only when android:theme
        // resolves to 0, and 0 means neither is set.
        return androidThemeResId == 0 ? appThemeResId : androidThemeResId;
    }

    // Wraps the context in the overlay theme unless none is set or it is already applied.
    public static Context wrapWithOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        ContextThemeWrapper themeWrapper;
        int overlayResId = getOverlayResId(context, attributeSet, defStyleAttr, defStyleRes);
        themeWrapper = context instanceof ContextThemeWrapper ? (ContextThemeWrapper) context : null;
        boolean keepContext = true;
        boolean needsOverlay = themeWrapper == null || themeWrapper.getThemeResId() != overlayResId;
        // If overlayResId is 0, or the context is a ContextThemeWrapper whose theme id already
        // equals it, keepContext stays true and the same context is returned. Otherwise a new
        // wrapper is built.
        if (!(overlayResId == 0) && needsOverlay) {
            keepContext = false;
        }
        if (keepContext) {
            return context;
        }
        ContextThemeWrapper wrapped = new ContextThemeWrapper(context, overlayResId);
        int themeResId = getThemeResId(context, attributeSet);
        if (themeResId != 0) {
            // force=true lets the view's own theme override values the overlay already set.
            wrapped.getTheme().applyStyle(themeResId, true);
        }
        return wrapped;
    }
}
