/*
 * Loads the question bank once per process through get, which caches a single instance built from
 * the application context. The constructor parses three sections: questions into a list, and
 * practical projects and short answers into maps keyed by group name. Any parsing failure clears
 * everything already read, so the bank loads in full or not at all, and loadError tells callers
 * why the lists are empty. Lookups return read-only views or fresh lists built by scanning the
 * loaded questions.
 */
package com.pelvator.quiz.data;

import android.content.Context;

import com.pelvator.quiz.model.PracticalProject;
import com.pelvator.quiz.model.Question;
import com.pelvator.quiz.model.ShortAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The question bank, read once from the bank.json asset. A bank that cannot be read leaves every
 * list empty and a message in loadError.
 */
public final class QuestionRepository {
    /**
     * Fixed level order; levelCounts lists these first, even when a level has zero questions.
     */
    private static final String[] LEVELS = {"初级工", "中级工", "高级工", "技师", "高级技师"};
    private static final String MASTER_GROUP = "技师与高级技师";
    /**
     * Guarded by the synchronized get, so two threads cannot build two banks.
     */
    private static QuestionRepository instance;

    private final List<Question> questions = new ArrayList<>();
    private final Map<String, List<PracticalProject>> practical = new HashMap<>();
    private final Map<String, List<ShortAnswer>> shortAnswers = new HashMap<>();
    private String loadError;

    public static synchronized QuestionRepository get(Context context) {
        if (instance == null) {
            // The application context keeps the cached instance from holding on to an activity.
            instance = new QuestionRepository(context.getApplicationContext(), "bank.json");
        }
        return instance;
    }

    /**
     * Takes the asset name as a parameter; get passes bank.json.
     */
    QuestionRepository(Context context, String assetName) {
        try {
            JSONObject bank = new JSONObject(JsonAssets.read(context, assetName));
            JSONArray items = bank.getJSONArray("questions");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray options = item.getJSONArray("options");
                List<String> texts = new ArrayList<>();
                for (int j = 0; j < options.length(); j++) texts.add(options.getString(j));
                // The options are wrapped unmodifiable so callers cannot change the shared bank.
                questions.add(new Question(item.getInt("id"), item.getString("level"),
                        item.getString("type"), item.getString("stem"),
                        Collections.unmodifiableList(texts), item.getString("answer")));
            }
            JSONObject projects = bank.getJSONObject("practical");
            for (String group : keys(projects)) {
                List<PracticalProject> list = new ArrayList<>();
                JSONArray array = projects.getJSONArray(group);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // duration is optional and becomes an empty string when absent. Every other
                    // field is required, and one missing field fails the whole load.
                    list.add(new PracticalProject(item.getString("title"),
                            item.optString("duration", ""), item.getString("details")));
                }
                practical.put(group, list);
            }
            JSONObject answers = bank.getJSONObject("shortAnswers");
            for (String group : keys(answers)) {
                List<ShortAnswer> list = new ArrayList<>();
                JSONArray array = answers.getJSONArray(group);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    list.add(new ShortAnswer(item.getString("question"), item.getString("answer")));
                }
                shortAnswers.put(group, list);
            }
        } catch (Exception exception) {
            // Earlier sections may already be filled when a later one fails, so all three are
            // cleared.
            questions.clear();
            practical.clear();
            shortAnswers.clear();
            loadError = "题库文件缺失或已损坏，请重新安装应用后再试。";
        }
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** The home group a level belongs to: 技师 and 高级技师 share one entry. */
    public static String groupOf(String level) {
        // Any other level, including an unknown one, is its own group.
        return "技师".equals(level) || "高级技师".equals(level) ? MASTER_GROUP : level;
    }

    public String loadError() {
        return loadError;
    }

    public List<Question> allQuestions() {
        return Collections.unmodifiableList(questions);
    }

    public List<Question> questionsForGroup(String group) {
        List<Question> result = new ArrayList<>();
        for (Question question : questions) {
            if (groupOf(question.level).equals(group)) result.add(question);
        }
        return result;
    }

    /** The questions in the order of the ids; ids that match no question are left out. */
    public List<Question> questionsWithIds(int[] ids) {
        Map<Integer, Question> byId = new HashMap<>();
        // A fresh map is built per call; if the bank has duplicate ids, the later question wins.
        for (Question question : questions) byId.put(question.id, question);
        List<Question> result = new ArrayList<>();
        for (int id : ids) {
            Question question = byId.get(id);
            if (question != null) result.add(question);
        }
        return result;
    }

    public Map<String, Integer> levelCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String level : LEVELS) counts.put(level, 0);
        // A level outside LEVELS is appended after them, in first-seen order.
        for (Question question : questions) counts.merge(question.level, 1, Integer::sum);
        return counts;
    }

    public List<PracticalProject> practicalProjects(String group) {
        List<PracticalProject> list = practical.get(group);
        // An unknown group gives an empty list instead of null.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public List<ShortAnswer> shortAnswers(String group) {
        List<ShortAnswer> list = shortAnswers.get(group);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }
}
