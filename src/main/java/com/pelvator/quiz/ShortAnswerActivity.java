/*
 * Lists the short-answer questions of one of two groups as cards whose reference answers start
 * hidden and toggle on tap. onCreate builds the static layout and then selects the first group.
 * Each group button calls selectGroup, which restyles the buttons and rebuilds the list from
 * QuestionRepository. On every resume the screen shows a toast and finishes unless MembershipStore
 * reports an active membership.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.model.ShortAnswer;
import com.pelvator.quiz.ui.Ui;

import java.util.List;

/** Short-answer bank with reference answers hidden until explicitly requested. */
public final class ShortAnswerActivity extends Activity {
    /**
     * These strings are both the button labels and the keys passed to repository.shortAnswers;
     * groupButtons is sized from this array and matches its indexes.
     */
    private static final String[] GROUPS = {"高级", "技师与高级技师"};

    private QuestionRepository repository;
    private final Button[] groupButtons = new Button[GROUPS.length];
    private LinearLayout listContainer;
    private String selectedGroup = GROUPS[0];

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be set before selectGroup runs, because renderQuestions queries it.
        repository = QuestionRepository.get(this);
        buildInterface();
        // Runs after buildInterface, since selectGroup needs groupButtons and listContainer to
        // exist.
        selectGroup(GROUPS[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, including the first one right after onCreate has already
        // rendered the list, and again whenever the user comes back to this screen.
        if (!new MembershipStore(this).isActive()) {
            Toast.makeText(this, "此版块需开通会员", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void buildInterface() {
        FrameLayout stage = Ui.background(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Ui.toolbar(this, "简答题"));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 10),
                Ui.dp(this, 18), Ui.dp(this, 28));
        scroll.addView(content);

        TextView hint = Ui.text(
                this, "先独立思考，再点击题目查看参考答案。",
                15, Ui.SECONDARY, false);
        content.addView(hint);
        Ui.setMargins(hint, 0, 0, 0, 12);

        LinearLayout groups = new LinearLayout(this);
        groups.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < GROUPS.length; index++) {
            String group = GROUPS[index];
            Button button = Ui.button(this, group, 19);
            button.setMaxLines(2);
            Ui.autoSize(button, 13, 19);
            // group is a fresh local in each iteration, so each listener captures its own group
            // name.
            button.setOnClickListener(view -> selectGroup(group));
            groups.addView(button, new LinearLayout.LayoutParams(
                    0, Ui.dp(this, 52), 1));
            // Only buttons after the first get a left margin, giving an 8dp gap between buttons
            // and none at the start.
            if (index > 0) {
                Ui.setMargins(button, 8, 0, 0, 0);
            }
            groupButtons[index] = button;
        }
        content.addView(groups);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer);
        Ui.setMargins(listContainer, 0, 18, 0, 0);

        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        stage.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(stage);
    }

    /**
     * Restyles every button from the chosen group: the match gets the primary fill with a white,
     * thicker stroke, and the others revert to card style. Tapping the second group, for example,
     * highlights index 1 and resets index 0, then rebuilds the list.
     */
    private void selectGroup(String group) {
        selectedGroup = group;
        for (int index = 0; index < groupButtons.length; index++) {
            boolean selected = GROUPS[index].equals(group);
            groupButtons[index].setBackground(Ui.rounded(
                    selected ? Ui.PRIMARY : Ui.CARD, 14,
                    selected ? Color.WHITE : 0x667A8EA8,
                    selected ? 2 : 1, this));
        }
        renderQuestions();
    }

    private void renderQuestions() {
        // Clears the previous group's count line, cards and empty placeholder before adding the
        // new ones.
        listContainer.removeAllViews();
        List<ShortAnswer> questions = repository.shortAnswers(selectedGroup);
        TextView count = Ui.text(
                this, "共 " + questions.size() + " 题", 14,
                Ui.SECONDARY, false);
        listContainer.addView(count);
        Ui.setMargins(count, 0, 0, 0, 10);

        // Numbering starts at 1 for display. Each rebuild creates new answer views hidden with
        // GONE, so switching groups collapses every answer again.
        for (int index = 0; index < questions.size(); index++) {
            ShortAnswer item = questions.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(this, 15), Ui.dp(this, 15),
                    Ui.dp(this, 15), Ui.dp(this, 15));
            row.setBackground(Ui.rounded(Ui.CARD, 15, 0x887A8EA8, 1, this));

            TextView question = Ui.text(
                    this, (index + 1) + ". " + item.question,
                    18, Color.WHITE, true);
            TextView toggle = Ui.text(
                    this, "点击查看参考答案", 13, Color.WHITE, false);
            TextView answer = Ui.text(
                    this, "参考答案\n" + item.answer, 16,
                    Ui.SECONDARY, false);
            answer.setPadding(0, Ui.dp(this, 12), 0, 0);
            answer.setVisibility(View.GONE);

            row.addView(question);
            row.addView(toggle);
            row.addView(answer);
            // The lambda captures this row's own answer and toggle views, so each card expands
            // independently. The new state is the opposite of the answer's current visibility.
            row.setOnClickListener(view -> {
                boolean visible = answer.getVisibility() != View.VISIBLE;
                answer.setVisibility(visible ? View.VISIBLE : View.GONE);
                toggle.setText(visible
                        ? "点击收起参考答案" : "点击查看参考答案");
            });
            listContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.setMargins(row, 0, 0, 0, 10);
        }

        // An empty group still shows the "共 0 题" count line above this 180dp centred placeholder;
        // -1 is MATCH_PARENT width.
        if (questions.isEmpty()) {
            TextView empty = Ui.text(
                    this, "该分类暂无简答题", 18, Ui.SECONDARY, true);
            empty.setGravity(Gravity.CENTER);
            listContainer.addView(empty, new LinearLayout.LayoutParams(
                    -1, Ui.dp(this, 180)));
        }
    }
}
