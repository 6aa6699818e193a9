/*
 * Plain holder for one stored day: its yyyy-MM-dd date, its color string (blank for an unmarked
 * day) and the start date of the cycle it belongs to, which the tests use to group days by cycle.
 */
package tz.co.wadau.calenderapp.model;

/**
 * One calendar day of a cycle, as stored in the events table
 */
public class CalendarEvent {
    /**
     * Has a setter but no getter; both constructors leave it 0.
     */
    private int id;
    private String date;
    private String color;
    private String firstPeriodDate;

    public CalendarEvent() {
    }

    public CalendarEvent(String date, String color, String firstPeriodDate) {
        this.date = date;
        this.color = color;
        this.firstPeriodDate = firstPeriodDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFirstPeriodDate() {
        return firstPeriodDate;
    }

    public void setFirstPeriodDate(String firstPeriodDate) {
        this.firstPeriodDate = firstPeriodDate;
    }
}
