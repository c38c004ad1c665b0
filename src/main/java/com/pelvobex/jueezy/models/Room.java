package com.pelvobex.jueezy.models;

/**
 * An entry of the room index. Field names are the JSON keys of the bundled index and the property
 * names of the "roomIndex" documents.
 */
public class Room {
    private int id;
    private String name;
    private String category;
    private String buildingName;
    private String floorNo;

    public Room() {
    }

    public Room(int id, String name, String category, String buildingName, String floorNo) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.buildingName = buildingName;
        this.floorNo = floorNo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }
}
