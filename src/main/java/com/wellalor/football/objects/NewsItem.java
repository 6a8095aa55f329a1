/*
 * Holds one news entry's image, text and url, and lets Android pass it between components through
 * a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.wellalor.football.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the news feed. Fields start as empty strings.
 */
public class NewsItem implements Parcelable {
    public String img = "";
    public String text = "";
    public String url = "";

    public NewsItem() {
    }

    /**
     * Reads the three strings back in the order writeToParcel wrote them. A field that was written
     * as null comes back null, not "".
     */
    public NewsItem(Parcel in) {
        img = in.readString();
        text = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(img);
        out.writeString(text);
        out.writeString(url);
    }

    /**
     * The platform uses this to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
