/*
 * Represents one account trade row, read by position from a six-element JSON array, with every
 * value, including the money columns, kept as the server's string.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTradeObject {
    /**
     * 交易时间
     */
    private String addtime;
    /**
     * 交易类型
     */
    private String tradeType;
    /**
     * 收入
     */
    private String income;
    /**
     * 支出
     */
    private String outgo;
    /**
     * 可用金额
     */
    private String accountUseMoney;
    /**
     * 详情说明
     */
    private String detail;

    /**
     * Indices 0 to 5 map to addtime, tradeType, income, outgo, accountUseMoney and detail, and
     * elements beyond index 5 are ignored. On a JSONException the trace is printed and
     * construction still completes with the unread fields null, so getters such as getIncome may
     * return null.
     */
    public InvestTradeObject(JSONArray jsonArray){
        try {
            addtime = jsonArray.getString(0);
            tradeType = jsonArray.getString(1);
            income = jsonArray.getString(2);
            outgo = jsonArray.getString(3);
            accountUseMoney = jsonArray.getString(4);
            detail = jsonArray.getString(5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAccountUseMoney() {
        return accountUseMoney;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getDetail() {
        return detail;
    }

    public String getIncome() {
        return income;
    }

    public String getOutgo() {
        return outgo;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setAccountUseMoney(String accountUseMoney) {
        this.accountUseMoney = accountUseMoney;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public void setOutgo(String outgo) {
        this.outgo = outgo;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
