/*
 * Stand-in for the platform's com.android.calendarcommon2.DateException (calendarcommon2 is no
 * published package). Own code with only the members the app calls.
 */
package com.android.calendarcommon2;

public class DateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DateException(String message) {
        super(message);
    }

    public DateException(String message, Throwable cause) {
        super(message, cause);
    }
}
