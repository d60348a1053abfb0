/*
 * Holds one recharge record taken from a five-element JSON array, whose items in order become
 * trade type, trade method, amount, date and status, all kept as strings.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 充值记录
 */
public class RechargeRecordObject {
    private String tradeType;//交易类型
    private String tradeStyle;//交易方式
    private String account;// 金额
    private String addtime;//充值日期
    private String status;//状态

    /**
     * Read errors are printed and swallowed instead of thrown. A short or malformed array
     * therefore yields an object whose remaining fields are null. For example, a three-element
     * array leaves addtime and status null.
     */
    public RechargeRecordObject(JSONArray array) {
        try {
            tradeType = array.getString(0);
            tradeStyle = array.getString(1);
            // The amount is stored as the text sent, so any arithmetic on it needs parsing by the
            // caller.
            account = array.getString(2);
            addtime = array.getString(3);
            status = array.getString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAccount() {
        return account;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getStatus() {
        return status;
    }

    public String getTradeStyle() {
        return tradeStyle;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTradeStyle(String tradeStyle) {
        this.tradeStyle = tradeStyle;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

}
