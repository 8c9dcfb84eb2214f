/*
 * A short-answer question and its answer text, as parsed by QuestionRepository.
 */
package com.pelvator.quiz.model;

public final class ShortAnswer {
    public final String question;
    public final String answer;

    public ShortAnswer(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
