/*
 * Holds one row of a completed-transfer list, filled from a JSON array by position and then
 * exposed through plain getters and setters. Indexes 0 to 6 become, in order, name, transferred
 * amount, original rate, transfer rate, transfer time, status and contract link, all kept as
 * strings.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestTransTransferedObject {
    private String name;//项目名称
    private String transMoney;//可转让金额
    private String oldApr;//原始年利率
    private String newApr;//转让年利率
    private String transDay;//转让时间
    private String status;//转让状态
    private String contractUrl;//合同(附件)

    /**
     * A JSONException at any index is caught and printed rather than thrown. Fields read before it
     * keep their values and the rest stay null. For example, a five-element array leaves status
     * and contractUrl null, and the caller gets no signal beyond the printed trace.
     */
    public InvestTransTransferedObject(JSONArray array) {
        try {
            name = array.getString(0);
            transMoney = array.getString(1);
            oldApr = array.getString(2);
            newApr = array.getString(3);
            transDay = array.getString(4);
            status = array.getString(5);
            contractUrl = array.getString(6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContractUrl() {
        return contractUrl;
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

    public String getStatus() {
        return status;
    }

    public String getTransDay() {
        return transDay;
    }

    public String getTransMoney() {
        return transMoney;
    }

    public void setContractUrl(String contractUrl) {
        this.contractUrl = contractUrl;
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

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransDay(String transDay) {
        this.transDay = transDay;
    }

    public void setTransMoney(String transMoney) {
        this.transMoney = transMoney;
    }

}
