/*
 * Groups optional references to a user, a chapter, a comment and a movella. Each field is
 * independent and stays null until its own setter is called, so readers must null-check whichever
 * one they use.
 */
package com.valmelio.fanfiction.reference_objects;

public class Entity {

    private UserSimple user;

    private Chapter chapter;
    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    private CommentSimple comment;
    public UserSimple getUser() {
        return user;
    }

    public void setUser(UserSimple user) {
        this.user = user;
    }

    public CommentSimple getComment() {
        return comment;
    }

    public void setComment(CommentSimple comment) {
        this.comment = comment;
    }

    private Movella movella;

    public Movella getMovella() {
        return movella;
    }

    public void setMovella(Movella movella) {
        this.movella = movella;
    }
}
