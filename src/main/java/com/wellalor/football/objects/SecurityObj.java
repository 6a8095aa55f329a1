/*
 * Holds settings for a restriction message: timing values, its text, which may contain an $IP
 * placeholder, a display flag and a list of positions. Position keys are turned into enum values
 * by parseLocationType, and each position's comma-separated settings are parsed by LocationType.
 * getNextLocation then either steps through the list in order or picks an entry at random, keeping
 * its place in indexLocation between calls.
 */
package com.wellalor.football.objects;

import com.wellalor.football.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SecurityObj {
    /**
     * Twenty seconds in milliseconds: 20 * 1000 = 20000.
     */
    public long times = 20 * 1000L;
    public long duration = 100L;
    public String message_restricted = "";
    public boolean display = false;
    public List<LocationType> locations = new ArrayList<>();
    /**
     * Starts at -1 so the first sequential call to getNextLocation moves it to 0, the first entry.
     */
    public int indexLocation = -1;
    public boolean random = false;

    public enum EMAIL_LOCATION_TYPE {
        RANDOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        CENTER,
    }

    /**
     * Matches keys without regard to case, so "TOP_LEFT" and "top_left" both give TOP_LEFT; null
     * or any unknown key gives RANDOM.
     */
    public static EMAIL_LOCATION_TYPE parseLocationType(String key) {
        if (key != null) {
            if (key.equalsIgnoreCase("top_left")) {
                return EMAIL_LOCATION_TYPE.TOP_LEFT;
            }
            if (key.equalsIgnoreCase("top_right")) {
                return EMAIL_LOCATION_TYPE.TOP_RIGHT;
            }
            if (key.equalsIgnoreCase("bottom_left")) {
                return EMAIL_LOCATION_TYPE.BOTTOM_LEFT;
            }
            if (key.equalsIgnoreCase("bottom_right")) {
                return EMAIL_LOCATION_TYPE.BOTTOM_RIGHT;
            }
            if (key.equalsIgnoreCase("center")) {
                return EMAIL_LOCATION_TYPE.CENTER;
            }
        }
        return EMAIL_LOCATION_TYPE.RANDOM;
    }

    public static class LocationType {
        public EMAIL_LOCATION_TYPE type = EMAIL_LOCATION_TYPE.BOTTOM_LEFT;
        public boolean display = true;
        public long duration = 20000L;
        public long next = 10000L;
        public long offset = -10L;

        // Value format: display flag ("F" hides), duration in seconds, pause in seconds[, offset for CENTER]
        public LocationType(EMAIL_LOCATION_TYPE type, String value) {
            this.type = type;
            // With fewer than three parts every default stays. For example, "T,5,10" gives
            // duration 5000 and next 15000, because next is the duration plus the pause.
            final String[] parts = value.split(",");
            if (parts.length > 2) {
                if (parts[0].equalsIgnoreCase("F"))
                    display = false;
                try {
                    duration = Long.parseLong(parts[1]) * 1000L;
                } catch (NumberFormatException e) {
                    Utils.LogLocalError(e);
                }
                try {
                    next = duration + Long.parseLong(parts[2]) * 1000L;
                } catch (NumberFormatException e) {
                    Utils.LogLocalError(e);
                }
                // The offset is read only for CENTER and only when a fourth part exists; it is
                // kept as given, not multiplied by 1000.
                if (type == EMAIL_LOCATION_TYPE.CENTER && parts.length > 3) {
                    try {
                        offset = Long.parseLong(parts[3]);
                    } catch (NumberFormatException e) {
                        Utils.LogLocalError(e);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return display + ", " + duration + ", " + times + ", " + message_restricted;
    }

    public String getFormattedRestrictionMessage(String ip) {
        // Replaces every $IP occurrence; text without the marker is returned unchanged.
        if (message_restricted != null && message_restricted.contains("$IP"))
            return message_restricted.replace("$IP", ip);
        return message_restricted;
    }

    public LocationType getNextLocation() {
        if (!random)
            indexLocation++;
        else {
            // The shuffle reorders the shared locations list in place, so later sequential calls
            // walk the new order.
            Collections.shuffle(locations);
            indexLocation = new Random().nextInt(locations.size());
        }
        // Wraps back to the first entry once the sequential index passes the end of the list.
        if (indexLocation < 0 || indexLocation > (locations.size() - 1))
            indexLocation = 0;
        return locations.get(indexLocation);
    }
}
