/*
 * Robolectric tests of QuestionRepository and ProgressStore. They cover grouping by level, lookup
 * by id, empty results when the bank file is missing, and the answer counts, wrong set, favourites
 * and reset of the progress store.
 */
package com.pelvator.quiz.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.pelvator.quiz.model.Question;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void groupsLevelsAndLooksUpIds() {
        QuestionRepository bank = QuestionRepository.get(context);
        assertNull(bank.loadError());
        Set<String> levels = new HashSet<>();
        // The combined group must hold both of its levels and no other.
        for (Question question : bank.questionsForGroup("技师与高级技师")) levels.add(question.level);
        assertEquals(new HashSet<>(Arrays.asList("技师", "高级技师")), levels);
        for (Question question : bank.questionsForGroup("中级工")) assertEquals("中级工", question.level);
        // Level counts keep this fixed order of the five levels.
        assertEquals(Arrays.asList("初级工", "中级工", "高级工", "技师", "高级技师"),
                Arrays.asList(bank.levelCounts().keySet().toArray()));
        // The unknown id 999 is skipped, and the rest come back in the order asked: 5, then 2.
        List<Question> picked = bank.questionsWithIds(new int[] {5, 999, 2});
        assertEquals(2, picked.size());
        assertEquals(5, picked.get(0).id);
        assertEquals(2, picked.get(1).id);
        assertTrue(bank.practicalProjects("技师与高级技师").size() >= 2);
        assertTrue(bank.shortAnswers("高级").size() >= 2);
    }

    @Test
    public void missingBankGivesEmptyListsAndAMessage() {
        // A bank file that cannot be read gives a load error and empty lists rather than an
        // exception.
        QuestionRepository bank = new QuestionRepository(context, "missing.json");
        assertNotNull(bank.loadError());
        assertTrue(bank.allQuestions().isEmpty());
        assertTrue(bank.questionsForGroup("初级工").isEmpty());
        assertTrue(bank.practicalProjects("初级工").isEmpty());
        assertTrue(bank.shortAnswers("高级").isEmpty());
    }

    @Test
    public void progressCountsAndKeepsTheWrongSet() {
        ProgressStore progress = new ProgressStore(context);
        // With no answers yet, accuracy reads 0.
        assertEquals(0, progress.accuracyPercent());
        progress.recordAnswer(4, false);
        progress.recordAnswer(7, false);
        // Answering 4 right after a wrong answer removes it from the wrong set, leaving [7]. One
        // right out of 3 gives 33%.
        progress.recordAnswer(4, true);
        assertEquals(3, progress.answeredCount());
        assertEquals(1, progress.correctCount());
        assertEquals(33, progress.accuracyPercent());
        assertEquals(Arrays.asList(7), progress.wrongQuestionIds());
        // toggleFavorite returns true when the question becomes a favourite.
        assertTrue(progress.toggleFavorite(7));
        assertTrue(progress.isFavorite(7));
        progress.reset();
        assertEquals(0, progress.answeredCount());
        assertTrue(progress.wrongQuestionIds().isEmpty());
        assertTrue(progress.favoriteQuestionIds().isEmpty());
    }
}
