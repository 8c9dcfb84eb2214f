/*
 * Robolectric tests that drive the account, membership and payment screens against the local HTTPS
 * test server, then check the login and membership state that was saved. Each test starts the
 * server through TestSupport.serve, works a screen by typing and tapping visible text, and uses
 * settle to wait for the screen's background requests. Accounts on the server last longer than a
 * single test, so each test registers a new random phone.
 */
package com.pelvator.quiz;

import static com.pelvator.quiz.TestSupport.dialog;
import static com.pelvator.quiz.TestSupport.dialogText;
import static com.pelvator.quiz.TestSupport.open;
import static com.pelvator.quiz.TestSupport.press;
import static com.pelvator.quiz.TestSupport.screen;
import static com.pelvator.quiz.TestSupport.settle;
import static com.pelvator.quiz.TestSupport.signIn;
import static com.pelvator.quiz.TestSupport.tap;
import static com.pelvator.quiz.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.ApiClient;
import com.pelvator.quiz.data.MembershipStore;
import com.pelvator.quiz.data.MembershipSync;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read after each screen acts, to check the login that the screen stored.
     */
    private final AccountStore account = new AccountStore(context);

    @Before
    public void serve() throws Exception {
        // Returns at once when the server is already listening, so calling it before every test
        // costs only one socket probe.
        TestSupport.serve();
    }

    /** Fills the phone and password fields and taps the button. */
    private static void submit(Activity screen, String phone, String password, String button) {
        // Counts EditTexts in view-tree order: the first one gets the phone and every later one
        // gets the password.
        int field = 0;
        for (TextView view : texts(screen.getWindow().getDecorView())) {
            if (view instanceof EditText) view.setText(field++ == 0 ? phone : password);
        }
        tap(screen, button);
    }

    @Test
    public void registersThenLogsIn() throws Exception {
        // The suffix runs from 10,000,000 to 99,999,998, so the phone always has 11 digits. For
        // example, 137 + 10,000,000 gives 13710000000, which starts with 1 as the screen requires.
        String phone = "137" + (10_000_000 + (int) (Math.random() * 89_999_999));
        AccountActivity register = open(AccountActivity.class);
        assertTrue(screen(register).contains("注册账号"));
        submit(register, phone, "secret-pass", "注册并登录");
        // Registration runs off the main thread, so this waits until the screen closes itself on
        // success.
        settle(register::isFinishing);
        assertTrue(account.isLoggedIn());

        account.logout();
        AccountActivity login = open(AccountActivity.class);
        assertTrue(screen(login).contains("没有账号？去注册"));
        submit(login, phone, "secret-pass", "登录");
        settle(login::isFinishing);
        assertEquals(phone, account.currentPhone());
    }

    @Test
    public void badPhoneAndShortPasswordAreRefusedBeforeAnyRequest() {
        AccountActivity screen = open(AccountActivity.class);
        // Both refusals show right after the tap, with no settle, so they come from checks made
        // before any request. The first phone starts with 2, and the second password has 5
        // characters, under the minimum of 8.
        submit(screen, "23800001111", "secret-pass", "注册并登录");
        assertTrue(screen(screen).contains("请输入以 1 开头的 11 位手机号"));
        submit(screen, "13800001111", "short", "注册并登录");
        assertTrue(screen(screen).contains("密码长度需为 8 至 32 位"));
        assertFalse(screen.isFinishing());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        // Registers the phone on the server, then logs out locally so the screen opens signed out.
        String phone = signIn(context, false);
        account.logout();
        AccountActivity login = open(AccountActivity.class);
        submit(login, phone, "wrong-password", "登录");
        settle(() -> screen(login).contains("手机号或密码不正确，或登录已过期"));
        // Switches the same screen into register mode, where registering an existing phone must
        // show the server's duplicate message.
        tap(login, "没有账号？去注册");
        submit(login, phone, "another-pass", "注册并登录");
        settle(() -> screen(login).contains("该手机号已注册，请直接登录"));
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void membershipCentreShowsTheFreeUserAndLogsOut() throws Exception {
        String phone = signIn(context, false);
        MembershipActivity centre = open(MembershipActivity.class);
        // Hides digits 4 to 7; for example, 13912345678 becomes 139****5678.
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        assertTrue(screen(centre).contains(masked + " · 当前为免费用户"));
        tap(centre, "退出登录");
        // Confirms the logout dialog, after which the centre redraws for a signed-out user.
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> screen(centre).contains("登录后开通会员，初级工永久免费"));
        assertFalse(account.isLoggedIn());
        assertFalse(screen(centre).contains("退出登录"));
    }

    @Test
    public void cancelledPaymentKeepsMembershipLocked() throws Exception {
        signIn(context, false);
        PaymentActivity payment = open(PaymentActivity.class);
        tap(payment, "支付宝 APP 支付");
        // No PayTask result status is preset here, and the screen must report the payment as
        // cancelled.
        settle(() -> dialog() != null && dialogText().contains("已取消支付"));
        assertFalse(new MembershipStore(context).isActive());
    }

    @Test
    public void paidOrderUnlocksEverything() throws Exception {
        signIn(context, false);
        // Makes the next PayTask call return status 9000, which the screen takes as paid and then
        // confirms with the server.
        PayTask.setNextResultStatusForTest("9000");
        PaymentActivity payment = open(PaymentActivity.class);
        tap(payment, "支付宝 APP 支付");
        settle(() -> screen(payment).contains("正在确认"));
        // Reads the screen's private order by reflection to get the order number the server
        // issued. It then posts that order's payment notification so the confirmation can succeed.
        Field order = PaymentActivity.class.getDeclaredField("order");
        order.setAccessible(true);
        TestSupport.pay(((ApiClient.Order) order.get(payment)).orderNo);
        settle(() -> dialog() != null && dialogText().contains("永久权益已开通"));
        assertTrue(new MembershipStore(context).isActive());

        // With the membership active, home shows no locked labels and the member-only screens stay
        // open instead of finishing.
        assertFalse(screen(open(MainActivity.class)).contains("会员解锁"));
        assertFalse(open(StatisticsActivity.class).isFinishing());
        assertFalse(open(PracticalActivity.class).isFinishing());
        assertFalse(open(ShortAnswerActivity.class).isFinishing());
    }

    @Test
    public void syncDropsAMembershipTheServerDeniesAndLogsOutOn401() throws Exception {
        String phone = signIn(context, false);
        MembershipStore membership = new MembershipStore(context);
        // Marks the membership active only locally. The server holds no paid order for this phone,
        // so refresh returns false and drops it.
        membership.updateFromServer("oil-lifetime", "永久会员", "2099-01-01T00:00:00Z");
        assertTrue(membership.isActive());
        assertFalse(MembershipSync.refresh(context));
        assertFalse(membership.isActive());

        // Swaps in a token the server rejects, so the next refresh must throw with status 401 and
        // clear the login.
        account.saveServerSession(phone, "revoked-token", System.currentTimeMillis() + 60_000);
        try {
            MembershipSync.refresh(context);
            fail("a rejected token must throw");
        } catch (ApiClient.ApiException expected) {
            assertEquals(401, expected.statusCode);
        }
        assertFalse(account.isLoggedIn());
    }
}
