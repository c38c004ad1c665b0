/*
 * Describes a subject by display name, file name and page count, and can build one from a document
 * ID made of hyphen-joined parts.
 */
package com.pelvobex.jueezy.models;

public class Subject {
    private String subjectName;
    private String subjectFileName;
    private int noOfPages;

    public Subject(String subjectName, String subjectFileName, int noOfPages){
        this.subjectName = subjectName;
        this.subjectFileName = subjectFileName;
        this.noOfPages = noOfPages;
    }

    public String getSubjectFileName() {
        return subjectFileName;
    }

    public void setSubjectFileName(String subjectFileName) {
        this.subjectFileName = subjectFileName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getNoOfPages() {
        return noOfPages;
    }

    public void setNoOfPages(int noOfPages) {
        this.noOfPages = noOfPages;
    }

    /**
     * Splits on "-": "Maths-m1-12" gives name "Maths", file "m1" and 12 pages; parts past the
     * third are ignored, fewer than three throw ArrayIndexOutOfBoundsException, and a non-numeric
     * third part throws NumberFormatException.
     */
    public static Subject getObjectFromDocID(String docID){
        String[] arr = docID.split("-");
        return new Subject(arr[0], arr[1], Integer.parseInt(arr[2]));
    }

    /**
     * Uses the same split but returns only the second part, the file name.
     */
    public static String getSubjectFileNameFromDocID(String docID){
        String[] arr = docID.split("-");
        return arr[1];
    }

    @Override
    public String toString() {
        return subjectName;
    }
}
