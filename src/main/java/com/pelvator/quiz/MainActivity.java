/*
 * Builds the home screen of a quiz app entirely in code. It lets the user pick one of four level
 * groups, start or resume practice, and open the list, practical, short-answer, statistics,
 * settings and account screens. The chosen group is kept in the "home" preferences. Access is
 * checked through MembershipStore.canUseGroup and AccessGate, and a background MembershipSync
 * refresh on each resume re-applies those checks. The start button's label and the delayed resume
 * after a fresh launch both come from the position saved by LearningPositionStore. buildInterface
 * must run before selectGroup, because selectGroup writes to levelButtons and startButton.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.LearningPositionStore;
import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.MembershipSync;
import com.pelvator.quiz.data.ProgressStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.model.Question;
import com.pelvator.quiz.ui.Ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Order sets grid placement: index i goes to row i/2, column i%2, so index 3 lands at row 1,
     * column 1. The code also uses the first group's literal as the fallback whenever the current
     * group is refused.
     */
    private static final String[] GROUPS = {"初级工", "中级工", "高级工", "技师与高级技师"};

    private QuestionRepository repository;
    private LearningPositionStore positionStore;
    private ProgressStore progressStore;
    private AccountStore accountStore;
    private MembershipStore membershipStore;
    private SharedPreferences preferences;
    private String selectedGroup = "初级工";
    /**
     * LinkedHashMap keeps GROUPS order. makeLevelGrid fills it, and selectGroup and
     * refreshAccessState iterate it to restyle every level button.
     */
    private final Map<String, Button> levelButtons = new LinkedHashMap<>();
    private Button startButton;
    private TextView accessSummary;
    private Button accountButton;
    /**
     * Set and cleared only on the main thread (here and inside runOnUiThread), so at most one
     * refresh thread started by this activity runs at a time.
     */
    private boolean membershipSyncInFlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = QuestionRepository.get(this);
        positionStore = new LearningPositionStore(this);
        progressStore = new ProgressStore(this);
        accountStore = new AccountStore(this);
        membershipStore = new MembershipStore(this);
        preferences = getSharedPreferences("home", MODE_PRIVATE);
        selectedGroup = preferences.getString("selected_group", "初级工");
        // The stored group may no longer be allowed, for example after a membership lapses.
        // Falling back here keeps selectGroup from reaching its upgrade prompt for that stored
        // group during startup.
        if (!membershipStore.canUseGroup(selectedGroup)) {
            selectedGroup = "初级工";
        }
        // Creates startButton and fills levelButtons, both of which selectGroup uses on the next
        // line.
        buildInterface();
        selectGroup(selectedGroup);
        // A non-null bundle means the activity is being recreated, so the automatic resume runs
        // only on a first creation, 260 ms later on the main thread.
        if (savedInstanceState == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::resumeLastPosition, 260);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate assigns startButton before the first onResume, so this branch runs on every
        // resume of a built screen.
        if (startButton != null) {
            refreshAccessState();
            // Access may have changed while another screen was open. Switching to the fallback
            // group also restyles all buttons; otherwise only the label is refreshed, since
            // practice may have changed the saved position.
            if (!membershipStore.canUseGroup(selectedGroup)) {
                selectGroup("初级工");
            } else {
                updateStartButton();
            }
        }
        syncMembership();
    }

    private void syncMembership() {
        // Skipped when logged out or when a refresh is already running. Repeated resumes during a
        // slow refresh therefore start no extra threads.
        if (!accountStore.isLoggedIn() || membershipSyncInFlight) {
            return;
        }
        membershipSyncInFlight = true;
        new Thread(() -> {
            try {
                // Any exception is swallowed, so the code below still runs and re-applies whatever
                // membership is stored locally.
                MembershipSync.refresh(MainActivity.this);
            } catch (Exception ignored) {
                // Sync failures are ignored; the locally stored membership is used.
            }
            runOnUiThread(() -> {
                // Cleared before the finishing check, so a later resume can sync again even if
                // this result is discarded.
                membershipSyncInFlight = false;
                // The activity may have finished or been destroyed while the thread ran; its views
                // are then left untouched.
                if (isFinishing() || isDestroyed() || startButton == null) {
                    return;
                }
                refreshAccessState();
                if (!membershipStore.canUseGroup(selectedGroup)) {
                    selectGroup("初级工");
                } else {
                    updateStartButton();
                }
            });
        }).start();
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The vertical column stacks a weighted scroll area above a fixed start bar.
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 28));
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll area all space left above the start bar, so the
        // button stays pinned at the bottom while the content scrolls.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(makeTopBar());
        content.addView(makeAccessCard());
        content.addView(Ui.spacer(this, 22));
        content.addView(Ui.text(this, "技能等级答题练习", 18, 0xFFFFFFFF, true));
        View divider = new View(this);
        divider.setBackgroundColor(Ui.DIVIDER);
        content.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 2)));
        Ui.setMargins(divider, 0, 12, 0, 24);
        content.addView(makeLevelGrid());
        content.addView(Ui.spacer(this, 10));

        LinearLayout utility = new LinearLayout(this);
        utility.setOrientation(LinearLayout.HORIZONTAL);
        // With width 0 and weight 1 on each card, the two cards split the row in half. The 6 dp
        // left margin on the second card forms the gap.
        utility.setWeightSum(2);
        View records = utilityCard("错题记录", "会员 · 错题回顾与巩固");
        View practical = utilityCard("技术实操说明", "会员 · 标准步骤详解");
        records.setOnClickListener(v -> {
            // Opens the wrong-answer list only when AccessGate.allowPremium returns true;
            // otherwise this handler does nothing further.
            if (AccessGate.allowPremium(this)) openQuestionList("wrong");
        });
        practical.setOnClickListener(v -> {
            if (AccessGate.allowPremium(this)) {
                startActivity(new Intent(this, PracticalActivity.class));
            }
        });
        utility.addView(records, new LinearLayout.LayoutParams(0, Ui.dp(this, 132), 1));
        utility.addView(practical, new LinearLayout.LayoutParams(0, Ui.dp(this, 132), 1));
        Ui.setMargins(practical, 6, 0, 0, 0);
        content.addView(utility);

        View shortAnswer = utilityCard("简答题", "会员 · 高级与技师题库");
        shortAnswer.setOnClickListener(v -> {
            if (AccessGate.allowPremium(this)) {
                startActivity(new Intent(this, ShortAnswerActivity.class));
            }
        });
        content.addView(shortAnswer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 102)));
        Ui.setMargins(shortAnswer, 0, 12, 0, 0);

        TextView hint = Ui.text(this, "选择技能等级后开始练习，答题记录会自动保存", 13,
                Ui.SECONDARY, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint);
        Ui.setMargins(hint, 0, 20, 0, 4);

        // Created with fixed text; updateStartButton later replaces the label with the
        // group-specific continue or start wording.
        startButton = Ui.button(this, "开始练习", 18);
        startButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        startButton.setLetterSpacing(0.06f);
        startButton.setMaxLines(1);
        Ui.autoSize(startButton, 14, 18);
        startButton.setBackground(Ui.rounded(Ui.SELECTED, 26, 0, 0, this));
        startButton.setOnClickListener(v -> startSelectedPractice());
        LinearLayout start = new LinearLayout(this);
        start.setPadding(Ui.dp(this, 32), Ui.dp(this, 8), Ui.dp(this, 32), Ui.dp(this, 58));
        start.setBackgroundColor(0xFF000000);
        start.addView(startButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        column.addView(start);
        setContentView(root);
    }

    private View makeTopBar() {
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.brand_icon);
        top.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        TextView title = Ui.text(this, "石油钻井工", 20, 0xFFFFFFFF, true);
        title.setMaxLines(1);
        Ui.autoSize(title, 16, 20);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.setMargins(title, 10, 0, 4, 0);
        Button menu = topButton("☰"), help = topButton("?"), settings = topButton("⚙");
        // Kept in a field so refreshAccessState can swap its glyph between the free and member
        // symbols.
        accountButton = topButton("♙");
        menu.setContentDescription("菜单");
        help.setContentDescription("帮助");
        settings.setContentDescription("设置");
        accountButton.setContentDescription("账号与会员");
        menu.setOnClickListener(v -> showMenu());
        help.setOnClickListener(v -> showHelp());
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // The target screen is chosen at click time, so logging in or out after the screen is
        // built changes where the button leads.
        accountButton.setOnClickListener(v -> startActivity(new Intent(this, accountStore.isLoggedIn()
                ? MembershipActivity.class : AccountActivity.class)));
        top.addView(menu);
        top.addView(help);
        top.addView(settings);
        top.addView(accountButton);
        return top;
    }

    private View makeAccessCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        card.setBackground(Ui.rounded(0xFF211E17, 16, Ui.GOLD, 1, this));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.text(this, "会员学习通行证", 16, 0xFFFFFFFF, true);
        // Starts empty and is filled by the refreshAccessState call at the end of this method.
        accessSummary = Ui.text(this, "", 12, Ui.SECONDARY, false);
        text.addView(title);
        text.addView(accessSummary);
        card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button view = Ui.button(this, "查看", 13);
        view.setTextColor(Ui.GOLD);
        view.setBackground(Ui.rounded(0, 12, Ui.GOLD, 1, this));
        view.setOnClickListener(v -> startActivity(new Intent(this, accountStore.isLoggedIn()
                ? MembershipActivity.class : AccountActivity.class)));
        card.addView(view, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 40)));
        Ui.setMargins(card, 0, 14, 0, 0);
        // Runs after makeTopBar has assigned accountButton, so the icon is set here too.
        // levelButtons is still empty at this point, so its loop does nothing.
        refreshAccessState();
        return card;
    }

    private Button topButton(String label) {
        Button button = Ui.button(this, label, 24);
        // Clearing the background and minimum widths lets the fixed 42 dp width hold the single
        // glyph.
        button.setBackgroundColor(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(Ui.dp(this, 7), 0, Ui.dp(this, 7), 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 48)));
        return button;
    }

    private View makeLevelGrid() {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setRowCount(2);
        for (int i = 0; i < GROUPS.length; i++) {
            String group = GROUPS[i];
            Button button = Ui.button(this, group, 22);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setLetterSpacing(0.055f);
            button.setMaxLines(2);
            Ui.autoSize(button, 15, 22);
            button.setGravity(Gravity.CENTER);
            // group is a fresh local on each iteration, so every listener captures its own label.
            button.setOnClickListener(v -> selectGroup(group));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f));
            params.width = 0;
            params.height = Ui.dp(this, 92);
            // Inner margins only: i=0 gets right 5 dp; i=1 gets left 5 dp; i=2 gets right 5 dp and
            // top 8 dp; i=3 gets left 5 dp and top 8 dp. This gives a 10 dp column gap and an 8 dp
            // row gap.
            params.setMargins(i % 2 == 0 ? 0 : Ui.dp(this, 5), i / 2 == 0 ? 0 : Ui.dp(this, 8),
                    i % 2 == 0 ? Ui.dp(this, 5) : 0, 0);
            grid.addView(button, params);
            levelButtons.put(group, button);
        }
        return grid;
    }

    private View utilityCard(String title, String description) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 10));
        card.setBackground(Ui.rounded(Ui.CARD, 16, 0, 0, this));
        TextView heading = Ui.text(this, title, 20, 0xFFFFFFFF, true);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setLetterSpacing(0.045f);
        heading.setMaxLines(2);
        Ui.autoSize(heading, 15, 20);
        TextView detail = Ui.text(this, description, 13, Ui.SECONDARY, false);
        detail.setMaxLines(2);
        Ui.autoSize(detail, 11, 13);
        card.addView(heading);
        card.addView(detail);
        return card;
    }

    private void selectGroup(String group) {
        // A refused group shows the upgrade prompt and leaves the previous selection, preference
        // and styling unchanged.
        if (!membershipStore.canUseGroup(group)) {
            AccessGate.showUpgrade(this);
            return;
        }
        selectedGroup = group;
        // apply() writes asynchronously; onCreate reads this key on the next launch.
        preferences.edit().putString("selected_group", group).apply();
        for (Map.Entry<String, Button> entry : levelButtons.entrySet()) {
            boolean selected = entry.getKey().equals(group);
            entry.getValue().setBackground(Ui.rounded(selected ? Ui.SELECTED : Ui.CARD_ALT,
                    16, 0, 0, this));
            boolean unlocked = membershipStore.canUseGroup(entry.getKey());
            entry.getValue().setText(entry.getKey() + (unlocked ? "" : "\n会员解锁"));
            // Locked buttons are dimmed to 0.58 whether selected or not; unlocked ones are 1 when
            // selected and 0.92 otherwise.
            entry.getValue().setAlpha(!unlocked ? 0.58f : (selected ? 1f : .92f));
        }
        updateStartButton();
    }

    private void updateStartButton() {
        LearningPositionStore.Position saved = positionStore.load();
        // The label says continue only when the saved position belongs to the selected group; a
        // position saved for another group leaves the start wording.
        boolean resume = saved != null && selectedGroup.equals(saved.group);
        startButton.setText((resume ? "继续" : "开始") + selectedGroup + "练习");
    }

    private void startSelectedPractice() {
        // Access is checked again at tap time, and the method stops if AccessGate.allowGroup
        // refuses.
        if (!AccessGate.allowGroup(this, selectedGroup)) return;
        List<Question> questions = applyQuestionCount(
                repository.questionsForGroup(selectedGroup));
        if (questions.isEmpty()) {
            // Shows the repository's load error when there is one, otherwise a generic
            // no-questions message.
            showMessage("题库无法读取", repository.loadError() == null
                    ? "该题库暂时没有题目。" : repository.loadError());
            return;
        }
        LearningPositionStore.Position saved = positionStore.load();
        // Resumes at the saved question id for the same group; otherwise starts at the first
        // question of the possibly shortened list.
        int startId = saved != null && selectedGroup.equals(saved.group)
                ? saved.currentQuestionId : questions.get(0).id;
        openPractice(questions, selectedGroup + "练习", selectedGroup, startId);
    }

    private void resumeLastPosition() {
        LearningPositionStore.Position saved = positionStore.load();
        // Nothing is resumed when there is no saved position, when it holds no ids, or when its
        // group is not currently allowed.
        if (saved == null || saved.questionIds.length == 0) return;
        if (!membershipStore.canUseGroup(saved.group)) return;
        List<Question> questions = repository.questionsWithIds(saved.questionIds);
        // A count mismatch means some saved ids no longer map to questions, for example 20 ids
        // saved but 19 found. The saved position is then cleared instead of opening a partial
        // list.
        if (questions.size() != saved.questionIds.length) {
            positionStore.clear();
            return;
        }
        // Updates the in-memory selection without persisting it or restyling the buttons. On
        // return, onResume refreshes the start label for it.
        selectedGroup = saved.group;
        openPractice(questions, saved.modeTitle, saved.group, saved.currentQuestionId);
    }

    private void openPractice(List<Question> questions, String title, String group, int startId) {
        int[] ids = new int[questions.size()];
        // Copies ids in list order, so the shuffled order from the menu reaches PracticeActivity.
        // Only ids travel in the intent, not Question objects.
        for (int i = 0; i < questions.size(); i++) ids[i] = questions.get(i).id;
        Intent intent = new Intent(this, PracticeActivity.class);
        intent.putExtra("question_ids", ids);
        intent.putExtra("mode_title", title);
        intent.putExtra("level_group", group);
        intent.putExtra("start_id", startId);
        startActivity(intent);
    }

    private void openQuestionList(String kind) {
        Intent intent = new Intent(this, QuestionListActivity.class);
        intent.putExtra("list_kind", kind);
        startActivity(intent);
    }

    private void showMenu() {
        String[] actions = {"随机练习", "收藏夹", "学习统计", "取消"};
        // Index 3 matches no branch, so choosing it only closes the dialog.
        new AlertDialog.Builder(this).setTitle("学习菜单").setItems(actions, (dialog, index) -> {
            if (index == 0) {
                if (!AccessGate.allowPremium(this)) return;
                // Copies before shuffling so the list returned by the repository is not reordered.
                ArrayList<Question> questions = new ArrayList<>(repository.questionsForGroup(selectedGroup));
                Collections.shuffle(questions);
                // Shuffling before truncation yields a random subset of the configured size rather
                // than the first questions in repository order.
                List<Question> limited = applyQuestionCount(questions);
                if (limited.isEmpty()) showMessage("暂无题目", "该题库暂时没有题目。");
                else openPractice(limited, "随机练习", selectedGroup, limited.get(0).id);
            } else if (index == 1) {
                if (AccessGate.allowPremium(this)) openQuestionList("favorite");
            } else if (index == 2) {
                if (AccessGate.allowPremium(this)) {
                    startActivity(new Intent(this, StatisticsActivity.class));
                }
            }
        }).show();
    }

    private void refreshAccessState() {
        if (accessSummary != null) {
            // Three summary states are checked in priority order: active membership, logged in
            // without membership, then logged out.
            if (membershipStore.isActive()) {
                accessSummary.setText(membershipStore.planLabel()
                        + " · 全部版块已解锁至 " + membershipStore.expiryLabel());
            } else if (accountStore.isLoggedIn()) {
                accessSummary.setText("当前为免费用户 · 初级工可用");
            } else {
                accessSummary.setText("登录开通会员 · 初级工永久免费");
            }
        }
        if (accountButton != null) {
            accountButton.setText(membershipStore.isActive() ? "♛" : "♙");
        }
        // Mirrors the label and alpha rules of selectGroup but leaves backgrounds alone, so the
        // selected-group highlight is unaffected.
        for (Map.Entry<String, Button> entry : levelButtons.entrySet()) {
            boolean unlocked = membershipStore.canUseGroup(entry.getKey());
            entry.getValue().setText(entry.getKey() + (unlocked ? "" : "\n会员解锁"));
            entry.getValue().setAlpha(!unlocked ? 0.58f
                    : (entry.getKey().equals(selectedGroup) ? 1f : .92f));
        }
    }

    private List<Question> applyQuestionCount(List<Question> source) {
        ArrayList<Question> questions = new ArrayList<>(source);
        // A missing or non-positive setting means no limit. For example, with 150 questions and a
        // setting of 50 the first 50 are used; with 30 questions and a setting of 50 all 30 are
        // used.
        int configured = getSharedPreferences("settings", MODE_PRIVATE).getInt("question_count", 0);
        if (configured > 0 && questions.size() > configured) {
            // The subList view is copied into a new ArrayList, so the result does not depend on
            // the backing list.
            return new ArrayList<>(questions.subList(0, configured));
        }
        return questions;
    }

    private void showHelp() {
        showMessage("使用帮助", "1. 初级工题库可免费使用。\n"
                + "2. 支付21元永久解锁后，可使用全部等级和所有版块。\n"
                + "3. “技师与高级技师”入口包含两个等级。\n"
                + "4. 答错的题目会自动进入错题记录。\n"
                + "5. 可在答题页右上角收藏重点题目。");
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }
}
