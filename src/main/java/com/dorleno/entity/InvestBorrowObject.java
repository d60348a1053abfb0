/*
 * Holds one investment record, read by position from a ten-element JSON array, with strings at
 * indices 0 to 8 and the int tid at index 9. The getters and setters only store and return the
 * parsed values.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestBorrowObject {
    private String name;
    private String money;
    private String apr;
    private String investDay;
    private String investLastDay;
    private String status;
    private String reward;

    private String contractUrl;

    /**
     * 投标ID
     */
    private int tid;

    private String encId;


    /**
     * A failure is printed and swallowed, so the object is always created, possibly only partly
     * filled. Because tid is read last, it stays 0 if reading stops at any earlier index.
     * contractUrl at index 7 and encId at index 8 are kept as raw text.
     */
    public InvestBorrowObject(JSONArray jsonArray){
        try {
            name = jsonArray.getString(0);
            money = jsonArray.getString(1);
            apr = jsonArray.getString(2);
            investDay = jsonArray.getString(3);
            investLastDay = jsonArray.getString(4);
            status = jsonArray.getString(5);
            reward = jsonArray.getString(6);
            contractUrl = jsonArray.getString(7);
            encId = jsonArray.getString(8);
            // getInt accepts a number or a numeric string; anything else throws here, after the
            // string fields are already set.
            tid = jsonArray.getInt(9);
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

    public String getEncId() {
        return encId;
    }

    public String getInvestDay() {
        return investDay;
    }

    public String getInvestLastDay() {
        return investLastDay;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public String getReward() {
        return reward;
    }

    public String getStatus() {
        return status;
    }

    public int getTid() {
        return tid;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public void setContractUrl(String contractUrl) {
        this.contractUrl = contractUrl;
    }

    public void setEncId(String encId) {
        this.encId = encId;
    }

    public void setInvestDay(String investDay) {
        this.investDay = investDay;
    }

    public void setInvestLastDay(String investLastDay) {
        this.investLastDay = investLastDay;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }
}
