package com.dorleno.entity;

/**
 * One province, city or district: its 6-digit code and its name.
 */
public class AreaObject {

    private String zipcode;
    private String name;

    public AreaObject(String zipcode, String name) {
        this.zipcode = zipcode;
        this.name = name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getName() {
        return name;
    }
}
