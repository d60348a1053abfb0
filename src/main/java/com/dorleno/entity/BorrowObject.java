/*
 * Holds one borrowing listing built from a JSON object, and turns its raw amounts into values for
 * display. The JSON constructor fills every field by key through JsonUtils, while the no-argument
 * constructor and the setters let callers build one by hand. Four progress getters each compute
 * accountYes as a percentage of account in a different form (floored, rounded, unrounded,
 * one-decimal text), and all four return zero when account is zero. Two other getters map
 * guaranteeId, biaoTypeId and style to string resource ids.
 */
package com.dorleno.entity;

import com.dorleno.R;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.UrlUtils;

import org.json.JSONObject;

public class BorrowObject {
    private int id;
    private String name;
    /**
     * @category 年利率
     */
    private String apr;
    private int timeLimit;
    /**
     * @category 借债总额
     */
    private double account;
    /**
     * @category 已借额
     */
    private double accountYes;
    private int status;
    private String namecode;
    private int style;
    private String encId;
    /**
     * @category 借债类型ID
     */
    private int biaoTypeId;
    private int guaranteeId;
    private int award;
    private int remainTime;
    private double lowestAccount;
    private double mostAccount;
    private double funds;

    private boolean icon1;
    private boolean icon2;
    private boolean icon3;
    private boolean icon4;

    private String attachPics;

    /**
     * 理财项目版本名
     */
    private String versionName;

    /**
     * 理财项目版本主题颜色
     */
    private String versionColor;

    /**
     * Leaves numbers at zero, booleans false and strings null, so style is 0 here and
     * getInterestStyle gives label_interest_style_0 until setStyle is called.
     */
    public BorrowObject(){

    }

    /**
     * JSON keys are snake_case and differ from the field names: time_limit feeds timeLimit and
     * account_yes feeds accountYes. The third argument of each JsonUtils call is the value
     * supplied for that key, and amounts are read as doubles while apr is read as a string.
     */
    public BorrowObject(JSONObject jsonObject){
        id = JsonUtils.getInt(jsonObject, "id", 0);
        name = JsonUtils.getString(jsonObject, "name", "");
        // apr alone gets "10" as its third argument rather than an empty string.
        apr = JsonUtils.getString(jsonObject, "apr", "10");
        timeLimit = JsonUtils.getInt(jsonObject, "time_limit", 0);
        account = JsonUtils.getDouble(jsonObject, "account", 0d);
        accountYes = JsonUtils.getDouble(jsonObject, "account_yes", 0d);
        status = JsonUtils.getInt(jsonObject, "status", 0);
        // With 3 as the third argument, a listing without a style key lands in the first branch of
        // getInterestStyle.
        style = JsonUtils.getInt(jsonObject, "style", 3);
        encId = JsonUtils.getString(jsonObject, "enc_id", "");
        biaoTypeId = JsonUtils.getInt(jsonObject, "biao_type_id", 0);
        guaranteeId = JsonUtils.getInt(jsonObject, "guarantee_id", 0);
        award = JsonUtils.getInt(jsonObject, "award", 0);
        // This key is camelCase, unlike its neighbours, so renaming it to match them would stop
        // the value being read.
        remainTime = JsonUtils.getInt(jsonObject, "remainTime", 0);
        lowestAccount = JsonUtils.getDouble(jsonObject, "lowest_account", 0d);
        mostAccount = JsonUtils.getDouble(jsonObject, "most_account", 0d);

        funds = JsonUtils.getDouble(jsonObject, "funds", 0d);

        icon1 = JsonUtils.getBoolean(jsonObject, "icon1", false);
        icon2 = JsonUtils.getBoolean(jsonObject, "icon2", false);
        icon3 = JsonUtils.getBoolean(jsonObject, "icon3", false);
        icon4 = JsonUtils.getBoolean(jsonObject, "icon4", false);

        attachPics = JsonUtils.getString(jsonObject, "attach_pics", "");
        namecode = JsonUtils.getString(jsonObject, "namecode", "");

        // The keys here are "version" and "color", not the field names.
        versionName = JsonUtils.getString(jsonObject, "version", "");
        versionColor = JsonUtils.getString(jsonObject, "color", "");
    }

    public double getAccount() {
        return account;
    }

    public double getAccountYes() {
        return accountYes;
    }

    public String getApr() {
        return apr;
    }

    public String getAttachPics() {
        return attachPics;
    }

    public int getAward() {
        return award;
    }

    public int getBiaoTypeId() {
        return biaoTypeId;
    }

    public String getEncId() {
        return encId;
    }

    /**
     * The guard skips the division when account is 0, where a double division would give Infinity
     * or NaN. For example, accountYes 2350 and account 10000 give 23.5, which is floored to 23.
     * The result is not capped, so accountYes above account yields more than 100.
     */
    public int getFloorProgressValue() {
        int progressValue = 0;
        if (account != 0) {
            progressValue = (int) Math.floor(accountYes / account * 100);
        }
        return progressValue;
    }

    public double getFunds() {
        return funds;
    }

    public int getGuaranteeId() {
        return guaranteeId;
    }

    /**
     * Returns a string resource id, and the combined test must come first. With guaranteeId 5 and
     * biaoTypeId 7 the result is label_guarantee_style_a; if the guaranteeId branch came first,
     * that case would give style_b instead. guaranteeId 0 with biaoTypeId 7 gives style_c, and
     * when neither condition holds the result is label_empty.
     */
    public int getGuaranteeStyle() {
        int intro = R.string.label_empty;
        if (guaranteeId != 0 && biaoTypeId == 7) {
            intro = R.string.label_guarantee_style_a;
        } else if (guaranteeId != 0) {
            intro = R.string.label_guarantee_style_b;
        } else if (biaoTypeId == 7) {
            intro = R.string.label_guarantee_style_c;
        }
        return intro;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns a string resource id for style values 3, 2 and 0, and any other style, such as 1,
     * falls through to label_empty.
     */
    public int getInterestStyle() {
        int intro = R.string.label_empty;
        if (style == 3) {
            intro = R.string.label_interest_style_3;
        } else if (style == 2) {
            intro = R.string.label_interest_style_2;
        } else if (style == 0) {
            intro = R.string.label_interest_style_0;
        }
        return intro;
    }

    public double getLowestAccount() {
        return lowestAccount;
    }

    public double getMostAccount() {
        return mostAccount;
    }

    public String getName() {
        return name;
    }

    public String getNamecode() {
        return namecode;
    }

    /**
     * Gives the unrounded percentage, so 2350 of 10000 gives 23.5, and returns 0 when account is
     * 0.
     */
    public double getPreciseProgressValue() {
        double number = 0;
        if (account != 0) {
            number = accountYes / account * 100;
        }
        return number;
    }

    /**
     * Uses the same ratio but rounds half up, so 2350 of 10000 gives 24 where the floored getter
     * gives 23. Math.round returns a long, which is narrowed here to int.
     */
    public int getProgressValue() {
        int progressValue = 0;
        if (account != 0) {
            progressValue = (int) Math.round(accountYes / account * 100);
        }
        return progressValue;
    }

    /**
     * Passes 1 as the second argument to UrlUtils.formatDecimal. When account is 0, the literal
     * "0" is returned without calling the formatter.
     */
    public String getProgressValueString() {
        String progressValue = "0";
        if (account != 0) {
            progressValue = UrlUtils.formatDecimal(accountYes / account * 100, 1);
        }
        return progressValue;
    }

    public int getRemainTime() {
        return remainTime;
    }

    public int getStatus() {
        return status;
    }

    public int getStyle() {
        return style;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public String getVersionColor() {
        return versionColor;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isIcon1() {
        return icon1;
    }

    public boolean isIcon2() {
        return icon2;
    }

    public boolean isIcon3() {
        return icon3;
    }

    public boolean isIcon4() {
        return icon4;
    }

    public void setAccount(double account){
        this.account = account;
    }

    /**
     * The boxed argument is unboxed on assignment, so null throws NullPointerException; the same
     * holds for setAccountYes(Double) and setFunds(Double).
     */
    public void setAccount(Double account){
        this.account = account;
    }

    public void setAccountYes(double accountYes) {
        this.accountYes = accountYes;
    }

    public void setAccountYes(Double accountYes){
        this.accountYes = accountYes;
    }

    public void setApr(String apr){
        this.apr = apr;
    }

    public void setAttachPics(String attachPics) {
        this.attachPics = attachPics;
    }

    public void setAward(int award) {
        this.award = award;
    }

    public void setBiaoTypeId(int biaoTypeId) {
        this.biaoTypeId = biaoTypeId;
    }

    public void setEncId(String encId) {
        this.encId = encId;
    }

    public void setFunds(double funds) {
        this.funds = funds;
    }

    public void setFunds(Double funds) {
        this.funds = funds;
    }

    public void setGuaranteeId(int guaranteeId) {
        this.guaranteeId = guaranteeId;
    }

    public void setIcon1(boolean icon1) {
        this.icon1 = icon1;
    }

    public void setIcon2(boolean icon2) {
        this.icon2 = icon2;
    }

    public void setIcon3(boolean icon3) {
        this.icon3 = icon3;
    }

    public void setIcon4(boolean icon4) {
        this.icon4 = icon4;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLowestAccount(double lowestAccount) {
        this.lowestAccount = lowestAccount;
    }

    public void setMostAccount(double mostAccount) {
        this.mostAccount = mostAccount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamecode(String namecode) {
        this.namecode = namecode;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setVersionColor(String versionColor) {
        this.versionColor = versionColor;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
