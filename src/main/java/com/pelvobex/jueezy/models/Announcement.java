/*
 * Holds an announcement's text with the times it was announced and expires, and supplies a
 * comparator that orders announcements newest first.
 */
package com.pelvobex.jueezy.models;

import java.util.Comparator;

public class Announcement {
    private String message;
    private long announcedTs;
    private long expiryTs;

    public Announcement(String message, long announcedTs, long expiryTs) {
        this.message = message;
        this.announcedTs = announcedTs;
        this.expiryTs = expiryTs;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getAnnouncedTs() {
        return announcedTs;
    }

    public void setAnnouncedTs(long announcedTs) {
        this.announcedTs = announcedTs;
    }

    public long getExpiryTs() {
        return expiryTs;
    }

    public void setExpiryTs(long expiryTs) {
        this.expiryTs = expiryTs;
    }

    /**
     * Sorts by announcedTs descending: for stamps 200 and 100, compare returns -1, so the 200
     * entry comes first; equal stamps compare as 0.
     */
    public static class SortByAnnouncedTs implements Comparator<Announcement>
    {
        public int compare(Announcement a, Announcement b)
        {
            if(a.announcedTs == b.announcedTs)
                return 0;
            return (a.announcedTs > b.announcedTs) ? -1 : 1;
        }
    }
}
