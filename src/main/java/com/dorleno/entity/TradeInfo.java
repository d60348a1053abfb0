package com.dorleno.entity;

/**
 * The payment order from the recharge response, read by Gson with IDENTITY names: each field is
 * named exactly like its JSON key. risk_item arrives URL-encoded and is replaced with the JSON of
 * the risk item before paying.
 */
public class TradeInfo {

    private String oid_partner;
    private String busi_partner;
    private String sign_type;
    private String sign;
    private String no_order;
    private String dt_order;
    private String name_goods;
    private String info_order;
    private String money_order;
    private String notify_url;
    private String valid_order;
    private String risk_item;
    private String user_id;
    private String id_type;
    private String id_no;
    private String acct_name;
    private String card_no;

    public String getOid_partner() {
        return oid_partner;
    }

    public String getBusi_partner() {
        return busi_partner;
    }

    public String getSign_type() {
        return sign_type;
    }

    public String getSign() {
        return sign;
    }

    public String getNo_order() {
        return no_order;
    }

    public String getDt_order() {
        return dt_order;
    }

    public String getName_goods() {
        return name_goods;
    }

    public String getInfo_order() {
        return info_order;
    }

    public String getMoney_order() {
        return money_order;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getValid_order() {
        return valid_order;
    }

    public String getRisk_item() {
        return risk_item;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getId_type() {
        return id_type;
    }

    public String getId_no() {
        return id_no;
    }

    public String getAcct_name() {
        return acct_name;
    }

    public String getCard_no() {
        return card_no;
    }

    public void setRisk_item(String risk_item) {
        this.risk_item = risk_item;
    }
}
