/*
 * Shows a tilted brand icon and two slogan lines, then routes the user on. If the "accepted" flag
 * is already stored, it opens MainActivity after 1.5s. Otherwise, after a short delay, it shows a
 * privacy dialog that cannot be cancelled and whose text links open LegalActivity. Agreeing stores
 * the flag and navigates after 250ms, while declining closes the app's task through
 * finishAffinity.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvator.quiz.ui.Ui;

/** Brief brand entry shown before the main screen opens. */
public final class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout stage = Ui.background(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // The rotation applies to the whole column, so the icon and both slogans tilt together by
        // -7 degrees.
        column.setRotation(-7);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.brand_icon);
        column.addView(icon, new LinearLayout.LayoutParams(
                Ui.dp(this, 92), Ui.dp(this, 92)));

        TextView lineOne = Ui.text(
                this, getString(R.string.slogan_first), 34, Color.WHITE, true);
        TextView lineTwo = Ui.text(
                this, getString(R.string.slogan_second), 34, Color.WHITE, true);
        lineOne.setGravity(Gravity.CENTER);
        lineTwo.setGravity(Gravity.CENTER);
        column.addView(lineOne, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(lineTwo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        stage.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(stage);

        SharedPreferences consent =
                getSharedPreferences("privacy_consent", MODE_PRIVATE);
        // The flag is written only by the dialog's agree button; until then, every launch shows
        // the dialog again.
        if (consent.getBoolean("accepted", false)) {
            openMainDelayed(1_500);
        } else {
            // Posted on the stage view so the dialog appears after the splash has had a moment to
            // show.
            // A copy destroyed meanwhile, as on rotation, leaves the dialog to its recreated copy.
            stage.postDelayed(() -> {
                if (!isDestroyed()) showPrivacyConsent(consent);
            }, 450);
        }
    }

    private void openMainDelayed(long delayMillis) {
        // The posted callback is not removed on destroy, so the check inside guards a delayed run
        // on a dead activity.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skips navigation if the activity is already closing, for example after the user
            // backs out during the delay, or was destroyed, as on rotation, when its recreated copy
            // navigates instead.
            if (!isFinishing() && !isDestroyed()) {
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the splash from the back stack, so Back from the main screen
                // does not return here.
                finish();
            }
        }, delayMillis);
    }

    private void showPrivacyConsent(SharedPreferences consent) {
        String message = "欢迎使用石油钻井工。请阅读并同意《隐私政策》和《用户协议》，"
                + "了解账号、会员及支付服务如何处理相关信息。";
        SpannableString text = new SpannableString(message);
        addDocumentLink(text, message, "《隐私政策》", LegalActivity.PRIVACY);
        addDocumentLink(text, message, "《用户协议》", LegalActivity.TERMS);

        // Ui.text is given the plain string for its styling, and setText then swaps in the
        // spannable so the clickable spans are kept.
        TextView body = Ui.text(this, text.toString(), 15, Ui.SECONDARY, false);
        body.setText(text);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setPadding(Ui.dp(this, 24), Ui.dp(this, 8),
                Ui.dp(this, 24), 0);

        new AlertDialog.Builder(this)
                .setTitle("隐私保护提示")
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (dialog, which) -> finishAffinity())
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    consent.edit().putBoolean("accepted", true).apply();
                    openMainDelayed(250);
                })
                .show();
    }

    /**
     * Makes the first occurrence of phrase, brackets included, clickable, opening the given
     * LegalActivity document. If phrase is absent from source, no link is added and nothing is
     * reported.
     */
    private void addDocumentLink(SpannableString target, String source,
                                 String phrase, String document) {
        int start = source.indexOf(phrase);
        if (start < 0) {
            return;
        }
        target.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(LegalActivity.intent(SplashActivity.this, document));
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(Ui.GOLD);
                paint.setUnderlineText(true);
            }
        }, start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
