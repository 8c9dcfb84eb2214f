/*
 * Robolectric tests of the home, settings, legal, statistics, practical and short-answer screens,
 * covering what free, signed-in and member users are shown or refused. Texts are compared through
 * TestSupport.screen, which puts one visible view on each line. That lets one assertion check
 * several neighbouring labels in view order. Member state comes from signIn, which pays an order
 * on the test server and syncs it.
 */
package com.pelvator.quiz;

import static com.pelvator.quiz.TestSupport.dialog;
import static com.pelvator.quiz.TestSupport.dialogText;
import static com.pelvator.quiz.TestSupport.idle;
import static com.pelvator.quiz.TestSupport.next;
import static com.pelvator.quiz.TestSupport.open;
import static com.pelvator.quiz.TestSupport.press;
import static com.pelvator.quiz.TestSupport.screen;
import static com.pelvator.quiz.TestSupport.signIn;
import static com.pelvator.quiz.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.data.QuestionRepository;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the menu, clicks an item by index in the list dialog it shows, and runs pending
     * main-thread work so the choice takes effect.
     */
    private static void menu(MainActivity home, int item) {
        tap(home, "☰");
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void lockedLevelsPromptByLoginStateAndKeepTheSelection() throws Exception {
        MainActivity home = open(MainActivity.class);
        assertTrue(screen(home).contains("中级工\n会员解锁"));
        // A signed-out tap on a locked level prompts for login and leaves the junior level
        // selected.
        tap(home, "中级工");
        assertTrue(dialogText().startsWith("请先登录"));
        assertTrue(screen(home).contains("开始初级工练习"));
        signIn(context, false);
        // Once signed in without membership, the prompt switches to the members-only one.
        tap(home, "高级工");
        assertTrue(dialogText().startsWith("会员专享内容"));
        assertTrue(screen(home).contains("开始初级工练习"));
    }

    @Test
    public void memberSelectionIsRememberedAfterARestart() throws Exception {
        signIn(context, true);
        // A new home screen still shows the chosen level, so the choice is persisted.
        tap(open(MainActivity.class), "高级工");
        assertTrue(screen(open(MainActivity.class)).contains("开始高级工练习"));
    }

    @Test
    public void helpExplainsTheLevels() {
        tap(open(MainActivity.class), "?");
        assertTrue(dialogText().contains("使用帮助\n1. 初级工题库可免费使用。"));
        assertTrue(dialogText().contains("“技师与高级技师”入口包含两个等级"));
    }

    @Test
    public void menuIsForMembersOnly() throws Exception {
        MainActivity free = open(MainActivity.class);
        // Items 0 to 2 start random practice, favourites and statistics. For a free user each one
        // prompts for login and starts nothing.
        for (int item = 0; item < 3; item++) {
            menu(free, item);
            assertTrue(dialogText().startsWith("请先登录"));
            assertNull(next(free));
        }
        signIn(context, true);
        MainActivity home = open(MainActivity.class);
        menu(home, 0);
        Intent random = next(home);
        assertEquals("随机练习", random.getStringExtra("mode_title"));
        int[] ids = random.getIntArrayExtra("question_ids");
        // After sorting, the smallest of the 3 random ids must equal the junior group's first id.
        Arrays.sort(ids);
        assertEquals(3, ids.length);
        assertEquals(QuestionRepository.get(context).questionsForGroup("初级工").get(0).id, ids[0]);
        menu(home, 1);
        assertEquals("favorite", next(home).getStringExtra("list_kind"));
        menu(home, 2);
        assertEquals(StatisticsActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void settingsStoreTheCountClearDataAndOpenLegalTexts() {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, "每次练习题数");
        // Item 0 of the count dialog stores 20, and the row's summary updates to match.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(20, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("question_count", 0));
        assertTrue(screen(settings).contains("每次练习题数\n每次 20 题"));

        ProgressStore progress = new ProgressStore(context);
        progress.recordAnswer(1, false);
        // Saves a position so the test can see that clearing drops the position as well as the
        // progress.
        new LearningPositionStore(context).save(QuestionRepository.get(context).allQuestions(), 0, "练习", "初级工");
        tap(settings, "清空学习数据");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, progress.answeredCount());
        assertNull(new LearningPositionStore(context).load());

        // Each row pairs a settings entry with text its legal page must contain; each page starts
        // with the back arrow and then its title.
        String[][] rows = {{"隐私政策", "石油钻井工隐私政策"}, {"用户协议", "石油钻井工用户协议"}, {"第三方 SDK 清单", "支付宝支付 SDK"}};
        for (String[] row : rows) {
            tap(settings, row[0]);
            String shown = screen(open(LegalActivity.class, next(settings)));
            assertTrue(shown.startsWith("‹\n" + row[0] + "\n"));
            assertTrue(shown.contains(row[1]));
        }
    }

    @Test
    public void unknownOrMissingLegalDocumentFallsBackToPrivacy() {
        // An unknown document key and an intent with no key both show the privacy policy.
        Intent[] intents = {LegalActivity.intent(context, "cookies"), new Intent(context, LegalActivity.class)};
        for (Intent intent : intents) {
            assertTrue(screen(open(LegalActivity.class, intent)).startsWith("‹\n隐私政策\n石油钻井工隐私政策"));
        }
    }

    @Test
    public void statisticsShowAndResetProgressForMembers() throws Exception {
        ProgressStore progress = new ProgressStore(context);
        // Recorded before sign-in; the data stays and is shown once the user is a member.
        progress.recordAnswer(1, true);
        progress.recordAnswer(2, false);
        progress.toggleFavorite(3);
        StatisticsActivity away = open(StatisticsActivity.class);
        assertTrue(away.isFinishing());
        assertEquals("此版块需开通会员", ShadowToast.getTextOfLatestToast());

        signIn(context, true);
        StatisticsActivity stats = open(StatisticsActivity.class);
        String shown = screen(stats);
        // Expected figures: 2 answered and 1 right gives 1/2 = 50%, with 1 wrong and 1 favourite.
        // The bank holds 15 questions, 3 for each of 5 levels.
        assertTrue(shown.contains("2\n累计答题\n1\n答对题数\n50%\n正确率\n1\n当前错题\n1\n收藏题目\n15\n题库总量"));
        assertTrue(shown.contains("初级工\n3 题\n中级工\n3 题\n高级工\n3 题\n技师\n3 题\n高级技师\n3 题"));
        // Clearing after the confirm empties both the counts and the favourites.
        tap(stats, "清空学习记录");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, progress.answeredCount());
        assertTrue(progress.favoriteQuestionIds().isEmpty());
    }

    @Test
    public void practicalProjectsSwitchLevelAndToggleSteps() throws Exception {
        signIn(context, true);
        PracticalActivity practical = open(PracticalActivity.class);
        String shown = screen(practical);
        assertTrue(shown.contains("初级工实操项目（2项）\n项目1：钻井液密度的测量\n建议时间：10分钟\n"));
        assertTrue(shown.contains("项目2：井口工具的检查与保养\n点击查看实操步骤"));
        // Switching level redraws the project list for the mid group.
        tap(practical, "中级工");
        assertTrue(screen(practical).contains("中级工实操项目（2项）\n项目1：钻进工况下的关井操作"));
        // Tapping a project's title opens its steps, and a second tap closes them.
        tap(practical, "钻进工况下的关井操作");
        assertTrue(screen(practical).contains("点击收起实操步骤\n1. 发出报警信号。"));
        tap(practical, "钻进工况下的关井操作");
        assertFalse(screen(practical).contains("发出报警信号"));
    }

    @Test
    public void shortAnswersListBothGroupsAndRevealAnswers() throws Exception {
        signIn(context, true);
        ShortAnswerActivity answers = open(ShortAnswerActivity.class);
        assertTrue(screen(answers).contains("共 2 题\n1. 简述钻井液的主要作用。"));
        // The combined group lists its own questions; tapping one reveals its reference answer and
        // tapping again hides it.
        tap(answers, "技师与高级技师");
        assertTrue(screen(answers).contains("1. 简述司钻法压井的基本步骤。\n点击查看参考答案\n2."));
        tap(answers, "司钻法");
        assertTrue(screen(answers).contains("点击收起参考答案\n参考答案\n第一循环周"));
        tap(answers, "司钻法");
        assertFalse(screen(answers).contains("参考答案\n第一循环周"));
    }

    @Test
    public void loggedOutMembershipCentreSendsToSignIn() {
        MembershipActivity centre = open(MembershipActivity.class);
        assertTrue(screen(centre).contains("登录后开通会员，初级工永久免费"));
        assertFalse(screen(centre).contains("退出登录"));
        // For a signed-out user, the join button leads to the account screen.
        tap(centre, "立即开通");
        assertEquals(AccountActivity.class.getName(), next(centre).getComponent().getClassName());
    }
}
