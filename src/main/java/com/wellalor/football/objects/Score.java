/*
 * Two teams' names, scores and logos held as text, plus an integer second count, defaulting to
 * empty strings and zero.
 */
package com.wellalor.football.objects;

public class Score {
    public String team1 = "";
    public String team2 = "";
    public String score1 = "";
    public String score2 = "";
    public String logo1= "";
    public String logo2 = "";
    public int second = 0;
}
