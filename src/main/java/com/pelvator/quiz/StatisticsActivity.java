/*
 * Shows a statistics screen for members only. It displays progress counts from ProgressStore and
 * per-level question counts from QuestionRepository, and offers a button that wipes progress and
 * the saved learning position. onCreate creates both stores before buildInterface reads from them,
 * so the layout is built once with the values current at that moment. onResume checks
 * MembershipStore each time the screen comes to the front and closes it with a toast when there is
 * no active membership. After a confirmed reset the activity recreates itself so every figure is
 * read again from the emptied stores.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.ui.Ui;

import java.util.Map;

public final class StatisticsActivity extends Activity {
    /**
     * Kept as fields because the reset dialog's callback still needs both stores long after
     * onCreate has returned.
     */
    private ProgressStore progressStore;
    private LearningPositionStore positionStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressStore = new ProgressStore(this);
        positionStore = new LearningPositionStore(this);
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume rather than only at creation. A membership that lapses,
        // or a logout done on another screen, therefore closes this one when the user comes back
        // to it.
        if (!new MembershipStore(this).isActive()) {
            Toast.makeText(this, "此版块需开通会员", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.toolbar(this, "学习统计"));

        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 28));
        scrollView.addView(content);

        // Six cards fill a two-column grid as three rows. Each call passes its own row and column,
        // so reordering the calls does not move a card, but changing the indices does.
        GridLayout metrics = new GridLayout(this);
        metrics.setColumnCount(2);
        addMetric(metrics, "累计答题", String.valueOf(progressStore.answeredCount()), 0, 0);
        addMetric(metrics, "答对题数", String.valueOf(progressStore.correctCount()), 0, 1);
        addMetric(metrics, "正确率", progressStore.accuracyPercent() + "%", 1, 0);
        // The wrong-answer and favourite totals are the sizes of the stored id collections, so
        // each question counts once however often it was missed or starred.
        addMetric(metrics, "当前错题", String.valueOf(progressStore.wrongQuestionIds().size()), 1, 1);
        addMetric(metrics, "收藏题目", String.valueOf(progressStore.favoriteQuestionIds().size()), 2, 0);
        addMetric(metrics, "题库总量", String.valueOf(QuestionRepository.get(this).allQuestions().size()), 2, 1);
        content.addView(metrics);

        TextView levelsTitle = Ui.text(this, "题库概览", 21, Color.WHITE, true);
        content.addView(levelsTitle);
        Ui.setMargins(levelsTitle, 0, 24, 0, 10);
        // Adds one row per level entry, in the map's own iteration order. The level name takes all
        // spare width through weight 1, which pushes the end-aligned count to the right edge.
        for (Map.Entry<String, Integer> item : QuestionRepository.get(this).levelCounts().entrySet()) {
            LinearLayout row = new LinearLayout(this);
            row.setPadding(Ui.dp(this, 15), Ui.dp(this, 13), Ui.dp(this, 15), Ui.dp(this, 13));
            row.setBackground(Ui.rounded(Ui.CARD, 13, 0x667A8EA8, 1, this));
            TextView type = Ui.text(this, item.getKey(), 17, Color.WHITE, true);
            TextView count = Ui.text(this, item.getValue() + " 题", 17, Color.WHITE, true);
            count.setGravity(Gravity.END);
            row.addView(type, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(count);
            content.addView(row);
            Ui.setMargins(row, 0, 0, 0, 8);
        }

        Button reset = Ui.button(this, "清空学习记录", 17);
        reset.setTextColor(Ui.INCORRECT);
        reset.setOnClickListener(view -> confirmReset());
        content.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        Ui.setMargins(reset, 0, 18, 0, 0);
        // Height 0 with weight 1 lets the scroll view take whatever height the toolbar leaves, so
        // a long level list scrolls instead of running off the screen.
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void addMetric(GridLayout parent, String label, String value, int row, int column) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18));
        card.setBackground(Ui.rounded(Ui.CARD, 16, Color.WHITE, 1, this));
        TextView number = Ui.text(this, value, 30, Color.WHITE, true);
        TextView title = Ui.text(this, label, 14, Ui.SECONDARY, false);
        number.setGravity(Gravity.CENTER);
        title.setGravity(Gravity.CENTER);
        card.addView(number);
        card.addView(title);

        // Width 0 plus weight 1 on both specs makes the two columns split the grid width equally,
        // whatever text each card holds.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(row, 1.0f), GridLayout.spec(column, 1.0f));
        params.width = 0;
        params.height = Ui.dp(this, 112);
        // Margins only open gaps between cards. A left-column card gets 5dp on its right and a
        // right-column card 5dp on its left, giving a 10dp gap. Rows after the first get 9dp on
        // top, so the outer edges line up with the page padding.
        params.setMargins(column == 0 ? 0 : Ui.dp(this, 5), row == 0 ? 0 : Ui.dp(this, 9),
                column == 0 ? Ui.dp(this, 5) : 0, 0);
        parent.addView(card, params);
    }

    private void confirmReset() {
        new AlertDialog.Builder(this)
                .setTitle("清空学习记录")
                .setMessage("将删除答题统计、错题、收藏和上次学习位置。此操作无法撤销。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    // Progress is cleared before the position, then recreate() runs onCreate again
                    // so the cards show the emptied values. The negative button only dismisses the
                    // dialog and changes nothing.
                    progressStore.reset();
                    positionStore.clear();
                    recreate();
                })
                .show();
    }
}
