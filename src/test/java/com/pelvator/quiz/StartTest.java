/*
 * Robolectric tests of app start: the splash waits, asks for privacy consent on first launch, and
 * then opens home or closes the app. Time moves only by advancing the main looper's simulated
 * clock. Consent given earlier in a test is kept for a second launch in the same test.
 */
package com.pelvator.quiz;

import static com.pelvator.quiz.TestSupport.dialog;
import static com.pelvator.quiz.TestSupport.next;
import static com.pelvator.quiz.TestSupport.open;
import static com.pelvator.quiz.TestSupport.press;
import static com.pelvator.quiz.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch: splash, privacy consent, then the home screen, which it prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static void wait(int millis) {
        // Moves the main looper's clock forward by the given milliseconds and runs any delayed
        // work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstLaunchAsksConsentThenOpensHome() {
        SplashActivity splash = open(SplashActivity.class);
        wait(500);
        assertEquals("同意并继续", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        wait(300);
        Intent home = next(splash);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        String shown = screen(open(MainActivity.class, home));
        System.out.println("Home screen:\n" + shown);
        assertTrue(shown.contains("石油钻井工\n"));
        assertTrue(shown.contains("登录开通会员 · 初级工永久免费"));
        assertTrue(shown.contains("初级工\n中级工\n会员解锁\n高级工\n会员解锁\n技师与高级技师\n会员解锁\n"));
        assertTrue(shown.contains("开始初级工练习"));

        SplashActivity again = open(SplashActivity.class);
        // Consent was already given, so after the splash delay no new dialog shows and home
        // starts. The latest dialog is the earlier, dismissed one.
        wait(1600);
        assertFalse(dialog().isShowing());
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void refusingConsentClosesTheApp() {
        SplashActivity splash = open(SplashActivity.class);
        wait(500);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Even well past the splash delay, a refused consent starts no activity.
        wait(2000);
        assertNull(next(splash));
    }
}
