/*
 * Maps course-subject titles to a shorter or longer alternative form, so a caller holding one form
 * of a subject name can look up the other. A caller gets a fresh object from getInstance, must
 * call init to fill the map, and then asks getAltNameFor. Calling getAltNameFor before init fails,
 * because the map field starts as null. Most entries are mirrored pairs, so looking up either side
 * returns its partner. A few entries near the end resolve only from the key given first. Lookups
 * are exact and case-sensitive, and any name not present yields null.
 */
package com.pelvobex.jueezy.utils;

import java.util.HashMap;

public class AlternateNameHelper {

    /**
     * Stays null until init runs. Each instance builds its own map, so nothing is shared between
     * instances.
     */
    HashMap<String, String> nameToAltNameMap = null;

    /**
     * Returns a new, empty helper on every call rather than a shared one, so every caller must run
     * init on what it gets back.
     */
    public static AlternateNameHelper getInstance() {
        return new AlternateNameHelper();
    }

    /**
     * Replaces the map with a freshly filled one and returns this, so it chains as
     * getInstance().init(). Calling it again just rebuilds the same content.
     */
    public AlternateNameHelper init() {

        nameToAltNameMap = new HashMap<>();

        // ENCS
        nameToAltNameMap.put("BC&P", "Business Communication & Presentation");
        // Each pair is entered in both directions so the lookup works from either form: "BC&P"
        // gives the long title, and the long title gives "BC&P".
        nameToAltNameMap.put("Business Communication & Presentation", "BC&P");
        nameToAltNameMap.put("Applied Physics", "Physics");
        nameToAltNameMap.put("Physics", "Applied Physics");
        // Numbered variants are separate keys. Lookups match whole strings, so "Physics II" never
        // falls back to the "Physics" entry, and vice versa.
        nameToAltNameMap.put("Applied Physics II", "Physics II");
        nameToAltNameMap.put("Physics II", "Applied Physics II");
        nameToAltNameMap.put("Applied Physics I", "Physics I");
        nameToAltNameMap.put("Physics I", "Applied Physics I");
        nameToAltNameMap.put("Basic Electrical Engineering", "BEE (Electrical)");
        nameToAltNameMap.put("BEE (Electrical)", "Basic Electrical Engineering");
        nameToAltNameMap.put("Basic Electronics Engineering", "BEE (Electronics)");
        nameToAltNameMap.put("BEE (Electronics)", "Basic Electronics Engineering");
        nameToAltNameMap.put("Computer Programming", "CP" );
        nameToAltNameMap.put("CP", "Computer Programming" );
        nameToAltNameMap.put("Computer Programming I", "CP I" );
        nameToAltNameMap.put("CP I", "Computer Programming I" );
        nameToAltNameMap.put("Computer Programming II", "CP II" );
        nameToAltNameMap.put("CP II", "Computer Programming II" );
        nameToAltNameMap.put("Engineering Chemistry", "Chemistry");
        nameToAltNameMap.put("Chemistry", "Engineering Chemistry");
        nameToAltNameMap.put("Engineering Chemistry II", "Chemistry II");
        nameToAltNameMap.put("Chemistry II", "Engineering Chemistry II");
        nameToAltNameMap.put("Engineering Chemistry I", "Chemistry I");
        nameToAltNameMap.put("Chemistry I", "Engineering Chemistry I");
        nameToAltNameMap.put("Engineering Mathematics I", "Mathematics I");
        nameToAltNameMap.put("Mathematics I", "Engineering Mathematics I");
        nameToAltNameMap.put("Engineering Mathematics II", "Mathematics II");
        nameToAltNameMap.put("Mathematics II", "Engineering Mathematics II");
        nameToAltNameMap.put("Engineering Mechanics", "Mechanics");
        nameToAltNameMap.put("Mechanics", "Engineering Mechanics");
        nameToAltNameMap.put("Environmental Sciences", "EVS");
        nameToAltNameMap.put("EVS", "Environmental Sciences");

        // CSE
        nameToAltNameMap.put("Complex Analysis", "CA");
        nameToAltNameMap.put("CA", "Complex Analysis");
        nameToAltNameMap.put("Computer Graphics", "CG" );
        nameToAltNameMap.put("CG", "Computer Graphics" );
        nameToAltNameMap.put("Computer Networks", "CN" );
        nameToAltNameMap.put("CN", "Computer Networks" );
        nameToAltNameMap.put("Compiler Construction", "CC" );
        nameToAltNameMap.put("CC", "Compiler Construction" );
        nameToAltNameMap.put("Computer Organization & Design", "COD" );
        nameToAltNameMap.put("COD", "Computer Organization & Design" );
        nameToAltNameMap.put("Data Structures & Algorithms", "DSA" );
        nameToAltNameMap.put("DSA", "Data Structures & Algorithms" );
        nameToAltNameMap.put("Database Management Systems", "DBMS");
        nameToAltNameMap.put("DBMS", "Database Management Systems");
        nameToAltNameMap.put("Digital Systems", "DS" );
        nameToAltNameMap.put("DS", "Digital Systems" );
        nameToAltNameMap.put("Discrete Mathematics", "DM" );
        nameToAltNameMap.put("DM", "Discrete Mathematics" );
        nameToAltNameMap.put("Multivariate Analysis & Linear Algebra", "MALA" );
        nameToAltNameMap.put("MALA", "Multivariate Analysis & Linear Algebra" );
        nameToAltNameMap.put("Object Oriented Programming", "OOPS" );
        nameToAltNameMap.put("OOPS", "Object Oriented Programming" );
        nameToAltNameMap.put("Operating Systems", "OS" );
        nameToAltNameMap.put("OS", "Operating Systems" );
        nameToAltNameMap.put("Programming with Python", "Python" );
        nameToAltNameMap.put("Python", "Programming with Python" );
        nameToAltNameMap.put("Software Engineering", "SE" );
        nameToAltNameMap.put("SE", "Software Engineering" );
        nameToAltNameMap.put("Software Project Management", "SPM" );
        nameToAltNameMap.put("SPM", "Software Project Management" );
        nameToAltNameMap.put("Advance Programming in Java", "Advance Java" );
        nameToAltNameMap.put("Advance Java", "Advance Programming in Java" );
        nameToAltNameMap.put("Artificial Intelligence", "AI");
        nameToAltNameMap.put("AI", "Artificial Intelligence");
        nameToAltNameMap.put("Design & Analysis of Algorithms", "DAA" );
        nameToAltNameMap.put("DAA", "Design & Analysis of Algorithms" );
        nameToAltNameMap.put("Formal Languages & Automation Theory", "FLAT" );
        nameToAltNameMap.put("FLAT", "Formal Languages & Automation Theory" );
        nameToAltNameMap.put("Internet of Things", "IoT" );
        nameToAltNameMap.put("IoT", "Internet of Things" );
        nameToAltNameMap.put("Multimedia Computing", "MM" );
        nameToAltNameMap.put("MM", "Multimedia Computing" );
        nameToAltNameMap.put("Object Oriented Analysis & Design", "OOAD" );
        nameToAltNameMap.put("OOAD", "Object Oriented Analysis & Design" );
        nameToAltNameMap.put("Optimization & Calculus of Variations", "OCV" );
        nameToAltNameMap.put("OCV", "Optimization & Calculus of Variations" );
        nameToAltNameMap.put("Programming in Java", "Java" );
        nameToAltNameMap.put("Java", "Programming in Java" );
        nameToAltNameMap.put("Robotics Process Automation", "RPA");
        nameToAltNameMap.put("RPA", "Robotics Process Automation");

        // One-way entry: "IC" resolves, but "VE Law" is not a key, so looking it up returns null.
        nameToAltNameMap.put("IC", "VE Law");

        //VE
        nameToAltNameMap.put("VE", "Value Education");

        //PS
        nameToAltNameMap.put("PS", "Professional Skills (Aptitude)");
        // The semester-specific keys sit beside "PS" as distinct strings. Nothing strips the
        // suffix, so "PS SEM1" must match exactly, and "PS SEM3" returns null rather than the "PS"
        // value.
        nameToAltNameMap.put("PS SEM1", "Professional Skills (Aptitude) SEM1");
        nameToAltNameMap.put("PS SEM2", "Professional Skills (Aptitude) SEM2");
        nameToAltNameMap.put("PS CS", "Professional Skills (Communication Skills)");
        nameToAltNameMap.put("PS CS SEM1", "Professional Skills (Communication Skills SEM1)");
        nameToAltNameMap.put("PS CS SEM2", "Professional Skills (Communication Skills SEM2)");

        // Like the entries just above, this maps only from the short key to the long title, not
        // back.
        nameToAltNameMap.put("DE", "Differential Equations");
        return this;
    }

    /**
     * Exact-match lookup. No stored value is null, so the containsKey check gives the same result
     * as get alone: null for unknown names. Throws NullPointerException if init was not called
     * first.
     */
    public String getAltNameFor(String name) {
        if(nameToAltNameMap.containsKey(name))
            return nameToAltNameMap.get(name);
        return null;
    }
}
