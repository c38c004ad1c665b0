package com.pelvobex.jueezy.models;

import com.pelvobex.jueezy.utils.CourseDurationHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Field names are the JSON keys (local storage, intent extra) and the property names of the
 * "profiles" documents. A null role means no profile has been filled in yet.
 */
public class Profile {
    private String name;
    private String email;
    private String photoUrl;
    private String role;
    private String sex;
    private String course;
    private String section;
    private String hostel;
    private int yearOfGraduation;
    private String deviceId;

    public Profile() {
    }

    public Profile(String name, String email, String photoUrl, String deviceId) {
        this.name = name;
        this.email = email;
        this.photoUrl = photoUrl;
        this.deviceId = deviceId;
    }

    public Profile(String name, String email, String photoUrl, String role, String sex, String course,
                   String section, String hostel, int yearOfGraduation, String deviceId) {
        this.name = name;
        this.email = email;
        this.photoUrl = photoUrl;
        this.role = role;
        this.sex = sex;
        this.course = course;
        this.section = section;
        this.hostel = hostel;
        this.yearOfGraduation = yearOfGraduation;
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getHostel() {
        return hostel;
    }

    public void setHostel(String hostel) {
        this.hostel = hostel;
    }

    public int getYearOfGraduation() {
        return yearOfGraduation;
    }

    public void setYearOfGraduation(int yearOfGraduation) {
        this.yearOfGraduation = yearOfGraduation;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Packs the profile into the 30 bits SendMessageFragment builds for a selection, from the
     * left: section (15, 'A' first), hostel (5: NO, BH-1, BH-2, BH-3, GH), year of study (5: first
     * to fifth), role (3: Student, Faculty, Guest) and sex (2: M, F). A group the profile has no
     * value for (Faculty and Guest store no section, hostel or year) is all ones, so every
     * selection matches it.
     */
    public int toProfileHash() {
        int sectionBits = 0x7FFF;
        if (section != null && section.length() > 0) {
            int index = section.charAt(0) - 'A';
            sectionBits = index >= 0 && index < 15 ? 1 << (14 - index) : 0;
        }

        int hostelBits = 0x1F;
        if (hostel != null && hostel.length() > 0) {
            int index = Arrays.asList("NO", "BH-1", "BH-2", "BH-3", "GH").indexOf(hostel);
            hostelBits = index >= 0 ? 1 << (4 - index) : 0;
        }

        int yearBits = 0x1F;
        if (yearOfGraduation != 0) {
            // A course of n years graduating this year is in its nth year.
            int yearsLeft = yearOfGraduation - Calendar.getInstance().get(Calendar.YEAR);
            int yearOfStudy = CourseDurationHelper.getCourseDuration(course) - yearsLeft;
            yearOfStudy = Math.max(1, Math.min(5, yearOfStudy));
            yearBits = 1 << (5 - yearOfStudy);
        }

        List<String> roles = Arrays.asList("Student", "Faculty", "Guest");
        int roleBits = roles.contains(role) ? 1 << (2 - roles.indexOf(role)) : 0;

        int sexBits = "M".equals(sex) ? 2 : "F".equals(sex) ? 1 : 0;

        return sectionBits << 15 | hostelBits << 10 | yearBits << 5 | roleBits << 2 | sexBits;
    }
}
