/*
 * Keeps the signed-in phone number and the server session token in private shared preferences, and
 * answers whether that session is still usable. A session counts as logged in only while a
 * non-empty token has an expiry later than now. Otherwise token() and currentPhone() return empty
 * strings, so callers can treat empty as signed out. logout drops only the token and expiry and
 * keeps the phone, so hasRegisteredAccount stays true afterwards.
 */
package com.pelvator.quiz.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccountStore {
    private static final String PREFS = "account";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TOKEN = "server_token";
    private static final String KEY_TOKEN_EXPIRES_AT = "server_token_expires_at";

    private final SharedPreferences preferences;

    public AccountStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasRegisteredAccount() {
        return !preferences.getString(KEY_PHONE, "").isEmpty();
    }

    public boolean isLoggedIn() {
        String token = preferences.getString(KEY_TOKEN, "");
        long expiresAt = preferences.getLong(KEY_TOKEN_EXPIRES_AT, 0L);
        // A missing expiry defaults to 0, which is always in the past, so a token saved without
        // one never counts.
        return !token.isEmpty() && expiresAt > System.currentTimeMillis();
    }

    public String token() {
        return isLoggedIn() ? preferences.getString(KEY_TOKEN, "") : "";
    }

    public String currentPhone() {
        return isLoggedIn() ? preferences.getString(KEY_PHONE, "") : "";
    }

    public String maskedPhone() {
        String phone = currentPhone();
        if (phone.length() != 11) {
            return phone;
        }
        // For example, 13812345678 becomes 138****5678. Any other length, including the empty
        // string returned when logged out, comes back unmasked.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public void saveServerSession(String phone, String token, long expiresAtMillis) {
        preferences.edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_TOKEN, token)
                .putLong(KEY_TOKEN_EXPIRES_AT, expiresAtMillis)
                .apply();
    }

    public void logout() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRES_AT).apply();
    }

    public static boolean isValidPhone(String phone) {
        // Accepts exactly eleven digits whose first digit is 1.
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 8 && password.length() <= 32;
    }
}
