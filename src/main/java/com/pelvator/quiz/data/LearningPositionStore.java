/*
 * Remembers where the user stopped practising in one private preferences file: the session's
 * ordered question ids, the id being viewed, the mode title and the group. save stores ids rather
 * than positions, so callers of load must map the ids back to questions. A stored list that cannot
 * be parsed is wiped and reported as no saved position.
 */
package com.pelvator.quiz.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvator.quiz.model.Question;

import java.util.List;

import org.json.JSONArray;

public final class LearningPositionStore {
    private final SharedPreferences preferences;

    public LearningPositionStore(Context context) {
        preferences = context.getSharedPreferences("learning_position", Context.MODE_PRIVATE);
    }

    public void save(List<Question> questions, int index, String modeTitle, String category) {
        // An empty list or an out-of-range index saves nothing and leaves any earlier position in
        // place.
        if (questions.isEmpty() || index < 0 || index >= questions.size()) {
            return;
        }
        JSONArray ids = new JSONArray();
        for (Question question : questions) {
            ids.put(question.id);
        }
        preferences.edit()
                .putString("ids", ids.toString())
                .putInt("current", questions.get(index).id)
                .putString("title", modeTitle)
                .putString("group", category)
                .putLong("updated", System.currentTimeMillis())
                .apply();
    }

    public Position load() {
        String encodedIds = preferences.getString("ids", null);
        if (encodedIds == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(encodedIds);
            int[] ids = new int[array.length()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = array.getInt(i);
            }
            // When no current id was stored, the first id is used, or 0 for an empty list. Missing
            // title and group fall back to fixed defaults.
            int current = preferences.getInt("current", ids.length == 0 ? 0 : ids[0]);
            return new Position(ids, current, preferences.getString("title", "继续练习"), preferences.getString("group", "初级工"));
        } catch (Exception exception) {
            clear();
            return null;
        }
    }

    public void clear() {
        // Wipes the whole file, which in this class only ever holds the one saved position.
        preferences.edit().clear().apply();
    }

    public static final class Position {
        public final int[] questionIds;
        public final int currentQuestionId;
        public final String modeTitle;
        public final String group;

        Position(int[] questionIds, int currentQuestionId, String modeTitle, String group) {
            this.questionIds = questionIds;
            this.currentQuestionId = currentQuestionId;
            this.modeTitle = modeTitle;
            this.group = group;
        }
    }
}
