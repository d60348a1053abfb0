/*
 * Mutable bean holding one automatic-tender rule: a tender amount, month and annual-rate ranges, a
 * repayment style, a minimum cash-back ratio and several flags. Per the field comments, each
 * status flag switches its setting between unlimited (false) and limited (true). The bean never
 * checks the flags itself, so the first and last values are stored even when their flag is false.
 */
package com.dorleno.entity;

public class BorrowAutoObject {
    // id
    private int id;
    // 状态
    private int status;
    // 投标金额基数
    private int tenderAccount;
    // 起始借款期限
    private int timelimitMonthFirst;
    // 结束借款期限
    private int timelimitMonthLast;
    // 起始年利率
    private String aprFirst;
    // 结束年利率
    private String aprLast;
    //	借款方式
    private int borrowStyle;
    // 返现
    private boolean awardStatus;
    //	最低返现比例
    private double awardFirst;
    // 借款期限 false:不限 true:限制
    private boolean timelimitStatus;
    // 年利率 false:不限 true:限制
    private boolean aprStatus;
    //	借款方式 false:不限 true:限制
    private boolean borrowStyleStatus;
    // 是否接受秒标
    private boolean fastStatus;

    /**
     * Rate bounds are Strings, unlike the int month bounds, so any numeric comparison needs
     * parsing by the caller.
     */
    public String getAprFirst() {
        return aprFirst;
    }

    public String getAprLast() {
        return aprLast;
    }

    public double getAwardFirst() {
        return awardFirst;
    }

    public int getBorrowStyle() {
        return borrowStyle;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getTenderAccount() {
        return tenderAccount;
    }

    /**
     * Nothing enforces first <= last; the setters accept any pair of months.
     */
    public int getTimelimitMonthFirst() {
        return timelimitMonthFirst;
    }

    public int getTimelimitMonthLast() {
        return timelimitMonthLast;
    }

    /**
     * Boolean fields use is* getters, while the matching setters use set*.
     */
    public boolean isAprStatus() {
        return aprStatus;
    }

    public boolean isAwardStatus() {
        return awardStatus;
    }

    public boolean isBorrowStyleStatus() {
        return borrowStyleStatus;
    }

    public boolean isFastStatus() {
        return fastStatus;
    }

    public boolean isTimelimitStatus() {
        return timelimitStatus;
    }

    public void setAprFirst(String aprFirst) {
        this.aprFirst = aprFirst;
    }

    public void setAprLast(String aprLast) {
        this.aprLast = aprLast;
    }

    public void setAprStatus(boolean aprStatus) {
        this.aprStatus = aprStatus;
    }

    public void setAwardFirst(double awardFirst) {
        this.awardFirst = awardFirst;
    }

    public void setAwardStatus(boolean awardStatus) {
        this.awardStatus = awardStatus;
    }

    public void setBorrowStyle(int borrowStyle) {
        this.borrowStyle = borrowStyle;
    }

    public void setBorrowStyleStatus(boolean borrowStyleStatus) {
        this.borrowStyleStatus = borrowStyleStatus;
    }

    public void setFastStatus(boolean fastStatus) {
        this.fastStatus = fastStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenderAccount(int tenderAccount) {
        this.tenderAccount = tenderAccount;
    }

    public void setTimelimitMonthFirst(int timelimitMonthFirst) {
        this.timelimitMonthFirst = timelimitMonthFirst;
    }

    public void setTimelimitMonthLast(int timelimitMonthLast) {
        this.timelimitMonthLast = timelimitMonthLast;
    }

    public void setTimelimitStatus(boolean timelimitStatus) {
        this.timelimitStatus = timelimitStatus;
    }
}
