/*
 * Mutable bean for one bound bank account of a user: card number, bank, branch, and the province,
 * city and area, each held both as an ID and as a display string. It has no constructor logic and
 * no parsing, so fields stay at Java defaults (0 or null) until a setter fills them.
 */
package com.dorleno.entity;

public class AccountBankObject {
    // id
    private int id;
    // 用户ID
    private int userId;
    // 用户实名
    private String name;
    // 银行卡号
    private String account;
    // 银行编号
    private int bankId;
    // 银行名称
    private String bank;
    // 银行代码
    private String bankCode;
    // 账号类型
    private String accountType;
    // 开户行
    private String branch;
    // 省份ID
    private int province;
    // 城市ID
    private int city;
    // 地区ID
    private int area;
    // 省份
    private String provinceStr;
    // 城市
    private String cityStr;
    // 地区
    private String areaStr;
    // 绑定LLPayID
    private int llpayid;
    // 状态
    private int status;

    /**
     * Getters and setters copy values straight through with no validation or trimming; the card
     * number is a String, so leading zeros are kept.
     */
    public String getAccount() {
        return account;
    }

    public String getAccountType() {
        return accountType;
    }

    public int getArea() {
        return area;
    }

    public String getAreaStr() {
        return areaStr;
    }

    public String getBank() {
        return bank;
    }

    public String getBankCode() {
        return bankCode;
    }

    public int getBankId() {
        return bankId;
    }

    public String getBranch() {
        return branch;
    }

    public int getCity() {
        return city;
    }

    public String getCityStr() {
        return cityStr;
    }

    public int getId() {
        return id;
    }

    /**
     * llpayid is a plain int with no link to any other field in this class.
     */
    public int getLlpayid() {
        return llpayid;
    }

    public String getName() {
        return name;
    }

    /**
     * Province, city and area IDs and their *Str names are stored separately; no setter updates
     * the other half of a pair.
     */
    public int getProvince() {
        return province;
    }

    public String getProvinceStr() {
        return provinceStr;
    }

    public int getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setAreaStr(String areaStr) {
        this.areaStr = areaStr;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public void setCityStr(String cityStr) {
        this.cityStr = cityStr;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLlpayid(int llpayid) {
        this.llpayid = llpayid;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setting an ID here leaves the matching display string untouched, so callers that change one
     * must set the other themselves to keep them consistent.
     */
    public void setProvince(int province) {
        this.province = province;
    }

    public void setProvinceStr(String provinceStr) {
        this.provinceStr = provinceStr;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
