/*
 * Lists practical-exam projects for one of four skill levels and is open to members only.
 * buildInterface builds a two-column grid of level buttons above an empty list container. It must
 * run before selectGroup, which restyles the buttons it filled and then calls renderProjects to
 * rebuild the list from the repository for the chosen level. Membership is checked on every
 * onResume, and non-members get a toast and the activity closes. Each project card expands and
 * collapses its own step details.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.QuestionRepository;
import com.pelvator.quiz.model.PracticalProject;
import com.pelvator.quiz.ui.Ui;

import java.util.List;

public final class PracticalActivity extends Activity {
    /**
     * The order here sets each button's grid cell and its index in groupButtons; the first entry
     * is the level shown on open.
     */
    private static final String[] GROUPS = {"初级工", "中级工", "高级工", "技师与高级技师"};
    /**
     * Filled by buildInterface in the same order as GROUPS; selectGroup indexes both arrays
     * together.
     */
    private final Button[] groupButtons = new Button[GROUPS.length];
    private QuestionRepository repository;
    private LinearLayout listContainer;
    private String selectedGroup = GROUPS[0];

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = QuestionRepository.get(this);
        buildInterface();
        selectGroup(GROUPS[0]);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at creation, after the interface has
        // already been built and the first level rendered.
        if (!new MembershipStore(this).isActive()) {
            Toast.makeText(this, "此版块需开通会员", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.toolbar(this, "技术实操说明"));
        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 28));
        scrollView.addView(content);
        TextView intro = Ui.text(this, "选择技能等级，查看对应的实操重点和标准步骤。", 15, Ui.SECONDARY, false);
        content.addView(intro);
        Ui.setMargins(intro, 0, 0, 0, 12);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        for (int index = 0; index < GROUPS.length; index++) {
            final String group = GROUPS[index];
            Button button = Ui.button(this, group, 18);
            button.setMaxLines(2);
            Ui.autoSize(button, 13, 18);
            button.setOnClickListener(clicked -> selectGroup(group));
            // The row is index / 2 and the column is index % 2, each with weight 1; for example
            // index 3 → row 1, column 1. Combined with width 0, this splits the width equally
            // between the two columns.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / 2, 1f), GridLayout.spec(index % 2, 1f));
            params.width = 0;
            params.height = Ui.dp(this, 52);
            // Left-column buttons get a 4 dp right margin and right-column buttons a 4 dp left
            // margin, which leaves 8 dp between columns; every row after the first gets 7 dp on
            // top.
            params.setMargins(index % 2 == 0 ? 0 : Ui.dp(this, 4), index / 2 == 0 ? 0 : Ui.dp(this, 7),
                    index % 2 == 0 ? Ui.dp(this, 4) : 0, 0);
            grid.addView(button, params);
            groupButtons[index] = button;
        }
        content.addView(grid);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer);
        Ui.setMargins(listContainer, 0, 18, 0, 0);
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void selectGroup(String group) {
        selectedGroup = group;
        for (int index = 0; index < groupButtons.length; index++) {
            // Matching is by string equality; a group not in GROUPS would leave every button
            // unselected but still render its projects.
            boolean selected = GROUPS[index].equals(group);
            // The selected button gets the primary fill with a white, thicker stroke; the others
            // get the card fill with a thinner stroke.
            groupButtons[index].setBackground(Ui.rounded(selected ? Ui.PRIMARY : Ui.CARD, 14,
                    selected ? Color.WHITE : 0x667A8EA8, selected ? 2 : 1, this));
        }
        renderProjects();
    }

    private void renderProjects() {
        // Clears the previous level's cards so that switching levels replaces the list instead of
        // adding to it.
        listContainer.removeAllViews();
        List<PracticalProject> projects = repository.practicalProjects(selectedGroup);
        // The heading includes the count; for example, five projects for the first level gives
        // "初级工实操项目（5项）".
        TextView title = Ui.text(this, selectedGroup + "实操项目（" + projects.size() + "项）", 21, Color.WHITE, true);
        listContainer.addView(title);
        Ui.setMargins(title, 0, 0, 0, 10);
        for (int index = 0; index < projects.size(); index++) {
            PracticalProject project = projects.get(index);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
            card.setBackground(Ui.rounded(Ui.CARD, 15, Color.WHITE, 1, this));
            TextView item = Ui.text(this, "项目" + (index + 1) + "：" + project.title, 18, Color.WHITE, true);
            TextView duration = Ui.text(this,
                    project.duration.isEmpty() ? "" : "建议时间：" + project.duration, 14, Color.WHITE, false);
            TextView hint = Ui.text(this, "点击查看实操步骤", 13, Ui.SECONDARY, false);
            TextView details = Ui.text(this, project.details, 16, Ui.SECONDARY, false);
            details.setPadding(0, Ui.dp(this, 12), 0, 0);
            details.setVisibility(View.GONE);
            card.addView(item);
            if (!project.duration.isEmpty()) card.addView(duration);
            card.addView(hint);
            card.addView(details);
            // Each listener holds its own card's details and hint views, so cards toggle
            // independently; a tap expands the card when the details are not currently visible.
            card.setOnClickListener(clicked -> {
                boolean expanded = details.getVisibility() != View.VISIBLE;
                details.setVisibility(expanded ? View.VISIBLE : View.GONE);
                hint.setText(expanded ? "点击收起实操步骤" : "点击查看实操步骤");
            });
            listContainer.addView(card, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.setMargins(card, 0, 0, 0, 10);
        }
    }
}
