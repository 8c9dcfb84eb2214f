/*
 * Shared helpers for the UI tests: they start a local HTTPS server process, create accounts and
 * paid orders on it, and drive Robolectric screens by their visible text. A screen is read as the
 * TextViews of its window's view tree in depth-first order, and tap, find and screen all walk that
 * same list. The screens' requests finish on real threads, so settle alternates advancing the main
 * looper with real sleeps until a condition holds.
 */
package com.pelvator.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.ApiClient;
import com.pelvator.quiz.data.MembershipSync;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives screens and the stand-in API server for the tests. */
final class TestSupport {
    static final String PASSWORD = "drill-pass-1";
    private static final Random RANDOM = new Random();

    private TestSupport() {}

    /** Starts stubs/server/QuizApiStub.java on 127.0.0.1:443 once; it ends with this JVM. */
    static synchronized void serve() throws Exception {
        // A port that already accepts connections means a server is running from an earlier test.
        // Synchronized keeps two callers from starting two servers.
        if (listening()) return;
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/QuizApiStub.java", "target/stub-api.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-api.log")).start();
        // Stops the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits at most 300 × 100 ms = 30 s, and returns without error even if the server never
        // listens.
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // A connect that is refused or takes over 200 ms counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    /** Registers a new phone and keeps its session; a member's order is paid on the server. */
    static String signIn(Context context, boolean member) throws Exception {
        serve();
        // The phone is 139 followed by 10,000,000 to 99,999,998, so it always has 11 digits. It is
        // random so that runs do not collide on the long-lived server.
        String phone = "139" + (10_000_000 + RANDOM.nextInt(89_999_999));
        ApiClient api = new ApiClient(context);
        ApiClient.AuthResult auth = api.authenticate(phone, PASSWORD, true);
        // Stores the returned token and expiry as the session the app's screens and sync will use.
        new AccountStore(context).saveServerSession(phone, auth.token, auth.expiresAt);
        if (member) {
            // Creates a lifetime order, marks it paid on the server, then syncs so the local
            // membership turns active.
            pay(api.createOrder("oil-lifetime", "alipay").orderNo);
            MembershipSync.refresh(context);
        }
        return phone;
    }

    /** The stand-in's Alipay payment notification for one order. */
    static void pay(String orderNo) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://api.quiz.example/api/v1/payments/alipay/notify").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            // Form-encoded body naming the order with a successful trade status.
            output.write(("out_trade_no=" + orderNo + "&trade_status=TRADE_SUCCESS")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new AssertionError("notify refused");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static void idle() {
        // Runs main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, clock included, until the condition holds, for the screens' threads. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each moving the simulated clock 100 ms and sleeping 20 ms of real
        // time, so about 10 s of real waiting before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // Depth-first with parents before children, so the list follows the layout tree's order.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Every text on the screen, one a line. */
    static String screen(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            // Counts only shown views, each followed by a newline.
            if (view.isShown()) all.append(view.getText()).append('\n');
        }
        return all.toString();
    }

    static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            // Matches by substring and includes hidden views, so a test can check a view's
            // visibility.
            if (view.getText().toString().contains(text)) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Clicks the first view showing the text that is clickable or inside a clickable one. */
    static void tap(Activity activity, String text) {
        for (TextView match : texts(activity.getWindow().getDecorView())) {
            if (!match.getText().toString().contains(text)) continue;
            // Climbs from the text to its parents. A match with no clickable ancestor is skipped,
            // and the search moves on to the next match.
            for (Object view = match; view instanceof View; view = ((View) view).getParent()) {
                if (((View) view).isClickable()) {
                    ((View) view).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap shows " + text);
    }

    static AlertDialog dialog() {
        // The most recently shown alert dialog, or null if none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        AlertDialog dialog = dialog();
        // Title and message on separate lines, so tests can check the title with startsWith.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    static void press(int button) {
        // Clicks a button, such as AlertDialog.BUTTON_POSITIVE, on the latest dialog, then runs
        // the main-thread work it queues.
        dialog().getButton(button).performClick();
        idle();
    }

    static Intent next(Activity activity) {
        // Takes the next started intent, or null when none is left, so each started screen is read
        // only once.
        return shadowOf(activity).getNextStartedActivity();
    }
}
