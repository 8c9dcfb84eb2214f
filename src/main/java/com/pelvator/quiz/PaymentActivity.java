/*
 * Takes a logged-in user through a one-time Alipay purchase. An order is created on a worker
 * thread, its signed parameters go to the Alipay SDK, and the server is then polled until the
 * order is paid, closed, or the polling window runs out. The fields order, requestInFlight,
 * completionShown and pollingDeadline are written only on the main thread, because every worker
 * thread reports back through runOnUiThread. Polling uses one Runnable on a main-looper Handler:
 * onPause cancels it and onResume restarts it. Access is granted only after the server reports an
 * active membership, which is then stored locally before the activity finishes with RESULT_OK.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.ApiClient;
import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.ui.Ui;

import java.util.Map;

public final class PaymentActivity extends Activity {
    public static final String EXTRA_PLAN = "plan";
    /**
     * 15 × 60 × 1000 = 900,000 ms, counted from order creation; handlePending and the query error
     * path stop rescheduling polls once it has passed.
     */
    private static final long POLL_WINDOW_MS = 15L * 60L * 1000L;
    private static final long POLL_INTERVAL_MS = 3_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel whichever
     * poll is queued.
     */
    private final Runnable pollRunnable = this::queryOrder;
    private Button alipayButton;
    private MembershipStore membershipStore;
    private ApiClient apiClient;
    private ApiClient.Order order;
    /**
     * True while an order is being created, the SDK call is running or a status query is out; the
     * click handler and queryOrder return early while it is set, so these never overlap.
     */
    private boolean requestInFlight;
    /**
     * Set once the success dialog is shown and never cleared; after that queryOrder and
     * schedulePoll refuse to run.
     */
    private boolean completionShown;
    private long pollingDeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any field is set; the later lifecycle methods only touch the handler and
        // a null order, so they still run safely.
        if (!new AccountStore(this).isLoggedIn()) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }
        membershipStore = new MembershipStore(this);
        apiClient = new ApiClient(this);
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts polling 300 ms after the activity returns to the foreground, for example after
        // switching back from the Alipay app, as long as the order is still open.
        if (order != null && !order.isTerminal()) {
            schedulePoll(300);
        }
    }

    @Override
    protected void onPause() {
        // Stops polling while the activity is in the background; onResume posts it again.
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, so no queued poll runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void buildInterface() {
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.toolbar(this, "确认支付"));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 34));
        scrollView.addView(content);

        LinearLayout summary = new LinearLayout(this);
        summary.setOrientation(LinearLayout.VERTICAL);
        summary.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
        summary.setBackground(Ui.rounded(Ui.CARD, 16, Ui.DIVIDER, 1, this));
        summary.addView(Ui.text(this, "永久解锁", 20, Color.WHITE, true));
        summary.addView(Ui.text(this, "\u00a521 / 永久", 25, Ui.GOLD, true));
        summary.addView(Ui.text(this, "服务器确认到账后永久解锁全部内容", 13, Ui.SECONDARY, false));
        content.addView(summary);

        TextView paymentLabel = Ui.text(this, "支付方式", 17, Color.WHITE, true);
        content.addView(paymentLabel);
        Ui.setMargins(paymentLabel, 2, 22, 0, 12);

        alipayButton = Ui.button(this, "支付宝 APP 支付", 16);
        alipayButton.setTextColor(Color.WHITE);
        alipayButton.setBackground(Ui.rounded(Ui.ALIPAY, 14, Color.TRANSPARENT, 0, this));
        alipayButton.setOnClickListener(view -> {
            if (requestInFlight) return;
            // A missing or closed order makes a tap create a fresh order; an open order is
            // reopened in Alipay instead, so repeated taps do not create duplicate orders.
            if (order == null || order.isTerminal()) {
                order = null;
                createOrder();
            } else {
                openPayment();
            }
        });
        content.addView(alipayButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));

        TextView qrLabel = Ui.text(this, "支付宝二维码", 15, Color.WHITE, true);
        content.addView(qrLabel);
        Ui.setMargins(qrLabel, 2, 22, 0, 10);
        LinearLayout qrPlaceholder = new LinearLayout(this);
        qrPlaceholder.setOrientation(LinearLayout.VERTICAL);
        qrPlaceholder.setGravity(Gravity.CENTER);
        qrPlaceholder.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        qrPlaceholder.setBackground(Ui.rounded(Ui.CARD, 16, Ui.DIVIDER, 1, this));
        qrPlaceholder.addView(Ui.text(this, "二维码位置已预留", 16, Ui.SECONDARY, true));
        TextView placeholderHint = Ui.text(this, "支付宝二维码功能申请完成后在此启用", 12, Ui.MUTED, false);
        placeholderHint.setGravity(Gravity.CENTER);
        qrPlaceholder.addView(placeholderHint);
        content.addView(qrPlaceholder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 116)));

        TextView notice = Ui.text(this,
                "本次为一次性付款，不会自动扣费。付款结果以支付宝签名回调和服务器确认结果为准。",
                12, Ui.MUTED, false);
        notice.setGravity(Gravity.CENTER);
        content.addView(notice);
        Ui.setMargins(notice, 4, 14, 4, 0);

        page.addView(scrollView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void createOrder() {
        if (requestInFlight) return;
        // Marks the request busy and disables the button before the thread starts, so a second tap
        // is ignored.
        setBusy(true, "正在创建安全订单…");
        new Thread(() -> {
            try {
                ApiClient.Order created = apiClient.createOrder(MembershipStore.PLAN_LIFETIME, "alipay");
                runOnUiThread(() -> showCreatedOrder(created));
            } catch (Exception exception) {
                runOnUiThread(() -> showRequestError(exception));
            }
        }).start();
    }

    private void showCreatedOrder(ApiClient.Order created) {
        // The activity may have closed while the network call was running.
        if (isFinishing() || isDestroyed()) return;
        order = created;
        pollingDeadline = System.currentTimeMillis() + POLL_WINDOW_MS;
        // Cleared here so that if openPayment rejects the order parameters, the button stays
        // usable with the reopen label; otherwise openPayment marks the activity busy again at
        // once.
        requestInFlight = false;
        alipayButton.setEnabled(true);
        alipayButton.setText("重新打开支付宝 APP 支付");
        openPayment();
    }

    private void openPayment() {
        if (order == null) {
            createOrder();
            return;
        }
        // Needs the order's method to be "alipay" and a non-empty SDK order string; otherwise only
        // a message is shown and no SDK call is made.
        if (!"alipay".equals(order.method) || order.alipayOrder == null || order.alipayOrder.isEmpty()) {
            showMessage("无法打开支付宝", "服务器未返回支付宝 APP 支付参数，请重新进入付款页再试。");
            return;
        }
        // Drops any queued poll; polling resumes from handleAlipayResult once the SDK call
        // returns.
        handler.removeCallbacks(pollRunnable);
        setBusy(true, "正在打开支付宝…");
        String alipayOrder = order.alipayOrder;
        new Thread(() -> {
            // The Alipay SDK call blocks, so it runs off the main thread.
            Map<String, String> result;
            try {
                result = new PayTask(PaymentActivity.this).payV2(alipayOrder, true);
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setBusy(false, null);
                    showMessage("无法打开支付宝", "请确认已安装支付宝并升级到最新版本后再试。");
                });
                return;
            }
            runOnUiThread(() -> handleAlipayResult(result));
        }).start();
    }

    private void handleAlipayResult(Map<String, String> result) {
        if (isFinishing() || isDestroyed()) return;
        requestInFlight = false;
        alipayButton.setEnabled(true);
        // A null map gives ""; a missing key gives "null" through String.valueOf. Neither matches
        // a known code, so both fall through to the generic failure message.
        String resultStatus = result == null ? "" : String.valueOf(result.get("resultStatus"));
        // "9000" grants nothing by itself: the server is queried again after 300 ms and only
        // handlePaid unlocks access.
        if ("9000".equals(resultStatus)) {
            alipayButton.setText("正在确认到账…");
            schedulePoll(300);
            return;
        }
        // "8000" and "6004" keep the order and poll at the normal 3,000 ms interval.
        if ("8000".equals(resultStatus) || "6004".equals(resultStatus)) {
            alipayButton.setText("正在确认支付结果…");
            schedulePoll(POLL_INTERVAL_MS);
            return;
        }
        alipayButton.setText("支付宝 APP 支付");
        // "6001" shows the cancellation message. Any other code shows the SDK memo trimmed, or a
        // fallback when the memo is null or blank. In both cases the order is kept, so a later tap
        // reopens it.
        if ("6001".equals(resultStatus)) {
            showMessage("已取消支付", "订单尚未付款，您可以稍后重新点击支付宝 APP 支付。");
        } else {
            String memo = result == null ? null : result.get("memo");
            showMessage("支付宝付款未完成",
                    memo == null || memo.trim().isEmpty() ? "请稍后重试。" : memo.trim());
        }
    }

    private void queryOrder() {
        handler.removeCallbacks(pollRunnable);
        // A poll skipped here is not rescheduled by this method.
        if (order == null || requestInFlight || completionShown) return;
        requestInFlight = true;
        new Thread(() -> {
            try {
                ApiClient.Order updatedOrder = apiClient.fetchOrder(order.orderNo);
                // Membership is fetched on the same worker thread, and only once the order reports
                // paid.
                if (updatedOrder.isPaid()) {
                    ApiClient.Membership membership = apiClient.fetchMembership();
                    runOnUiThread(() -> handlePaid(updatedOrder, membership));
                } else {
                    runOnUiThread(() -> handlePending(updatedOrder));
                }
            } catch (Exception exception) {
                // Network errors are not shown to the user; the query retries every 3,000 ms until
                // pollingDeadline.
                runOnUiThread(() -> {
                    requestInFlight = false;
                    if (System.currentTimeMillis() < pollingDeadline) {
                        schedulePoll(POLL_INTERVAL_MS);
                    }
                });
            }
        }).start();
    }

    private void handlePending(ApiClient.Order updatedOrder) {
        if (isFinishing() || isDestroyed()) return;
        requestInFlight = false;
        order = updatedOrder;
        // A closed, unpaid order is dropped so that the next tap creates a new one; the server's
        // errorMessage is shown when present.
        if (updatedOrder.isTerminal()) {
            String error = updatedOrder.errorMessage == null
                    ? "订单已关闭，请点击支付宝 APP 支付重新创建订单。"
                    : updatedOrder.errorMessage;
            order = null;
            alipayButton.setText("支付宝 APP 支付");
            alipayButton.setEnabled(true);
            showMessage("订单未完成", error);
            return;
        }
        alipayButton.setText("正在确认支付结果…");
        alipayButton.setEnabled(true);
        // After the deadline the button keeps its confirming label, and polling restarts only
        // through onResume.
        if (System.currentTimeMillis() < pollingDeadline) {
            schedulePoll(POLL_INTERVAL_MS);
        }
    }

    private void handlePaid(ApiClient.Order updatedOrder, ApiClient.Membership membership) {
        if (isFinishing() || isDestroyed()) return;
        requestInFlight = false;
        order = updatedOrder;
        // The order is paid but membership is not yet active, so the server is queried again in
        // 1,000 ms; this retry does not check pollingDeadline.
        if (!membership.active) {
            schedulePoll(1_000);
            return;
        }
        membershipStore.updateFromServer(membership.planId, membership.planName, membership.expiresAt);
        completionShown = true;
        // completionShown together with removing the callback ends the polling loop for good.
        handler.removeCallbacks(pollRunnable);
        alipayButton.setEnabled(false);
        alipayButton.setText("付款成功");
        // The dialog cannot be cancelled, so the only way out is the button, which sets RESULT_OK
        // and finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("永久权益已开通")
                .setMessage("21 元永久解锁已生效，现在可以使用全部等级和所有版块。")
                .setCancelable(false)
                .setPositiveButton("开始学习", (dialog, which) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    /**
     * When busy is false, busyText is ignored and the default label is restored.
     */
    private void setBusy(boolean busy, String busyText) {
        requestInFlight = busy;
        alipayButton.setEnabled(!busy);
        alipayButton.setText(busy ? busyText : "支付宝 APP 支付");
    }

    private void showRequestError(Exception exception) {
        if (isFinishing() || isDestroyed()) return;
        // The failed order is cleared so that the next tap starts a fresh create request.
        order = null;
        setBusy(false, null);
        showMessage("创建订单失败",
                exception.getMessage() == null ? "无法连接服务器，请稍后重试。" : exception.getMessage());
    }

    private void schedulePoll(long delayMs) {
        // Removing the callback before posting keeps at most one poll queued. Posting is refused
        // after completion, without an order, or once the order is terminal.
        handler.removeCallbacks(pollRunnable);
        if (completionShown || order == null || order.isTerminal()) return;
        handler.postDelayed(pollRunnable, delayMs);
    }

    private void showMessage(String title, String message) {
        // Avoids showing a dialog on an activity that is going away.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }
}
