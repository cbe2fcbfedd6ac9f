/*
 * Holds one stream URL and implements both the player's data-source interface and Parcelable, so
 * the source can travel inside Intents or Bundles. The parcel carries exactly that one string:
 * writeToParcel writes it, and the Parcel constructor reads it back through CREATOR.
 */
package com.lornebex.radio.player.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RadioStreamSource implements IPlayerDataSource, Parcelable {

    private String radioStreamUrl;

    public RadioStreamSource(String radioStreamUrl) {
        this.radioStreamUrl = radioStreamUrl;
    }

    /**
     * Reads the single string that writeToParcel wrote. A field added later must be written and
     * read in the same order on both sides.
     */
    protected RadioStreamSource(Parcel in) {
        radioStreamUrl = in.readString();
    }

    public static final Creator<RadioStreamSource> CREATOR = new Creator<RadioStreamSource>() {
        @Override
        public RadioStreamSource createFromParcel(Parcel in) {
            return new RadioStreamSource(in);
        }

        @Override
        public RadioStreamSource[] newArray(int size) {
            return new RadioStreamSource[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(radioStreamUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public String getStreamUrl() {
        return radioStreamUrl;
    }
}
