/*
 * Caches the membership the server reported and answers whether paid features are open. Membership
 * counts only while AccountStore has a live session, the cached phone equals that session's phone
 * and the cached expiry is still ahead. Signing in with another number therefore hides a cached
 * membership. updateFromServer writes the cache, and the label methods read it back for display,
 * each returning a fallback when inactive.
 */
package com.pelvator.quiz.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public final class MembershipStore {
    public static final String PLAN_LIFETIME = "oil-lifetime";

    private static final String PREFS = "membership";
    private static final String KEY_PHONE = "member_phone";
    private static final String KEY_PLAN = "plan";
    private static final String KEY_PLAN_NAME = "plan_name";
    private static final String KEY_EXPIRES_AT = "expires_at";

    private final SharedPreferences preferences;
    private final AccountStore accountStore;

    public MembershipStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        accountStore = new AccountStore(context);
    }

    public boolean isActive() {
        if (!accountStore.isLoggedIn()) {
            return false;
        }
        String phone = preferences.getString(KEY_PHONE, "");
        long expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L);
        // Comparing phones ties the cache to the account that fetched it, so an old entry stays
        // inactive for a different login.
        return phone.equals(accountStore.currentPhone()) && expiresAt > System.currentTimeMillis();
    }

    public boolean canUseGroup(String group) {
        // The "初级工" group is always open. Every other group needs an active membership.
        return "初级工".equals(group) || isActive();
    }

    public String planLabel() {
        if (!isActive()) {
            return "未开通会员";
        }
        return preferences.getString(KEY_PLAN_NAME, "会员");
    }

    public String expiryLabel() {
        if (!isActive()) {
            return "";
        }
        String plan = preferences.getString(KEY_PLAN, "");
        // A lifetime plan shows a fixed text instead of its stored expiry date.
        if (PLAN_LIFETIME.equals(plan)) {
            return "永久有效";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        return format.format(new Date(preferences.getLong(KEY_EXPIRES_AT, 0L)));
    }

    public void updateFromServer(String plan, String planName, String expiresAtText) {
        if (!accountStore.isLoggedIn()) {
            return;
        }
        long expiresAt = 0L;
        try {
            // A null text also throws here and is caught, so a missing expiry likewise ends with
            // the cache cleared.
            expiresAt = Instant.parse(expiresAtText).toEpochMilli();
        } catch (Exception ignored) {
            // A missing or malformed expiry leaves the membership cleared below.
        }
        if (expiresAt <= 0L) {
            clearForCurrentAccount();
            return;
        }
        preferences.edit()
                .putString(KEY_PHONE, accountStore.currentPhone())
                .putString(KEY_PLAN, plan == null ? "" : plan)
                .putString(KEY_PLAN_NAME, planName == null ? "会员" : planName)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .apply();
    }

    public void clearForCurrentAccount() {
        preferences.edit().clear().apply();
    }
}
