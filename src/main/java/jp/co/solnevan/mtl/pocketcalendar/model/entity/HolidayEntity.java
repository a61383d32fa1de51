/*
 * Holds a named holiday on one date with a 1-based month, formats the date as text, and can copy
 * itself for DayEntity.copyObject.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import java.io.Serializable;

public class HolidayEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public HolidayEntity(String title, int year, int month, int day) {
        this.title = title;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String title;
    public int year;
    public int month;
    public int day;

    public String ymdString() {
        return ymdString("/");
    }

    public String ymdString(String divider) {
        // Nothing is zero-padded, so month 1 and day 9 come out as ".../1/9".
        return this.year + divider + this.month + divider + this.day;
    }

    @Override
    public HolidayEntity clone() {

        HolidayEntity clone = null;

        try {
            // The class implements Cloneable, so the catch branch is not reached in practice.
            clone = (HolidayEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        // new String(null) throws NullPointerException, so title must be non-null before cloning.
        clone.title = new String(this.title);
        clone.year = this.year;
        clone.month = this.month;
        clone.day = this.day;
        return clone;
    }

}
