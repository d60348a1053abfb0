/*
 * Holds one row of a transferable-investment list, built by reading a JSON array by position and
 * then read or changed through getters and setters. The constructor expects seven elements in a
 * fixed order: name, transferable amount, annual rate, investment date, latest transfer date, an
 * int tender id and a string id.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransCanTransferObject {
    private String name;//项目名称
    private String canTransMoney;//可转让金额
    private String apr;//年利率
    private String investDay;//投资日期
    private String investLastDay;//最晚受让日
    private int tenderId;//投标id
    private String encId;//可转让id

    /**
     * Reading stops at the first element that is missing or cannot be read as the needed type. The
     * JSONException is printed and swallowed, so fields from that index on stay null, or 0 for
     * tenderId. For example, a six-element array fills everything but encId.
     */
    public InvestTransCanTransferObject(JSONArray array) {
        try {
            name= array.getString(0);
            canTransMoney= array.getString(1);
            apr= array.getString(2);
            investDay= array.getString(3);
            investLastDay= array.getString(4);
            // tenderId is the only element read with getInt, so a non-numeric value here also
            // leaves encId unset.
            tenderId= array.getInt(5);
            encId= array.getString(6);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getApr() {
        return apr;
    }

    public String getCanTransMoney() {
        return canTransMoney;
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

    public String getName() {
        return name;
    }

    public int getTenderId() {
        return tenderId;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public void setCanTransMoney(String canTransMoney) {
        this.canTransMoney = canTransMoney;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setTenderId(int tenderId) {
        this.tenderId = tenderId;
    }
}
