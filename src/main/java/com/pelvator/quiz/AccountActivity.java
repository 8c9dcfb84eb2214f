/*
 * Lets a user sign in or register with a phone number and password, building its form in code.
 * onCreate sends a user who is already logged in straight to MembershipActivity and closes.
 * Otherwise it opens in register mode when AccountStore reports no registered account, and
 * renderMode relabels the heading and buttons whenever the mode flag flips. submit checks both
 * fields on the UI thread. It then authenticates, saves the session and refreshes membership on a
 * worker thread, and comes back to the UI thread to finish the screen or show the error and
 * re-enable the button.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.ApiClient;
import com.pelvator.quiz.data.MembershipSync;
import com.pelvator.quiz.ui.Ui;

/**
 * Phone and password sign-in or registration. A logged-in user is handed on to the membership
 * centre; a successful sign-in closes the screen so the one that opened it re-renders.
 */
public final class AccountActivity extends Activity {
    private AccountStore accountStore;
    /**
     * True when submit registers a new account rather than signing in. switchMode toggles it, and
     * renderMode and submit read it.
     */
    private boolean register;
    private TextView heading;
    private EditText phone;
    private EditText password;
    private Button submit;
    private Button switchMode;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = new AccountStore(this);
        // Checked before any view is built, so a logged-in user never sees the form. The return
        // skips all the layout code after finish.
        if (accountStore.isLoggedIn()) {
            startActivity(new Intent(this, MembershipActivity.class));
            finish();
            return;
        }
        // Starts in register mode only when AccountStore reports no registered account; the user
        // can still flip the mode with switchMode.
        register = !accountStore.hasRegisteredAccount();
        FrameLayout root = Ui.background(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.toolbar(this, "账号"));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), Ui.dp(this, 24));
        // The heading, submit and switchMode start with empty text; renderMode at the end of
        // onCreate fills them for the chosen mode.
        heading = Ui.text(this, "", 24, 0xFFFFFFFF, true);
        content.addView(heading);
        content.addView(Ui.text(this, "使用中国大陆手机号，初级工永久免费", 13, Ui.SECONDARY, false));
        phone = field("手机号", InputType.TYPE_CLASS_PHONE);
        password = field("密码（8-32位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(phone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        // setMargins runs after addView, so it edits the LayoutParams just given and keeps the 50
        // dp height.
        Ui.setMargins(phone, 0, 22, 0, 0);
        content.addView(password, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        Ui.setMargins(password, 0, 12, 0, 0);
        message = Ui.text(this, "", 14, Ui.INCORRECT, false);
        content.addView(message);
        Ui.setMargins(message, 2, 10, 0, 0);
        submit = Ui.button(this, "", 17);
        submit.setBackground(Ui.rounded(Ui.SELECTED, 14, 0, 0, this));
        submit.setOnClickListener(view -> submit());
        content.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        Ui.setMargins(submit, 0, 14, 0, 0);
        switchMode = Ui.button(this, "", 14);
        switchMode.setBackgroundColor(0);
        switchMode.setTextColor(Ui.GOLD);
        switchMode.setOnClickListener(view -> {
            // Clearing the message keeps an error from the other mode from lingering after the
            // switch.
            register = !register;
            message.setText("");
            renderMode();
        });
        content.addView(switchMode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44)));
        page.addView(content);
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        renderMode();
    }

    /**
     * Builds a single-line input styled like the other cards. inputType picks the keyboard and
     * whether the text is masked.
     */
    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(0xFFFFFFFF);
        field.setHintTextColor(Ui.MUTED);
        field.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        field.setBackground(Ui.rounded(Ui.CARD, 12, Ui.DIVIDER, 1, this));
        return field;
    }

    private void renderMode() {
        heading.setText(register ? "注册账号" : "登录");
        submit.setText(register ? "注册并登录" : "登录");
        switchMode.setText(register ? "已有账号？去登录" : "没有账号？去注册");
    }

    private void submit() {
        // Only the phone is trimmed; the password is checked and sent exactly as typed, spaces
        // included.
        String phoneNumber = phone.getText().toString().trim();
        String secret = password.getText().toString();
        if (!AccountStore.isValidPhone(phoneNumber)) {
            message.setText("请输入以 1 开头的 11 位手机号");
            return;
        }
        if (!AccountStore.isValidPassword(secret)) {
            message.setText("密码长度需为 8 至 32 位");
            return;
        }
        // The mode is copied before the thread starts, so tapping switchMode during the request
        // cannot change what is sent.
        boolean registering = register;
        // Disabled to block a second request. The worker re-enables it only on failure; on success
        // the screen closes instead.
        submit.setEnabled(false);
        message.setText("");
        // Network work runs off the main thread, so every view change from inside goes through
        // runOnUiThread.
        new Thread(() -> {
            try {
                ApiClient.AuthResult result = new ApiClient(this).authenticate(phoneNumber, secret, registering);
                // The session is stored before the membership refresh, so it is already in place
                // when that refresh runs.
                accountStore.saveServerSession(phoneNumber, result.token, result.expiresAt);
                try {
                    MembershipSync.refresh(this);
                } catch (Exception ignored) {
                    // Membership is synced again by the screens that show it.
                }
                // Finishing is the only success path, and no result is set for the caller.
                runOnUiThread(this::finish);
            } catch (Exception exception) {
                // Any failure from authenticate or saveServerSession lands here. The exception
                // message is shown as it is, or a generic connection message when the exception
                // has none.
                runOnUiThread(() -> {
                    submit.setEnabled(true);
                    message.setText(exception.getMessage() == null
                            ? "无法连接服务器，请稍后重试。" : exception.getMessage());
                });
            }
        }).start();
    }
}
