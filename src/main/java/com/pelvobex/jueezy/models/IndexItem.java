package com.pelvobex.jueezy.models;

import java.util.List;

public class IndexItem {
    private String fileName;
    private String shortName;
    private List<String> altNames;
    private int noOfPages;

    public IndexItem(String fileName, String shortName, List<String> altNames, int noOfPages) {
        this.fileName = fileName;
        this.shortName = shortName;
        this.altNames = altNames;
        this.noOfPages = noOfPages;
    }

    public String getFileName() {
        return fileName;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getAltNames() {
        return altNames;
    }

    public int getNoOfPages() {
        return noOfPages;
    }
}
