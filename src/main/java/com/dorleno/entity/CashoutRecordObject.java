/*
 * Turns one cash-out record, given as a positional JSON array, into fields that callers read
 * through getters. Indices 0 to 6 are read as strings, and indices 7 and 8 as ints.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class CashoutRecordObject {
    private String bank;
    private String bankAccount;
    private String total;
    private String credited;
    private String fee;
    private String addtime;
    private String status;
    private Integer statusId;
    private Integer id;

    /**
     * Reading stops at the first JSONException, which is only printed. Fields read before it keep
     * their values and the rest stay null, so getStatusId and getId can return null.
     */
    public CashoutRecordObject(JSONArray jsonArray) {

        try {
            bank = jsonArray.getString(0);
            // The text "null" at index 0 is replaced by an empty string so that a missing bank
            // shows as blank; no other field gets this check.
            if ("null".equals(bank)) {
                bank = "";
            }
            bankAccount = jsonArray.getString(1);
            total = jsonArray.getString(2);
            credited = jsonArray.getString(3);
            fee = jsonArray.getString(4);
            addtime = jsonArray.getString(5);
            status = jsonArray.getString(6);
            // getInt also accepts numeric strings, but a non-numeric value throws and leaves
            // statusId and id unset.
            statusId = jsonArray.getInt(7);
            id = jsonArray.getInt(8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddtime() {
        return addtime;
    }

    public String getBank() {
        return bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getCredited() {
        return credited;
    }

    public String getFee() {
        return fee;
    }

    public Integer getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public String getTotal() {
        return total;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setCredited(String credited) {
        this.credited = credited;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
