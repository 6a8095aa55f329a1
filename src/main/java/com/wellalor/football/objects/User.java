/*
 * Plain user record with id, display name, email, level and a blocked value; the four-argument
 * constructor leaves blocked at zero.
 */
package com.wellalor.football.objects;

public class User {
    public String uid = "";
    public String displayName = "";
    public String email = "";
    public int level = 0;
    public int blocked = 0;

    public User() {
    }

    public User(String uid, String displayName, String email, int level) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.level = level;
    }
}
