/*
 * Holds one complaint's location, caption, image, date and violation type as strings, each reached
 * through a getter and setter pair with no checks.
 */
package com.quadero.ctv.Support;

public class Complaint_value

{
    /**
     * These fields stay null until their setters are called.
     */
    String str_location, str_caption, str_image, str_date;

    public String getStr_violationtype() {
        return str_violationtype;
    }

    public void setStr_violationtype(String str_violationtype) {
        this.str_violationtype = str_violationtype;
    }

    String str_violationtype;

    public String getStr_date() {
        return str_date;
    }

    public void setStr_date(String str_date) {
        this.str_date = str_date;
    }

    public String getStr_location() {
        return str_location;
    }

    public void setStr_location(String str_location) {
        this.str_location = str_location;
    }

    public String getStr_caption() {
        return str_caption;
    }

    public void setStr_caption(String str_caption) {
        this.str_caption = str_caption;
    }



    public String getStr_image() {
        return str_image;
    }

    public void setStr_image(String str_image) {
        this.str_image = str_image;
    }
}
