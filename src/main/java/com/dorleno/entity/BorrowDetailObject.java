/*
 * Summary of one loan: an ID, a name, a rate held as a String, an end time as a long, and funds as
 * a boxed Double.
 */
package com.dorleno.entity;

public class BorrowDetailObject {

    private int id;
    private String name;
    private String apr;
    private long endTime;
    private Double funds;

    public String getApr() {
        return apr;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * funds is a boxed Double and may be null; unboxing a null into a double throws
     * NullPointerException.
     */
    public Double getFunds() {
        return funds;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setApr(String apr) {
        this.apr = apr;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFunds(Double funds) {
        this.funds = funds;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
