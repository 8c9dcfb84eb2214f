/*
 * Helpers that build the common views and drawables for screens laid out in code, along with the
 * shared colour palette. Sizes in dp go through dp, and text sizes are set in sp, so both scale
 * with screen density and font settings. button and toolbar reuse text and rounded, so every
 * screen shares one look.
 */
package com.pelvator.quiz.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared look of the screens, which build their views in code. */
public final class Ui {
    /**
     * The page colour is private; screens get it only through background.
     */
    private static final int PAGE = 0xFF0F1720;
    public static final int PRIMARY = 0xFF2B6CB0;
    public static final int SELECTED = 0xFFD0632A;
    public static final int CARD = 0xFF1C2733;
    public static final int CARD_ALT = 0xFF2A3644;
    public static final int GOLD = 0xFFE2B042;
    public static final int SECONDARY = 0xFFB4C0CE;
    public static final int MUTED = 0xFF7D8A99;
    public static final int DIVIDER = 0xFF34424F;
    public static final int CORRECT = 0xFF2E9E5B;
    public static final int INCORRECT = 0xFFD9463E;
    public static final int ALIPAY = 0xFF1677FF;

    private Ui() {}

    public static FrameLayout background(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(PAGE);
        return root;
    }

    /** A title bar whose back control closes the screen; screens may add controls at its end. */
    public static LinearLayout toolbar(Activity activity, String title) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        Button back = button(activity, "‹", 26);
        back.setBackgroundColor(0);
        back.setContentDescription("返回");
        // Back finishes the activity the toolbar was built for.
        back.setOnClickListener(view -> activity.finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView label = text(activity, title, 19, 0xFFFFFFFF, true);
        label.setSingleLine(true);
        // Weight 1 with zero width lets the title take the leftover space and pushes controls
        // added later to the end.
        bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return bar;
    }

    public static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // A 1.15 multiplier adds 15% to the font's own line height.
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    public static Button button(Context context, String label, int sizeSp) {
        Button button = new Button(context);
        button.setText(label);
        // Turns off the platform's default uppercase so labels keep their case.
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        button.setTextColor(0xFFFFFFFF);
        button.setBackground(rounded(CARD, 14, 0, 0, context));
        return button;
    }

    public static View spacer(Context context, int heightDp) {
        View view = new View(context);
        // Only the height matters for a vertical gap; the width is 1 px.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
        return view;
    }

    public static int dp(Context context, int value) {
        // Rounded to whole pixels, e.g. 14 dp at density 2.75 gives 38.5 and so 39 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Margins in dp; a view not yet added gets full-width linear params to carry them. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // A view already added must have margin-capable params, or the cast fails. Callers add the
        // view first and then set margins, which keeps their sizes.
        ViewGroup.MarginLayoutParams params = view.getLayoutParams() == null
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Context context = view.getContext();
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        view.setLayoutParams(params);
    }

    public static void autoSize(TextView view, int minSp, int maxSp) {
        // Text steps by 1 sp between minSp and maxSp to fit the view.
        view.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static Drawable rounded(int fill, int radiusDp, int strokeColor, int strokeDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A stroke width of 0 skips the border, so strokeColor is then unused.
        if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), strokeColor);
        return drawable;
    }
}
