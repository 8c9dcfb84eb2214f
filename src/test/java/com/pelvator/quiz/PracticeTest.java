/*
 * Robolectric tests of practice runs: judging single-choice, true/false and multiple-choice
 * answers, recording progress and favourites, saving and resuming the position, the question-count
 * setting and the member-only lists. A run starts either from home, whose started intent the test
 * opens as a PracticeActivity, or from an intent built by practice. Robolectric gives each test
 * fresh preferences, so progress starts at zero.
 */
package com.pelvator.quiz;

import static com.pelvator.quiz.TestSupport.find;
import static com.pelvator.quiz.TestSupport.next;
import static com.pelvator.quiz.TestSupport.open;
import static com.pelvator.quiz.TestSupport.screen;
import static com.pelvator.quiz.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.ui.Ui;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an intent for a junior-group run over the given ids. startId is a question id, not an
     * index: practice(2, 1, 2) opens on the second of two questions.
     */
    private static Intent practice(int startId, int... ids) {
        return new Intent(RuntimeEnvironment.getApplication(), PracticeActivity.class)
                .putExtra("question_ids", ids).putExtra("mode_title", "初级工练习")
                .putExtra("level_group", "初级工").putExtra("start_id", startId);
    }

    /**
     * Reads an option's fill colour from its GradientDrawable background, to see how the screen
     * marked that option.
     */
    private static int fill(Activity activity, String text) {
        return ((GradientDrawable) find(activity, text).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void practiceFromHomeJudgesAndRecordsAnswers() {
        MainActivity home = open(MainActivity.class);
        tap(home, "开始初级工练习");
        // Home only starts the intent, so the test opens it itself.
        PracticeActivity practice = open(PracticeActivity.class, next(home));
        assertTrue(screen(practice).contains("单选题\n1 / 3\n钻井液的主要作用不包括"));
        tap(practice, "提高钻头本身的硬度");
        assertTrue(screen(practice).contains("回答正确"));
        // The two skips move from question 1 to question 3 without answering question 2. That
        // leaves two answers, one right and one wrong, with [3] as the wrong list.
        tap(practice, "下一题");
        tap(practice, "下一题");
        tap(practice, "B. 错误");
        assertTrue(screen(practice).contains("回答错误，正确答案：A"));
        // After a wrong pick, the right option takes the correct colour and the chosen option
        // takes the incorrect colour.
        assertEquals(Ui.CORRECT, fill(practice, "A. 正确"));
        assertEquals(Ui.INCORRECT, fill(practice, "B. 错误"));
        ProgressStore progress = new ProgressStore(context);
        assertEquals(2, progress.answeredCount());
        assertEquals(1, progress.correctCount());
        assertEquals(Arrays.asList(3), progress.wrongQuestionIds());
    }

    @Test
    public void multipleChoiceWaitsForSubmitAndRefusesAnEmptyOne() {
        PracticeActivity practice = open(PracticeActivity.class, practice(2, 2));
        ProgressStore progress = new ProgressStore(context);
        tap(practice, "提交答案");
        assertEquals("请至少选择一个选项", ShadowToast.getTextOfLatestToast());
        tap(practice, "转盘");
        tap(practice, "水龙头");
        tap(practice, "顶部驱动装置");
        // Selecting options records nothing. Only submit counts the answer, and it then hides its
        // own button; find also sees hidden views, which lets this check work.
        assertEquals(0, progress.answeredCount());
        tap(practice, "提交答案");
        assertEquals(1, progress.correctCount());
        assertFalse(find(practice, "提交答案").isShown());
    }

    @Test
    public void starTogglesTheFavourite() {
        PracticeActivity practice = open(PracticeActivity.class, practice(1, 1));
        ProgressStore progress = new ProgressStore(context);
        // Once the question is favourited the star label changes, so each tap finds the other
        // label.
        tap(practice, "☆");
        assertTrue(progress.isFavorite(1));
        tap(practice, "★");
        assertFalse(progress.isFavorite(1));
    }

    @Test
    public void leavingSavesThePositionAndHomeContinuesThere() {
        MainActivity home = open(MainActivity.class);
        tap(home, "开始初级工练习");
        ActivityController<PracticeActivity> run =
                Robolectric.buildActivity(PracticeActivity.class, next(home)).setup();
        tap(run.get(), "下一题");
        // Pausing and stopping the screen saves the position, here question 2 after one skip.
        run.pause().stop();
        assertEquals(2, new LearningPositionStore(context).load().currentQuestionId);

        MainActivity again = open(MainActivity.class);
        assertTrue(screen(again).contains("继续初级工练习"));
        // Moves the simulated clock 300 ms before reading the intent home started, which carries
        // the saved question and the full id list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent resumed = next(again);
        assertEquals(2, resumed.getIntExtra("start_id", 0));
        assertArrayEquals(new int[] {1, 2, 3}, resumed.getIntArrayExtra("question_ids"));
    }

    @Test
    public void finishingTheLastQuestionClearsThePosition() {
        ActivityController<PracticeActivity> run =
                Robolectric.buildActivity(PracticeActivity.class, practice(2, 1, 2)).setup();
        assertTrue(screen(run.get()).contains("2 / 2"));
        tap(run.get(), "完成练习");
        assertTrue(run.get().isFinishing());
        // Destroying the finished screen must leave no saved position.
        run.pause().stop().destroy();
        assertNull(new LearningPositionStore(context).load());
    }

    @Test
    public void questionCountLimitsTheRun() {
        // Sets the limit to 2, so the run takes the group's first two ids in order instead of all
        // three.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("question_count", 2).apply();
        MainActivity home = open(MainActivity.class);
        tap(home, "开始初级工练习");
        assertArrayEquals(new int[] {1, 2}, next(home).getIntArrayExtra("question_ids"));
    }

    @Test
    public void wrongListShowsTheQuestionAndOpensPracticeOnIt() throws Exception {
        TestSupport.signIn(context, true);
        // Question 6 belongs to the mid group, and the list passes that group on when it opens
        // practice on the question.
        new ProgressStore(context).recordAnswer(6, false);
        QuestionListActivity list = open(QuestionListActivity.class,
                new Intent(context, QuestionListActivity.class).putExtra("list_kind", "wrong"));
        assertTrue(screen(list).contains("错题记录\n钻井液密度越高，机械钻速一般越快。\n正确答案：B. 错误"));
        // Taps the row by part of its question text.
        tap(list, "机械钻速");
        Intent opened = next(list);
        assertEquals(6, opened.getIntExtra("start_id", 0));
        assertEquals("中级工", opened.getStringExtra("level_group"));
    }

    @Test
    public void freeUserIsTurnedAwayFromTheLists() {
        QuestionListActivity list = open(QuestionListActivity.class,
                new Intent(context, QuestionListActivity.class).putExtra("list_kind", "favorite"));
        // Without a sign-in, the list closes itself at once and shows the members-only toast.
        assertTrue(list.isFinishing());
        assertEquals("此版块需开通会员", ShadowToast.getTextOfLatestToast());
    }
}
