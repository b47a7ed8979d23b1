package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Drawables of the app's resources, plain or tinted. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Drawable getDrawable(@DrawableRes int drawableRes) {
        return ContextCompat.getDrawable(context(), drawableRes);
    }

    /** A copy of the drawable tinted with the colour. */
    public static Drawable getTintedDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes) {
        Drawable drawable = getDrawable(drawableRes).mutate();
        drawable.setTint(ContextCompat.getColor(context(), colorRes));
        return drawable;
    }

    /** A copy of the drawable tinted with the first colour, and with the second while pressed. */
    public static Drawable getTwoColorDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes, @ColorRes int pressedColorRes) {
        Drawable drawable = getDrawable(drawableRes).mutate();
        drawable.setTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{ContextCompat.getColor(context(), pressedColorRes), ContextCompat.getColor(context(), colorRes)}));
        return drawable;
    }

    private static Context context() {
        return TaxophoneApplication.getApplication();
    }
}
