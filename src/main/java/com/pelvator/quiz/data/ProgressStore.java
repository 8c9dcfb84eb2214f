/*
 * Keeps answer totals and two id lists in the private "progress" SharedPreferences file, storing
 * each list as a JSON array string. Each change reads the current list, edits it in memory and
 * writes it back with apply. Every read builds a new list, so callers may change what they get
 * without touching the stored data.
 */
package com.pelvator.quiz.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Answer counts, the current wrong questions and the favourites, kept on the device only.
 */
public final class ProgressStore {
    private static final String KEY_ANSWERED = "answered";
    private static final String KEY_CORRECT = "correct";
    private static final String KEY_WRONG = "wrong_ids";
    private static final String KEY_FAVORITES = "favorite_ids";

    private final SharedPreferences preferences;

    public ProgressStore(Context context) {
        preferences = context.getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    /** A wrong answer puts the question on the wrong list; a later right answer takes it off. */
    public void recordAnswer(int questionId, boolean correct) {
        List<Integer> wrong = wrongQuestionIds();
        // Removing first keeps each id at most once and moves a repeated wrong answer to the end.
        wrong.remove(Integer.valueOf(questionId));
        if (!correct) wrong.add(questionId);
        // Both counters and the list go in one edit, so they are applied together.
        preferences.edit()
                .putInt(KEY_ANSWERED, answeredCount() + 1)
                .putInt(KEY_CORRECT, correctCount() + (correct ? 1 : 0))
                .putString(KEY_WRONG, new JSONArray(wrong).toString())
                .apply();
    }

    public int answeredCount() {
        return preferences.getInt(KEY_ANSWERED, 0);
    }

    public int correctCount() {
        return preferences.getInt(KEY_CORRECT, 0);
    }

    public int accuracyPercent() {
        int answered = answeredCount();
        // Rounded to the nearest percent, e.g. 2 of 3 gives 66.67 and so 67. With no answers it
        // gives 0 instead of dividing by zero.
        return answered == 0 ? 0 : Math.round(correctCount() * 100f / answered);
    }

    public List<Integer> wrongQuestionIds() {
        return ids(KEY_WRONG);
    }

    public List<Integer> favoriteQuestionIds() {
        return ids(KEY_FAVORITES);
    }

    public boolean isFavorite(int questionId) {
        return favoriteQuestionIds().contains(questionId);
    }

    /** Adds or removes the question and returns whether it is a favourite now. */
    public boolean toggleFavorite(int questionId) {
        List<Integer> favorites = favoriteQuestionIds();
        // remove(Object) returns false when the id was absent, which means this call adds it.
        boolean added = !favorites.remove(Integer.valueOf(questionId));
        if (added) favorites.add(questionId);
        preferences.edit().putString(KEY_FAVORITES, new JSONArray(favorites).toString()).apply();
        return added;
    }

    public void reset() {
        // Clears the counts, the wrong list and the favourites alike.
        preferences.edit().clear().apply();
    }

    private List<Integer> ids(String key) {
        List<Integer> ids = new ArrayList<>();
        try {
            // A missing key reads as "[]", so a store that has never been written gives an empty
            // list.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getInt(i));
        } catch (Exception ignored) {
            // An unreadable list counts as empty.
        }
        return ids;
    }
}
