/*
 * One schedule entry with title, time and group text plus an event flag, defaulting to empty and
 * false.
 */
package com.wellalor.football.objects;

public class ScheduleItem {
    public String title = "";
    public String time = "";
    public String group = "";
    public boolean event = false;
}
