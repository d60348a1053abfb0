/*
 * Holds one row of invested-loan collection data, parsed by position from a nine-element JSON
 * array. All nine fields are strings, so amounts and dates come out as the server formatted them,
 * and the getters do no conversion.
 */
package com.dorleno.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestBorrowCollectionObject {
    private String name;
    private String money;
    private String apr;
    private String investDay;
    private String repayDay;
    private String repayAccount;
    private String repayYesDay;
    private String repayYesAccount;
    private String encId;

    /**
     * Indices 0 to 8 are read in the order name, money, apr, investDay, repayDay, repayAccount,
     * repayYesDay, repayYesAccount, encId, and each line must match the server's column at that
     * index. A short array throws at the first missing index, and since the exception is only
     * printed, that field and every later one stay null.
     */
    public InvestBorrowCollectionObject(JSONArray jsonArray){
        try {
            name = jsonArray.getString(0);
            money = jsonArray.getString(1);
            apr = jsonArray.getString(2);
            investDay = jsonArray.getString(3);
            repayDay = jsonArray.getString(4);
            repayAccount = jsonArray.getString(5);
            repayYesDay = jsonArray.getString(6);
            repayYesAccount = jsonArray.getString(7);
            encId = jsonArray.getString(8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getApr() {
        return apr;
    }

    public String getEncId() {
        return encId;
    }

    public String getInvestDay() {
        return investDay;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public String getRepayAccount() {
        return repayAccount;
    }

    public String getRepayDay() {
        return repayDay;
    }

    public String getRepayYesAccount() {
        return repayYesAccount;
    }

    public String getRepayYesDay() {
        return repayYesDay;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public void setEncId(String encId) {
        this.encId = encId;
    }

    public void setInvestDay(String investDay) {
        this.investDay = investDay;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepayAccount(String repayAccount) {
        this.repayAccount = repayAccount;
    }

    public void setRepayDay(String repayDay) {
        this.repayDay = repayDay;
    }

    public void setRepayYesAccount(String repayYesAccount) {
        this.repayYesAccount = repayYesAccount;
    }

    public void setRepayYesDay(String repayYesDay) {
        this.repayYesDay = repayYesDay;
    }
}
