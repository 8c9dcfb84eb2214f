package com.pelvator.quiz.model;

import java.util.List;

/** One bank question; answer holds the letters of the right options, e.g. "B" or "ACD". */
public final class Question {
    public static final String SINGLE = "单选题";
    public static final String MULTIPLE = "多选题";
    public static final String TRUE_FALSE = "判断题";

    public final int id;
    public final String level;
    public final String type;
    public final String stem;
    /**
     * The option at index i is shown and answered as letter 'A' + i.
     */
    public final List<String> options;
    /**
     * This is compared as a string against ascending letters, so it must be uppercase and sorted.
     */
    public final String answer;

    public Question(int id, String level, String type, String stem, List<String> options, String answer) {
        this.id = id;
        this.level = level;
        this.type = type;
        this.stem = stem;
        this.options = options;
        this.answer = answer;
    }
}
