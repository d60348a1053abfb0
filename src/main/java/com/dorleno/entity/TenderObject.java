/*
 * Plain data holder for one tender record with no parsing of its own, so its fields are filled
 * only through the setters by whatever code builds it. It holds a nested BorrowDetailObject and
 * also a separate int borrowId, and this class does nothing to keep the two in agreement.
 */
package com.dorleno.entity;

public class TenderObject {

    /**
     * Money fields use boxed Double, so an unset value is null rather than 0.0. Unboxing such a
     * value into a double throws NullPointerException.
     */
    private Double account;
    /**
     * addtime is a long, unlike the string dates in the array-built records, and nothing here
     * fixes its unit.
     */
    private long addtime;
    /**
     * setBorrow stores the given object reference itself, so later changes made to that object
     * elsewhere also show through getBorrow.
     */
    private BorrowDetailObject borrow;
    /**
     * The int ids, siteId and status default to 0 when never set, which cannot be told apart from
     * a real 0.
     */
    private int borrowId;
    private int id;
    /**
     * interest, the repayment fields and the waiting fields are separate values with no computed
     * link here. For example, waitAccount is never derived from account minus repaymentYesaccount,
     * so each must be set on its own.
     */
    private Double interest;
    private Double money;
    private Double repaymentAccount;
    private Double repaymentYesaccount;
    private Double repaymentYesinterest;
    private int siteId;
    private int status;
    private int userId;
    private Double waitAccount;
    private Double waitInterest;

    public Double getAccount() {
        return account;
    }

    public long getAddtime() {
        return addtime;
    }

    public BorrowDetailObject getBorrow() {
        return borrow;
    }

    public int getBorrowId() {
        return borrowId;
    }

    public int getId() {
        return id;
    }

    public Double getInterest() {
        return interest;
    }

    public Double getMoney() {
        return money;
    }

    public Double getRepaymentAccount() {
        return repaymentAccount;
    }

    public Double getRepaymentYesaccount() {
        return repaymentYesaccount;
    }

    public Double getRepaymentYesinterest() {
        return repaymentYesinterest;
    }

    public int getSiteId() {
        return siteId;
    }

    public int getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public Double getWaitAccount() {
        return waitAccount;
    }

    public Double getWaitInterest() {
        return waitInterest;
    }

    public void setAccount(Double account) {
        this.account = account;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public void setBorrow(BorrowDetailObject borrow) {
        this.borrow = borrow;
    }

    public void setBorrowId(int borrowId) {
        this.borrowId = borrowId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInterest(Double interest) {
        this.interest = interest;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setRepaymentAccount(Double repaymentAccount) {
        this.repaymentAccount = repaymentAccount;
    }

    public void setRepaymentYesaccount(Double repaymentYesaccount) {
        this.repaymentYesaccount = repaymentYesaccount;
    }

    public void setRepaymentYesinterest(Double repaymentYesinterest) {
        this.repaymentYesinterest = repaymentYesinterest;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setWaitAccount(Double waitAccount) {
        this.waitAccount = waitAccount;
    }

    public void setWaitInterest(Double waitInterest) {
        this.waitInterest = waitInterest;
    }

}
