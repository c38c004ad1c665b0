/*
 * Plain holder for one contact's salutation, name, department, number and email, filled through
 * one of three constructors or through the setters.
 */
package com.pelvobex.jueezy.models;

public class Contact {
    private String Name;
    private String No;
    private String Department;
    private String Salutation;
    private String Email;

    /**
     * Leaves every field null until a setter fills it.
     */
    public Contact(){}

    /**
     * Short form for when only name and number are known: department defaults to "NA", salutation
     * to an empty string, and email stays null.
     */
    public Contact(String Name, String No){
        this.Name = Name;
        this.No = No;
        this.Department = "NA";
        this.Salutation = "";
    }

    /**
     * Takes its arguments in salutation, name, department, number, email order, unlike the
     * two-argument form's name-then-number order.
     */
    public Contact(String Salutation, String Name, String Department, String No, String Email){
        this.Salutation = Salutation;
        this.Name = Name;
        this.Department = Department;
        this.No = No;
        this.Email = Email;
    }

    public String getSalutation() {
        return Salutation;
    }

    public void setSalutation(String salutation) {
        Salutation = salutation;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDepartment() {
        return Department;
    }

    public void setDepartment(String department) {
        Department = department;
    }

    public String getNo() {
        return No;
    }

    public void setNo(String no) {
        No = no;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

}
