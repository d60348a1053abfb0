/*
 * Holds a flat set of risk-check strings: one ware category plus six user-info fields, including
 * registration date, full name, id number, identification state, identification type and a
 * merchant user number. Every field is a String with a plain getter and setter and no checks, so
 * values are stored as given, null included.
 */
package com.dorleno.entity;

public class TradeRiskItemInfo {

    /**
     * The underscore field names carry straight into the accessor names, such as
     * getUser_info_id_no, so renaming a field changes its accessor pair too.
     */
    private String frms_ware_category;
    private String user_info_dt_register;
    private String user_info_full_name;
    /**
     * The id number is kept as text, so leading zeros and any letters in it are preserved.
     */
    private String user_info_id_no;
    /**
     * The identification state and type are free strings here. No set of allowed values is
     * enforced.
     */
    private String user_info_identify_state;
    private String user_info_identify_type;
    private String user_info_mercht_userno;


    public String getFrms_ware_category() {
        return frms_ware_category;
    }

    public String getUser_info_dt_register() {
        return user_info_dt_register;
    }

    public String getUser_info_full_name() {
        return user_info_full_name;
    }

    public String getUser_info_id_no() {
        return user_info_id_no;
    }

    public String getUser_info_identify_state() {
        return user_info_identify_state;
    }

    public String getUser_info_identify_type() {
        return user_info_identify_type;
    }

    public String getUser_info_mercht_userno() {
        return user_info_mercht_userno;
    }


    public void setFrms_ware_category(String frms_ware_category) {
        this.frms_ware_category = frms_ware_category;
    }

    public void setUser_info_dt_register(String user_info_dt_register) {
        this.user_info_dt_register = user_info_dt_register;
    }

    public void setUser_info_full_name(String user_info_full_name) {
        this.user_info_full_name = user_info_full_name;
    }

    public void setUser_info_id_no(String user_info_id_no) {
        this.user_info_id_no = user_info_id_no;
    }

    public void setUser_info_identify_state(String user_info_identify_state) {
        this.user_info_identify_state = user_info_identify_state;
    }

    public void setUser_info_identify_type(String user_info_identify_type) {
        this.user_info_identify_type = user_info_identify_type;
    }

    public void setUser_info_mercht_userno(String user_info_mercht_userno) {
        this.user_info_mercht_userno = user_info_mercht_userno;
    }
}
