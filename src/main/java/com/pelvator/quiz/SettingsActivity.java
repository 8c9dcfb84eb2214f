/*
 * Builds a scrolling settings screen that shows a few fixed info rows, lets the user pick how many
 * questions each practice session uses, opens account and legal screens, and wipes study data
 * after confirmation. The chosen count is kept in the private "settings" preferences under
 * "question_count". countLabel reads it when the screen is built, and the dialog in
 * chooseQuestionCount writes it back and updates the same row's value text in place. Clearing data
 * goes through ProgressStore and LearningPositionStore and leaves the question-count preference
 * untouched.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.ui.Ui;

/** Lightweight settings surface for product preferences. */
public final class SettingsActivity extends Activity {
    /**
     * Parallel to QUESTION_COUNT_LABELS: index i of one array matches index i of the other, and
     * both lookups below depend on this order; 0 pairs with the fourth label.
     */
    private static final int[] QUESTION_COUNTS = {20, 50, 100, 0};
    private static final String[] QUESTION_COUNT_LABELS = {
        "每次 20 题", "每次 50 题", "每次 100 题", "全部题目"
    };
    /**
     * Assigned in onCreate before buildInterface, because building the count row already calls
     * countLabel, which reads it.
     */
    private SharedPreferences preferences;
    /**
     * Kept as a field so the choice dialog can rewrite the shown label without rebuilding the
     * screen.
     */
    private TextView countValue;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        buildInterface();
    }

    private void buildInterface() {
        FrameLayout stage = Ui.background(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Ui.toolbar(this, "设置"));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 28));
        scroll.addView(content);

        TextView hero = Ui.text(this, "收集易错题，让学习更高效。", 20, Color.WHITE, true);
        hero.setGravity(Gravity.CENTER);
        content.addView(hero);
        Ui.setMargins(hero, 0, 6, 0, 22);

        // Uses settingRow directly rather than settingInfo, so this first card gets no top margin
        // and its value text is bold white instead of secondary.
        LinearLayout countRow = settingRow("每次练习题数");
        countValue = Ui.text(this, countLabel(), 16, Color.WHITE, true);
        countRow.addView(countValue);
        countRow.setOnClickListener(view -> chooseQuestionCount());
        content.addView(countRow);

        content.addView(settingInfo("技能等级入口", "初级工、中级工、高级工、技师与高级技师"));

        LinearLayout accountRow = settingInfo("账号与会员", "登录、套餐、有效期与支付");
        // Only some info rows are tappable; rows without a listener are plain display.
        accountRow.setOnClickListener(view -> startActivity(
                new Intent(this, AccountActivity.class)));
        content.addView(accountRow);

        content.addView(settingInfo("答题方式", "单选与判断即时判题；多选手动提交"));
        content.addView(settingInfo("学习位置", "退出或切到后台时自动保存，下次打开继续"));
        content.addView(settingInfo("系统要求", "Android 8.0 及以上"));
        LinearLayout privacyRow = settingInfo(
                "隐私政策", "个人信息处理与用户权利");
        privacyRow.setOnClickListener(view -> startActivity(
                LegalActivity.intent(this, LegalActivity.PRIVACY)));
        content.addView(privacyRow);
        LinearLayout termsRow = settingInfo(
                "用户协议", "账号、会员与使用规则");
        termsRow.setOnClickListener(view -> startActivity(
                LegalActivity.intent(this, LegalActivity.TERMS)));
        content.addView(termsRow);
        LinearLayout sdkRow = settingInfo(
                "第三方 SDK 清单", "支付宝支付 SDK");
        sdkRow.setOnClickListener(view -> startActivity(
                LegalActivity.intent(this, LegalActivity.SDK)));
        content.addView(sdkRow);

        Button reset = Ui.button(this, "清空学习数据", 17);
        reset.setTextColor(Ui.INCORRECT);
        reset.setOnClickListener(view -> confirmClear());
        // Full width with a fixed 50dp height; its margin is applied after it has been added to
        // the column.
        content.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        Ui.setMargins(reset, 0, 18, 0, 0);

        TextView version = Ui.text(this, "石油钻井工 · Android 版 1.2.7", 13, Ui.SECONDARY, false);
        version.setGravity(Gravity.CENTER);
        content.addView(version);
        Ui.setMargins(version, 0, 24, 0, 0);

        // Zero height with weight 1 lets the scroll view take all space below the toolbar.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        stage.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(stage);
    }

    /**
     * The row keeps LinearLayout's default horizontal orientation; the title gets width 0 and
     * weight 1, so it absorbs spare width and pushes any later child to the right edge.
     */
    private LinearLayout settingRow(String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 15), Ui.dp(this, 15),
                Ui.dp(this, 15), Ui.dp(this, 15));
        row.setBackground(Ui.rounded(Ui.CARD, 14, 0x667A8EA8, 1, this));
        TextView label = Ui.text(this, title, 17, Color.WHITE, true);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Adds a right-aligned secondary value capped at 210dp, so long values wrap instead of
     * squeezing the title, plus a 9dp gap above the card.
     */
    private LinearLayout settingInfo(String title, String value) {
        LinearLayout row = settingRow(title);
        TextView info = Ui.text(this, value, 14, Ui.SECONDARY, false);
        info.setGravity(Gravity.END);
        info.setMaxWidth(Ui.dp(this, 210));
        row.addView(info);
        Ui.setMargins(row, 0, 9, 0, 0);
        return row;
    }

    /**
     * Preselects the stored count in the dialog. It starts from index 3, so a stored value not in
     * QUESTION_COUNTS still checks the last entry; a stored 50 checks index 1, and a stored 30
     * falls back to index 3.
     */
    private void chooseQuestionCount() {
        int current = preferences.getInt("question_count", 0);
        int checked = 3;
        for (int index = 0; index < QUESTION_COUNTS.length; index++) {
            if (QUESTION_COUNTS[index] == current) {
                checked = index;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("每次练习题数")
                .setSingleChoiceItems(
                        QUESTION_COUNT_LABELS, checked, (dialog, which) -> {
                    // apply() writes asynchronously, so the label is set from the array rather
                    // than by re-reading the preference.
                    preferences.edit()
                            .putInt("question_count", QUESTION_COUNTS[which])
                            .apply();
                    countValue.setText(QUESTION_COUNT_LABELS[which]);
                    // Dismisses on the first tap, so picking an entry both saves and closes the
                    // dialog with no separate confirm button.
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Same lookup as chooseQuestionCount. A missing key reads as 0 and so matches index 3, and any
     * unknown value also returns the last label.
     */
    private String countLabel() {
        int value = preferences.getInt("question_count", 0);
        for (int index = 0; index < QUESTION_COUNTS.length; index++) {
            if (QUESTION_COUNTS[index] == value) {
                return QUESTION_COUNT_LABELS[index];
            }
        }
        return QUESTION_COUNT_LABELS[3];
    }

    /**
     * Both stores are cleared only from the positive button. Cancel passes a null listener and
     * simply closes the dialog. The second dialog only acknowledges the reset and has no action of
     * its own.
     */
    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("清空学习数据")
                .setMessage("将删除答题统计、错题、收藏和上次学习位置。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    new ProgressStore(this).reset();
                    new LearningPositionStore(this).clear();
                    new AlertDialog.Builder(this)
                            .setMessage("学习数据已清空")
                            .setPositiveButton("知道了", null)
                            .show();
                })
                .show();
    }
}
