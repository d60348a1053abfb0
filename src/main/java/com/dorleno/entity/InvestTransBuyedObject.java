/*
 * Represents one bought-transfer row, read by position from a seven-element JSON array, with every
 * field stored as a string.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransBuyedObject {
    private String name;
    private String transMoney;
    private String apr;
    private String transDay;
    private String transLastDay;
    private String status;

    private String contractUrl;

    /**
     * Indices 0 to 6 are read in the order name, transMoney, apr, transDay, transLastDay, status,
     * contractUrl, and elements past index 6 are ignored. The first failing read ends parsing and
     * prints the exception, so later fields stay null while earlier ones keep their values. Unlike
     * InvestBorrowObject, this row has no encId or tid.
     */
    public InvestTransBuyedObject(JSONArray jsonArray){
        try {
            name = jsonArray.getString(0);
            transMoney = jsonArray.getString(1);
            apr = jsonArray.getString(2);
            transDay = jsonArray.getString(3);
            transLastDay = jsonArray.getString(4);
            status = jsonArray.getString(5);
            contractUrl = jsonArray.getString(6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getApr() {
        return apr;
    }

    public String getContractUrl() {
        return contractUrl;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getTransDay() {
        return transDay;
    }

    public String getTransLastDay() {
        return transLastDay;
    }

    public String getTransMoney() {
        return transMoney;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public void setContractUrl(String contractUrl) {
        this.contractUrl = contractUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransDay(String transDay) {
        this.transDay = transDay;
    }

    public void setTransLastDay(String transLastDay) {
        this.transLastDay = transLastDay;
    }

    public void setTransMoney(String transMoney) {
        this.transMoney = transMoney;
    }
}
