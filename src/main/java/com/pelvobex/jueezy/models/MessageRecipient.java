/*
 * Pairs an integer selection hash with a list of course strings; both come from the constructor or
 * the setters, and the list is kept by reference, not copied.
 */
package com.pelvobex.jueezy.models;

import java.util.List;

public class MessageRecipient {
    int selectionHash;
    List<String> courses;

    public MessageRecipient(){}

    public MessageRecipient(int selectionHash, List<String> courses){
        this.selectionHash = selectionHash;
        this.courses = courses;
    }

    public int getSelectionHash() {
        return selectionHash;
    }

    public void setSelectionHash(int selectionHash) {
        this.selectionHash = selectionHash;
    }

    public List<String> getCourses() {
        return courses;
    }

    public void setCourses(List<String> courses) {
        this.courses = courses;
    }
}
