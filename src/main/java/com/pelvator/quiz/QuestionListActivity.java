/*
 * Lists either the wrong questions or the favourites from ProgressStore, chosen by the list_kind
 * extra, showing each stem with its correct options. onCreate builds only the empty scrolling
 * frame. onResume repeats the membership check each time the screen comes back, closing it for
 * non-members, and otherwise rebuilds the rows. Tapping a row opens PracticeActivity on the whole
 * listed set, starting at that question.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.model.Question;
import com.pelvator.quiz.ui.Ui;

import java.util.List;

/** The wrong-question list ("wrong") or the favourites ("favorite"), for members. */
public final class QuestionListActivity extends Activity {
    private boolean favorites;
    private String title;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any list_kind other than "favorite", including none, shows the wrong list.
        favorites = "favorite".equals(getIntent().getStringExtra("list_kind"));
        title = favorites ? "收藏夹" : "错题记录";
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.toolbar(this, title));
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 28));
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so the check repeats each time the screen
        // comes back.
        if (!new MembershipStore(this).isActive()) {
            Toast.makeText(this, "此版块需开通会员", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Read again on every return, since practice changes both lists.
        render();
    }

    private void render() {
        list.removeAllViews();
        ProgressStore progressStore = new ProgressStore(this);
        // Ids stay in stored order: the most recent wrong answer is last, and favourites follow
        // the order they were added.
        List<Integer> ids = favorites ? progressStore.favoriteQuestionIds() : progressStore.wrongQuestionIds();
        int[] idArray = new int[ids.size()];
        for (int i = 0; i < idArray.length; i++) idArray[i] = ids.get(i);
        // Ids no longer in the bank are dropped here, so the empty notice can appear even when
        // stored ids exist.
        List<Question> questions = QuestionRepository.get(this).questionsWithIds(idArray);
        if (questions.isEmpty()) {
            TextView empty = Ui.text(this, favorites ? "暂无收藏" : "暂无错题", 18, Ui.SECONDARY, true);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 180)));
            return;
        }
        // Only the ids that resolved are passed to practice, so its list and count match the rows
        // shown.
        int[] listed = new int[questions.size()];
        for (int i = 0; i < listed.length; i++) listed[i] = questions.get(i).id;
        for (Question question : questions) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
            row.setBackground(Ui.rounded(Ui.CARD, 15, 0x887A8EA8, 1, this));
            row.addView(Ui.text(this, question.stem, 17, 0xFFFFFFFF, true));
            StringBuilder answer = new StringBuilder("正确答案：");
            for (char letter : question.answer.toCharArray()) {
                // Each answer letter indexes options from 'A'; e.g. "BD" appends options 1 and 3.
                // trim later drops the trailing spaces.
                answer.append(letter).append(". ").append(question.options.get(letter - 'A')).append("  ");
            }
            row.addView(Ui.text(this, answer.toString().trim(), 14, Ui.CORRECT, false));
            row.setOnClickListener(view -> startActivity(new Intent(this, PracticeActivity.class)
                    .putExtra("question_ids", listed)
                    .putExtra("mode_title", title)
                    .putExtra("level_group", QuestionRepository.groupOf(question.level))
                    .putExtra("start_id", question.id)));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.setMargins(row, 0, 0, 0, 10);
        }
    }
}
