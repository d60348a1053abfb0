/*
 * Represents one row of frozen-fund changes, read by position from a five-element JSON array into
 * strings.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestFrozenTradeObject {
    /**
     * 变更时间
     */
    private String addtime;
    /**
     * 变更类型
     */
    private String tradeType;
    /**
     * 冻结金额
     */
    private String freeze;
    /**
     * 解冻金额
     */
    private String unfreeze;
    /**
     * 详情说明
     */
    private String detail;

    /**
     * Indices 0 to 4 are read in the order addtime, tradeType, freeze, unfreeze, detail. A
     * JSONException is printed and swallowed, so the object still exists and every field from the
     * failing index on stays null. freeze and unfreeze are kept as text, so callers must parse
     * them before doing arithmetic.
     */
    public InvestFrozenTradeObject(JSONArray jsonArray){
        try {
            addtime = jsonArray.getString(0);
            tradeType = jsonArray.getString(1);
            freeze = jsonArray.getString(2);
            unfreeze = jsonArray.getString(3);
            detail = jsonArray.getString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddtime() {
        return addtime;
    }

    public String getDetail() {
        return detail;
    }

    public String getFreeze() {
        return freeze;
    }

    public String getTradeType() {
        return tradeType;
    }

    public String getUnfreeze() {
        return unfreeze;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setFreeze(String freeze) {
        this.freeze = freeze;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public void setUnfreeze(String unfreeze) {
        this.unfreeze = unfreeze;
    }
}
