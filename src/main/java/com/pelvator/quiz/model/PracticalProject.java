package com.pelvator.quiz.model;

/** A practical exam project; duration is empty when no time is suggested. */
public final class PracticalProject {
    public final String title;
    /**
     * Built from the bank, this is never null. An empty string means no time is suggested.
     */
    public final String duration;
    public final String details;

    public PracticalProject(String title, String duration, String details) {
        this.title = title;
        this.duration = duration;
        this.details = details;
    }
}
