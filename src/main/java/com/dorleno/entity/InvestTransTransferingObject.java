/*
 * Holds one row of an in-progress transfer list, read by position from an eight-element JSON array
 * and then reached through getters and setters. Positions 0 to 5 are strings for name, amount,
 * original rate, new rate, the days field and progress. Position 6 is read as an int project id
 * and position 7 as a string id.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransTransferingObject {
    private String name;//项目名称
    private String transMoney;//可转让金额
    private String oldApr;//原始年利率
    private String newApr;//转让年利率
    private String transDay;//转让时间   剩余转让天数和可转期
    private String transProgress;//转让进度
    private int borrowId;//项目ID
    private String encId;//可转让id

    /**
     * The first missing or unreadable element ends parsing. Its JSONException is printed and
     * swallowed, leaving later fields null, or 0 for borrowId. A seven-element array, for example,
     * fills everything except encId.
     */
    public InvestTransTransferingObject(JSONArray array) {
        try {
            name = array.getString(0);
            transMoney = array.getString(1);
            oldApr = array.getString(2);
            newApr = array.getString(3);
            transDay = array.getString(4);
            transProgress = array.getString(5);
            // getInt is used here, so a non-numeric value throws at this point and leaves both
            // borrowId and encId unset.
            borrowId = array.getInt(6);
            encId = array.getString(7);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getBorrowId() {
        return borrowId;
    }

    public String getEncId() {
        return encId;
    }

    public String getName() {
        return name;
    }

    public String getNewApr() {
        return newApr;
    }

    public String getOldApr() {
        return oldApr;
    }

    public String getTransDay() {
        return transDay;
    }

    public String getTransMoney() {
        return transMoney;
    }

    public String getTransProgress() {
        return transProgress;
    }

    public void setBorrowId(int borrowId) {
        this.borrowId = borrowId;
    }

    public void setEncId(String encId) {
        this.encId = encId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewApr(String newApr) {
        this.newApr = newApr;
    }

    public void setOldApr(String oldApr) {
        this.oldApr = oldApr;
    }

    public void setTransDay(String transDay) {
        this.transDay = transDay;
    }

    public void setTransMoney(String transMoney) {
        this.transMoney = transMoney;
    }

    public void setTransProgress(String transProgress) {
        this.transProgress = transProgress;
    }
}
