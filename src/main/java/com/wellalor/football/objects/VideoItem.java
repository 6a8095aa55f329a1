/*
 * Carries one video-like item's metadata and its kind, and can be passed through an Android
 * Parcel. writeToParcel writes the fields in a fixed order and the Parcel constructor reads them
 * back in the same order. The kind travels as its enum name, while parseItemType turns a numeric
 * ordinal into a kind.
 */
package com.wellalor.football.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellalor.football.utils.Utils;

public class VideoItem implements Parcelable {
    public long date;
    public String title = "";
    public String subTitle = "";
    public long duration = 0L;

    public String video = "";
    public String imgThumb = "";
    public String text = "";

    public String id = "";
    public ITEM_TYPE type = ITEM_TYPE.VIDEO;
    public String category = "";
    public String viewCount = "";
    public String rating = "";
    public String uploader = "";
    public String uploaded = "";
    public String tags = "";

    public VideoItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side alone
     * misaligns every later field.
     */
    public VideoItem(Parcel in) {
        date = in.readLong();
        title = in.readString();
        subTitle = in.readString();
        duration = in.readLong();
        video = in.readString();
        imgThumb = in.readString();
        text = in.readString();

        id = in.readString();
        // An empty or unknown name makes valueOf throw, and the catch leaves type at its default
        // VIDEO.
        try {
            type = ITEM_TYPE.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            Utils.LogLocalError(e);
        }
        category = in.readString();
        viewCount = in.readString();
        rating = in.readString();
        uploader = in.readString();
        uploaded = in.readString();
        tags = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(date);
        out.writeString(title);
        out.writeString(subTitle);
        out.writeLong(duration);
        out.writeString(video);
        out.writeString(imgThumb);
        out.writeString(text);

        out.writeString(id);
        // A null type is written as an empty string, which the reading constructor maps back to
        // VIDEO.
        out.writeString(type == null ? "" : type.name());
        out.writeString(category);
        out.writeString(viewCount);
        out.writeString(rating);
        out.writeString(uploader);
        out.writeString(uploaded);
        out.writeString(tags);
    }

    /**
     * Android uses this creator to rebuild items and arrays when unparcelling.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * The declaration order sets the ordinals that parseItemType compares against, so reordering
     * constants changes what each number means.
     */
    public enum ITEM_TYPE {
        VIDEO,
        PLAYLIST,
        USER,
        AUTO_CHANNEL,
        AUTOMATED,
        PLAYLISTS_OF_CHANNELS,
        CHANNEL_UPLOADS,
        CHANNEL_HOME_PLAYLISTS,
        RELATED,
    }

    /**
     * Compares the number to each constant's ordinal. For example, 2 gives USER, while 0, negative
     * or out-of-range numbers all fall through to VIDEO.
     */
    public static ITEM_TYPE parseItemType(int type) {
        if (type == ITEM_TYPE.PLAYLIST.ordinal()) return ITEM_TYPE.PLAYLIST;
        if (type == ITEM_TYPE.USER.ordinal()) return ITEM_TYPE.USER;
        if (type == ITEM_TYPE.AUTO_CHANNEL.ordinal()) return ITEM_TYPE.AUTO_CHANNEL;
        if (type == ITEM_TYPE.AUTOMATED.ordinal()) return ITEM_TYPE.AUTOMATED;
        if (type == ITEM_TYPE.PLAYLISTS_OF_CHANNELS.ordinal())
            return ITEM_TYPE.PLAYLISTS_OF_CHANNELS;
        if (type == ITEM_TYPE.CHANNEL_UPLOADS.ordinal())
            return ITEM_TYPE.CHANNEL_UPLOADS;
        if (type == ITEM_TYPE.CHANNEL_HOME_PLAYLISTS.ordinal())
            return ITEM_TYPE.CHANNEL_HOME_PLAYLISTS;
        if (type == ITEM_TYPE.RELATED.ordinal())
            return ITEM_TYPE.RELATED;
        return ITEM_TYPE.VIDEO;
    }
}
