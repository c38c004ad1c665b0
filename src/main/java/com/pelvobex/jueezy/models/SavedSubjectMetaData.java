/*
 * Records a saved subject's file name, the folder it sits in and its page count.
 */
package com.pelvobex.jueezy.models;

public class SavedSubjectMetaData {
    String subjectFileName;
    String folder;
    int noOfPages;

    public SavedSubjectMetaData(String subjectFileName, String folder, int noOfPages){
        this.subjectFileName = subjectFileName;
        this.folder = folder;
        this.noOfPages = noOfPages;
    }

    public String getSubjectFileName() {
        return subjectFileName;
    }

    public void setSubjectFileName(String subjectFileName) {
        this.subjectFileName = subjectFileName;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getNoOfPages() {
        return noOfPages;
    }

    public void setNoOfPages(int noOfPages) {
        this.noOfPages = noOfPages;
    }

    @Override
    public String toString() {
        // Joins folder and file name with a slash, so folder "notes" and file "ch1" give
        // "notes/ch1"; a null part prints as "null".
        return folder + "/" + subjectFileName;
    }
}
