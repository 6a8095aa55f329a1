/*
 * Groups a day and a stadium label with that day's matches, starting as empty strings and an empty
 * list.
 */
package com.wellalor.football.objects;

import java.util.ArrayList;

public class ScheduleDay {
    public String day = "";
    public String stadium = "";
    public ArrayList<ScheduleItem> matches = new ArrayList<>();
}
