/*
 * Builds the membership screen in code and redraws it from the account and membership stores.
 * onCreate creates both stores and the fixed frame once. renderContent then rebuilds the content
 * column from the stores' current state each time it is called. onResume redraws and starts a
 * background membership refresh, which redraws again on the UI thread when it finishes. The buy
 * button sends logged-out users to the account screen and everyone else to payment with the plan
 * id. The logout button asks for confirmation, calls the server on a worker thread, then clears
 * local login and membership data and redraws.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.ApiClient;
import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.MembershipSync;
import com.pelvator.quiz.ui.Ui;

public final class MembershipActivity extends Activity {
    private AccountStore accountStore;
    private MembershipStore membershipStore;
    private LinearLayout content;
    /**
     * Stops a second refresh from starting while one is still running. It is only read and written
     * on the UI thread: it is set in syncMembership and cleared inside runOnUiThread.
     */
    private boolean membershipSyncInFlight;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = new AccountStore(this);
        membershipStore = new MembershipStore(this);
        buildInterface();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate builds content before any resume, so this check only keeps a redraw from
        // running before the layout exists.
        if (content != null) {
            renderContent();
            // 进入会员中心时静默拉取最新权益，开通后能第一时间看到权限更新
            syncMembership();
        }
    }

    /** 后台同步会员信息（未登录则跳过），失败不打扰，仅在页面仍打开时刷新卡片。 */
    private void syncMembership() {
        // Logged-out users are skipped without any message. Repeated resumes during one slow
        // request start only one thread.
        if (!accountStore.isLoggedIn() || membershipSyncInFlight) return;
        membershipSyncInFlight = true;
        new Thread(() -> {
            // Any Exception from the refresh is swallowed so the UI step below still runs. That
            // step clears the flag; if it never ran, the flag would stay true and no later resume
            // could sync.
            try { MembershipSync.refresh(MembershipActivity.this); } catch (Exception ignored) {}
            runOnUiThread(() -> {
                membershipSyncInFlight = false;
                // The screen may have closed while the request ran. The redraw is then skipped,
                // but the flag is cleared either way.
                if (!isFinishing() && !isDestroyed() && content != null) renderContent();
            });
        }).start();
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Ui.toolbar(this, "会员中心"));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 8));
        // Height 0 with weight 1 makes the content column fill all the space below the toolbar.
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // onResume redraws again right after this first render. That repeat is harmless because
        // renderContent clears the column first.
        renderContent();
    }

    private void renderContent() {
        // Every call fully replaces the column rather than appending to it. The header text, the
        // plan card and whether the logout button appears all follow the stores' state at that
        // moment.
        content.removeAllViews();
        content.addView(memberHeader());
        content.addView(sectionTitle("永久解锁"));
        // Only the lifetime plan is offered, and it is always highlighted. Its plan id is what
        // beginCheckout forwards to payment.
        content.addView(planCard("永久会员", "¥21", "/永久", "一次购买 · 永久解锁全部内容", MembershipStore.PLAN_LIFETIME, true));
        content.addView(sectionTitle("会员权益"));
        content.addView(benefitsCard());
        TextView hint = Ui.text(this, "会员为一次性购买，不会自动扣费；付款成功后永久有效。", 11, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint);
        Ui.setMargins(hint, 3, 8, 3, 0);
        // The logout button exists only while logged in, so the redraw after logout removes it.
        if (accountStore.isLoggedIn()) {
            Button logoutButton = Ui.button(this, "退出登录", 14);
            logoutButton.setTextColor(Ui.SECONDARY);
            logoutButton.setBackground(Ui.rounded(Color.TRANSPARENT, 12, Ui.DIVIDER, 1, this));
            // The button itself is passed in so the confirm callback can disable it and show
            // progress text on it.
            logoutButton.setOnClickListener(clickedView -> confirmLogout(logoutButton));
            content.addView(logoutButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
            Ui.setMargins(logoutButton, 0, 8, 0, 0);
        }
    }

    private void confirmLogout(Button button) {
        new AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后会员内容将暂时锁定，使用原手机号重新登录即可恢复全部权益。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", (dialog, which) -> {
                // Disabling the button keeps a second tap from starting another logout thread
                // while the server call runs.
                button.setEnabled(false);
                button.setText("正在退出…");
                new Thread(() -> {
                    // This network call runs off the main thread. Its result is not used: local
                    // logout follows as soon as it returns.
                    new ApiClient(this).logout();
                    runOnUiThread(() -> {
                        // 清掉本地登录状态与当前账号的会员信息，会员内容立即回到锁定态
                        accountStore.logout();
                        membershipStore.clearForCurrentAccount();
                        // Local state is cleared even if the screen is closing; only the redraw is
                        // skipped.
                        if (!isFinishing() && !isDestroyed()) renderContent();
                    });
                }).start();
            })
            .show();
    }

    private View memberHeader() {
        LinearLayout card = verticalCard(Ui.CARD, Ui.GOLD);
        // With an active membership the badge and headline show the active state and plan label;
        // otherwise they show generic purchase text.
        TextView badge = Ui.text(this, membershipStore.isActive() ? "PREMIUM ACTIVE" : "MEMBERSHIP", 10, Ui.GOLD, true);
        badge.setLetterSpacing(0.12f);
        card.addView(badge);
        TextView headline = Ui.text(this, membershipStore.isActive() ? membershipStore.planLabel() : "一次开通 · 全部解锁", 21, Color.WHITE, true);
        card.addView(headline);
        Ui.setMargins(headline, 0, 2, 0, 0);
        // The cases are checked in order: logged out, then active membership with its expiry
        // label, then a logged-in free user with the masked phone. Login comes first, so a
        // logged-out user never sees membership details even if the store reports active.
        card.addView(Ui.text(this, !accountStore.isLoggedIn() ? "登录后开通会员，初级工永久免费" :
            membershipStore.isActive() ? membershipStore.expiryLabel() + " · 全部内容已解锁" :
            accountStore.maskedPhone() + " · 当前为免费用户", 12, Ui.SECONDARY, false));
        return card;
    }

    private View planCard(String title, String price, String period, String description, String planId, boolean highlighted) {
        // A highlighted card gets a fixed dark fill and a gold stroke; other cards use the
        // standard card and divider colours.
        LinearLayout card = verticalCard(highlighted ? 0xFF282317 : Ui.CARD, highlighted ? Ui.GOLD : Ui.DIVIDER);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take the spare width, which pushes the badge to the
        // right edge.
        header.addView(Ui.text(this, title, 17, Color.WHITE, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (highlighted) {
            TextView badge = Ui.text(this, "推荐", 10, Color.BLACK, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.rounded(Ui.GOLD, 10, Color.TRANSPARENT, 0, this));
            header.addView(badge, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 22)));
        }
        card.addView(header);
        LinearLayout priceRow = new LinearLayout(this);
        priceRow.setGravity(Gravity.BOTTOM);
        priceRow.addView(Ui.text(this, price, 27, highlighted ? Ui.GOLD : Color.WHITE, true));
        TextView periodView = Ui.text(this, period, 12, Ui.SECONDARY, false);
        priceRow.addView(periodView);
        Ui.setMargins(periodView, 3, 0, 0, 3);
        card.addView(priceRow);
        TextView descriptionView = Ui.text(this, description, 11, Ui.SECONDARY, false);
        descriptionView.setSingleLine(true);
        // The description is kept to a single line, and Ui.autoSize is given a text-size range of
        // 9 to 11 for it.
        Ui.autoSize(descriptionView, 9, 11);
        card.addView(descriptionView);
        Button checkoutButton = Ui.button(this, "立即开通", 13);
        checkoutButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        checkoutButton.setTextColor(highlighted ? Color.BLACK : Color.WHITE);
        checkoutButton.setBackground(Ui.rounded(highlighted ? Ui.GOLD : Ui.SELECTED, 12, Color.TRANSPARENT, 0, this));
        checkoutButton.setOnClickListener(clickedView -> beginCheckout(planId));
        card.addView(checkoutButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
        Ui.setMargins(checkoutButton, 0, 8, 0, 0);
        return card;
    }

    private View benefitsCard() {
        LinearLayout card = verticalCard(Ui.CARD, Ui.DIVIDER);
        // verticalCard always makes a vertical card. Switching it to horizontal here puts the
        // three benefits side by side.
        card.setOrientation(LinearLayout.HORIZONTAL);
        addBenefit(card, "全部等级", "中级至高级技师");
        addBenefit(card, "专项版块", "错题·收藏·简答等");
        addBenefit(card, "永久使用", "一次开通长期有效");
        return card;
    }

    private void addBenefit(LinearLayout card, String title, String detail) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView icon = Ui.text(this, "✓", 17, Ui.CORRECT, true);
        icon.setGravity(Gravity.CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 22)));
        TextView titleView = Ui.text(this, title, 13, Color.WHITE, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        Ui.autoSize(titleView, 10, 13);
        item.addView(titleView);
        TextView detailView = Ui.text(this, detail, 10, Ui.SECONDARY, false);
        detailView.setGravity(Gravity.CENTER);
        detailView.setMaxLines(2);
        Ui.autoSize(detailView, 8, 10);
        item.addView(detailView);
        // Width 0 with weight 1 on each item makes the three benefits share the card's width
        // equally.
        card.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void beginCheckout(String planId) {
        // The account screen is opened without the plan id, so after logging in the user comes
        // back here and taps again.
        if (!accountStore.isLoggedIn()) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PLAN, planId);
        startActivity(intent);
    }

    private TextView sectionTitle(String text) {
        TextView title = Ui.text(this, text, 15, Color.WHITE, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.setMargins(title, 2, 10, 2, 6);
        return title;
    }

    /**
     * Shared card shell with 12×10 dp padding and a background of radius 16 and stroke width 1 in
     * the given colours. Callers may change its orientation afterwards, as benefitsCard does.
     */
    private LinearLayout verticalCard(int fill, int stroke) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        card.setBackground(Ui.rounded(fill, 16, stroke, 1, this));
        return card;
    }
}
