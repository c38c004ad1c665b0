/*
 * Gives the length in years of a degree programme by checking which of five duration lists holds
 * its name. The public courses list holds the names callers can offer. Each of those names appears
 * in exactly one duration list, so every listed course gets its own duration rather than the
 * fallback.
 */
package com.pelvobex.jueezy.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CourseDurationHelper {
    /**
     * Public and mutable. A name added here must also be added to one duration list, or
     * getCourseDuration will give it the default of 4.
     */
    public static final List<String> courses = new ArrayList<>(Arrays
            .asList("B.Tech. CSE", "B.Tech. ME", "B.Tech. EE", "B.Tech. ECE", "B.Tech. CIVIL",
                    "B. of Hotel Management", "Design Courses", "BCA", "MCA", "BBA", "B. Com.",
                    "B.A. J&MC", "B.A. Other", "B. Sc. PCM", "B. Sc. Biotech", "B. Sc. Microbiology",
                    "B. Sc. Agriculture", "B. Sc. Hospitality & Hotem Mgmt.", "M.Tech. CSE", "M.Tech. ME",
                    "M.Tech. EE", "M.Tech. ECE", "M.Tech. CIVIL", "MBA", "M.A. J&MC", "M. Sc. CS",
                    "M. Sc. PCM", "M. Sc. Biotech", "M. Sc. Microbiology", "M. Sc. Agriculture"
                    , "PG Diploma", "Law"));

    private static final List<String> oneYearCourses = new ArrayList<>(Collections.singletonList("PG Diploma"));
    private static final List<String> twoYearCourses = new ArrayList<>(Arrays.asList("M.Tech. CSE",
            "M.Tech. ME", "M.Tech. EE", "M.Tech. ECE", "M.Tech. CIVIL",
            "MBA", "M.A. J&MC", "M. Sc. CS", "M. Sc. PCM", "M. Sc. Biotech", "M. Sc. Microbiology", "M. Sc. Agriculture"));
    private static final List<String> threeYearCourses = new ArrayList<>(Arrays.asList("BCA", "MCA", "BBA",
            "B. Com.", "B.A. J&MC", "B.A. Other", "B. Sc. PCM", "B. Sc. Biotech",
            "B. Sc. Microbiology", "B. Sc. Agriculture", "B. Sc. Hospitality & Hotem Mgmt."));
    private static final List<String> fourYearCourses = new ArrayList<>(Arrays.asList("B.Tech. CSE", "B.Tech. ME", "B.Tech. EE",
            "B.Tech. ECE", "B.Tech. CIVIL", "B. of Hotel Management", "Design Courses"));
    private static final List<String> fiveYearCourses = new ArrayList<>(Collections.singletonList("Law"));

    /**
     * Checks the lists from shortest to longest course and returns on the first match. A name in
     * none of them, including null or a misspelt name, returns 4. Matching is exact, so "BCA"
     * gives 3 but "bca" gives 4.
     */
    public static int getCourseDuration(String courseName) {
        // check & return if match found

        if(oneYearCourses.contains(courseName))
            return 1;
        if(twoYearCourses.contains(courseName))
            return 2;
        if(threeYearCourses.contains(courseName))
            return 3;
        if(fourYearCourses.contains(courseName))
            return 4;
        if(fiveYearCourses.contains(courseName))
            return 5;
        return 4;
    }
}
