/*
 * Wraps a room name as a floating-search-view suggestion whose body text is that name, and makes
 * it Parcelable by writing and reading only that one string.
 */
package com.pelvobex.jueezy.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class RoomSuggestion implements SearchSuggestion {

    private String roomName;

    public RoomSuggestion(String suggestion) {
        this.roomName = suggestion;
    }

    /**
     * Rebuilds from a parcel by reading the single string that writeToParcel wrote, so the two
     * methods must stay in step.
     */
    public RoomSuggestion(Parcel source) {
        this.roomName = source.readString();
    }

    @Override
    public String getBody() {
        return roomName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomName);
    }

    /**
     * Parcelable requires this static creator to rebuild single suggestions and arrays of them.
     */
    public static final Parcelable.Creator<RoomSuggestion> CREATOR = new Parcelable.Creator<RoomSuggestion>() {
        @Override
        public RoomSuggestion createFromParcel(Parcel in) {
            return new RoomSuggestion(in);
        }

        @Override
        public RoomSuggestion[] newArray(int size) {
            return new RoomSuggestion[size];
        }
    };
}
