/*
 * Runs a practice session over the question ids passed in the intent, showing one question at a
 * time at index. choose collects picks. judge freezes the picks into judged under the current
 * index and records the result in ProgressStore. render redraws the whole screen from index, picks
 * and judged. Each pause saves the position through LearningPositionStore until the last question
 * is finished, and then the position is cleared instead. Judged answers live only in this
 * instance, so going back to a question shows its earlier result without recording it again.
 */
package com.pelvator.quiz;

import android.app.Activity;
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

import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.model.Question;
import com.pelvator.quiz.ui.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Answers a list of questions one at a time. Single-choice and true/false questions are judged on
 * tap, multiple-choice ones on submit; every judged answer is recorded in ProgressStore.
 */
public final class PracticeActivity extends Activity {
    private ProgressStore progressStore;
    private LearningPositionStore positionStore;
    private List<Question> questions;
    private String modeTitle;
    private String group;
    /**
     * Kept within the list: render disables previous at 0, and next ends the run instead of moving
     * past the last question.
     */
    private int index;
    /** Set once the last question is finished, so leaving no longer saves the position. */
    private boolean completed;
    /** The options chosen for each judged question, by list index, kept for going back. */
    private final Map<Integer, Set<Integer>> judged = new HashMap<>();
    /** Options picked on the current multiple-choice question before it is submitted. */
    private final Set<Integer> picks = new TreeSet<>();
    private Button star;
    private TextView position;
    private TextView type;
    private TextView stem;
    private TextView feedback;
    private LinearLayout options;
    private Button submit;
    private Button previous;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressStore = new ProgressStore(this);
        positionStore = new LearningPositionStore(this);
        int[] ids = getIntent().getIntArrayExtra("question_ids");
        // A missing id array gives an empty run. Ids unknown to the bank are dropped, so the list
        // may be shorter than the ids passed in.
        questions = QuestionRepository.get(this).questionsWithIds(ids == null ? new int[0] : ids);
        modeTitle = getIntent().getStringExtra("mode_title");
        group = getIntent().getStringExtra("level_group");
        // Nothing is built for an empty run; the activity just closes with a short notice.
        if (questions.isEmpty()) {
            Toast.makeText(this, "暂无题目", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The start question may be missing from the list, e.g. after the question count changed;
        // the run then opens on the first question.
        int startId = getIntent().getIntExtra("start_id", questions.get(0).id);
        // If an id appears twice, the later position wins.
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).id == startId) index = i;
        }
        buildInterface();
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers leaving by back, home or another screen. After completion the cleared
        // position is not written again.
        if (!completed) positionStore.save(questions, index, modeTitle, group);
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = Ui.toolbar(this, modeTitle);
        // The star sits at the end of the toolbar; render sets its glyph from the stored favourite
        // state.
        star = Ui.button(this, "☆", 24);
        star.setBackgroundColor(0);
        star.setTextColor(Ui.GOLD);
        star.setContentDescription("收藏");
        star.setOnClickListener(view -> toggleFavorite());
        toolbar.addView(star, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        page.addView(toolbar);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 24));
        scroll.addView(content);
        LinearLayout header = new LinearLayout(this);
        type = Ui.text(this, "", 14, Ui.GOLD, true);
        position = Ui.text(this, "", 14, Ui.SECONDARY, false);
        header.addView(type, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(position);
        content.addView(header);
        stem = Ui.text(this, "", 19, 0xFFFFFFFF, true);
        content.addView(stem);
        Ui.setMargins(stem, 0, 10, 0, 18);
        options = new LinearLayout(this);
        options.setOrientation(LinearLayout.VERTICAL);
        content.addView(options);
        submit = Ui.button(this, "提交答案", 16);
        submit.setBackground(Ui.rounded(Ui.SELECTED, 14, 0, 0, this));
        // Only multiple-choice questions show this button; render hides it for other types and
        // once a question is judged.
        submit.setOnClickListener(view -> {
            if (picks.isEmpty()) {
                Toast.makeText(this, "请至少选择一个选项", Toast.LENGTH_SHORT).show();
            } else {
                judge();
            }
        });
        content.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 46)));
        feedback = Ui.text(this, "", 16, Ui.SECONDARY, true);
        content.addView(feedback);
        Ui.setMargins(feedback, 0, 12, 0, 0);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 24));
        previous = Ui.button(this, "上一题", 16);
        previous.setOnClickListener(view -> move(-1));
        next = Ui.button(this, "下一题", 16);
        next.setBackground(Ui.rounded(Ui.PRIMARY, 14, 0, 0, this));
        // On the last question this button ends the run. completed stops onPause from saving again
        // after the clear.
        next.setOnClickListener(view -> {
            if (index < questions.size() - 1) {
                move(1);
                return;
            }
            completed = true;
            positionStore.clear();
            finish();
        });
        bar.addView(previous, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        Ui.setMargins(next, 10, 0, 0, 0);
        page.addView(bar);
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * Unsubmitted picks are dropped on moving, so coming back to an unjudged multiple-choice
     * question starts it afresh.
     */
    private void move(int step) {
        picks.clear();
        index += step;
        render();
    }

    /**
     * Re-rendering refreshes the star glyph; picks and judged stay as they were.
     */
    private void toggleFavorite() {
        boolean added = progressStore.toggleFavorite(questions.get(index).id);
        Toast.makeText(this, added ? "已加入收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
        render();
    }

    private void render() {
        Question question = questions.get(index);
        boolean multiple = Question.MULTIPLE.equals(question.type);
        // Non-null only for a judged question. It switches the options from pick colours to answer
        // colours and hides submit.
        Set<Integer> chosen = judged.get(index);
        position.setText((index + 1) + " / " + questions.size());
        type.setText(question.type);
        stem.setText(question.stem);
        star.setText(progressStore.isFavorite(question.id) ? "★" : "☆");
        options.removeAllViews();
        for (int i = 0; i < question.options.size(); i++) {
            Button option = Ui.button(this, (char) ('A' + i) + ". " + question.options.get(i), 16);
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Before judging, a picked option is shown in PRIMARY.
            int fill = picks.contains(i) ? Ui.PRIMARY : Ui.CARD;
            if (chosen != null) {
                // After judging, every correct option is CORRECT whatever was chosen, a wrongly
                // chosen one is INCORRECT, and the rest are plain. Example: answer "AC" and chosen
                // {0, 1} give A correct, B incorrect, C correct, D plain.
                fill = question.answer.indexOf('A' + i) >= 0 ? Ui.CORRECT
                        : chosen.contains(i) ? Ui.INCORRECT : Ui.CARD;
            }
            option.setBackground(Ui.rounded(fill, 12, Ui.DIVIDER, 1, this));
            // choice copies i because the click lambda needs an effectively final value.
            int choice = i;
            option.setOnClickListener(view -> choose(choice, multiple));
            options.addView(option, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.setMargins(option, 0, 0, 0, 10);
        }
        submit.setVisibility(multiple && chosen == null ? View.VISIBLE : View.GONE);
        if (chosen == null) {
            feedback.setText("");
        } else if (letters(chosen).equals(question.answer)) {
            feedback.setText("回答正确");
            feedback.setTextColor(Ui.CORRECT);
        } else {
            feedback.setText("回答错误，正确答案：" + question.answer);
            feedback.setTextColor(Ui.INCORRECT);
        }
        previous.setEnabled(index > 0);
        next.setText(index == questions.size() - 1 ? "完成练习" : "下一题");
    }

    private void choose(int choice, boolean multiple) {
        // A judged question ignores taps, so each list position is recorded at most once in this
        // run.
        if (judged.containsKey(index)) return;
        if (!multiple) {
            picks.clear();
            picks.add(choice);
            judge();
        } else {
            // Tapping a picked option again unpicks it.
            if (!picks.remove(choice)) picks.add(choice);
            render();
        }
    }

    private void judge() {
        Question question = questions.get(index);
        // A copy is stored because picks is cleared and reused for the next question.
        Set<Integer> chosen = new TreeSet<>(picks);
        picks.clear();
        judged.put(index, chosen);
        // The answer is recorded once, at judging; render then reads judged to show the result.
        progressStore.recordAnswer(question.id, letters(chosen).equals(question.answer));
        render();
    }

    /** Option indexes in ascending order as answer letters, e.g. {0, 2} gives "AC". */
    private static String letters(Set<Integer> chosen) {
        StringBuilder letters = new StringBuilder();
        for (int choice : chosen) letters.append((char) ('A' + choice));
        return letters.toString();
    }
}
