/*
 * Plain holder for a note row: its id, its yyyy-MM-dd date in createdAt, its text and its color
 * string.
 */
package tz.co.wadau.calenderapp.model;

/**
 * A note on a calendar day, as stored in the notes table
 */
public class CalendarNote {
    /**
     * The tests save a note with id 0 as a new row and one with an existing id as an update, and a
     * date lookup that finds nothing returns a note with id 0.
     */
    private int id;
    private String createdAt;
    private String text;
    private String color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
