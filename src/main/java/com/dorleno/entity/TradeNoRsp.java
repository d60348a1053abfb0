/*
 * Pairs a TradeInfo payment object with a wap string, both set and read through accessors with no
 * logic.
 */
package com.dorleno.entity;

public class TradeNoRsp {

    private TradeInfo payment;
    private String wap;

    public TradeInfo getPayment() {
        return payment;
    }

    public String getWap() {
        return wap;
    }

    public void setPayment(TradeInfo payment) {
        this.payment = payment;
    }

    public void setWap(String wap) {
        this.wap = wap;
    }
}
