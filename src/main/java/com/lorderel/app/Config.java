/*
 * Static helpers shared by the app's screens: a cached Arial typeface loaded from assets, screen
 * dimensions stored by one caller and read by others, showing and hiding the soft keyboard through
 * InputMethodManager, and a mapping from a numeric rating to a star drawable. All state sits in
 * static fields, so a value set once is seen app-wide for the life of the process.
 */
package com.lorderel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Config {

    public static final boolean IS_NOOK_APP = false;

    /**
     * Both stay 0 until setScreenDimension is called, so any read before that returns zero.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static final int PAGE_SIZE = 10;

    public static void setScreenDimension(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    private static Typeface instance;

    /**
     * Loads the font from assets on the first call and returns that same Typeface on every later
     * call; the context is used only the first time.
     */
    public static Typeface Arial(Context context) {
        if (instance == null)
            instance = Typeface.createFromAsset(context.getAssets(), "font/arial.ttf");

        return instance;
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(null, 0);
    }

    /**
     * The steps are half stars, each range closed below and open above: 3.7 falls in [3.5, 4) and
     * gives three_star_half, and 5 or more gives five_star. Anything under 1, including 0,
     * negatives and NaN, falls through to R.drawable.zero. A null rating throws on unboxing.
     */
    public static int getRatingImage(Float rating) {
        return (rating >= 1 && rating < 1.5) ? R.drawable.rating_one_star :
                (rating >= 1.5 && rating < 2) ? R.drawable.rating_one_star_half :
                        (rating >= 2 && rating < 2.5) ? R.drawable.rating_two_star :
                                (rating >= 2.5 && rating < 3) ? R.drawable.rating_two_star_half :
                                        (rating >= 3 && rating < 3.5) ? R.drawable.rating_three_star :
                                                (rating >= 3.5 && rating < 4) ? R.drawable.rating_three_star_half :
                                                        (rating >= 4 && rating < 4.5) ? R.drawable.rating_four_star :
                                                                (rating >= 4.5 && rating < 5) ? R.drawable.rating_four_star_half :
                                                                        (rating >= 5) ? R.drawable.rating_five_star : R.drawable.zero;
    }

    /**
     * Compares two identical literals, so it always returns true.
     */
    public static boolean isLenderApp() {
        return "lendingapp".equals("lendingapp");
    }
}
