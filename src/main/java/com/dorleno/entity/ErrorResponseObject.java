/*
 * Wraps an API response whose shape was not recognised, keeping its raw text. The constructor
 * stores only that text, so Object-typed fields such as captcha, token and pwdLeftTimes start null
 * and change only through their setters. toUnKnownReturnJSONObject packs the raw text into a
 * one-key JSONObject for callers that work with JSON.
 */
package com.dorleno.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponseObject {
    /**
     * These fields are typed as Object, so each setter accepts any value, such as a String, an
     * Integer or a JSONObject, and callers must check the type they get back.
     */
    private Object amount;
    private Object branch;
    private Object captcha;
    private Object codeLifetime;
    private Object mobileCheck;
    private Object paypassword;
    private Object pwd;
    private Object pwdLeftTimes;
    private Object token;
    private Object uid;
    private Object username;

    private String unknownReturnedApiResponse;

    public ErrorResponseObject(String unknownReturnedApiResponse){
        this.unknownReturnedApiResponse = unknownReturnedApiResponse;
    }

    public Object getAmount() {
        return amount;
    }

    public Object getBranch() {
        return branch;
    }

    public Object getCaptcha() {
        return captcha;
    }

    public Object getCodeLifetime() {
        return codeLifetime;
    }

    public Object getMobileCheck() {
        return mobileCheck;
    }

    public Object getPaypassword() {
        return paypassword;
    }

    public Object getPwd() {
        return pwd;
    }

    public Object getPwdLeftTimes() {
        return pwdLeftTimes;
    }

    public Object getToken() {
        return token;
    }

    public Object getUid() {
        return uid;
    }

    public String getUnknownReturnedApiResponse() {
        return unknownReturnedApiResponse;
    }

    public Object getUsername() {
        return username;
    }

    public void setAmount(Object amount) {
        this.amount = amount;
    }

    public void setBranch(Object branch) {
        this.branch = branch;
    }

    public void setCaptcha(Object captcha) {
        this.captcha = captcha;
    }

    public void setCodeLifetime(Object codeLifetime) {
        this.codeLifetime = codeLifetime;
    }

    public void setMobileCheck(Object mobileCheck) {
        this.mobileCheck = mobileCheck;
    }

    public void setPaypassword(Object paypassword) {
        this.paypassword = paypassword;
    }

    public void setPwd(Object pwd) {
        this.pwd = pwd;
    }

    public void setPwdLeftTimes(Object pwdLeftTimes) {
        this.pwdLeftTimes = pwdLeftTimes;
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public void setUid(Object uid) {
        this.uid = uid;
    }

    public void setUnknownReturnedApiResponse(String unknownReturnedApiResponse) {
        this.unknownReturnedApiResponse = unknownReturnedApiResponse;
    }

    public void setUsername(Object username) {
        this.username = username;
    }

    /**
     * Builds a new object on each call, with the raw text under "unknownReturnedApiResponse". In
     * org.json, putting a null value removes the key, so a null raw text yields an empty object.
     * The caught JSONException is only printed, and the object is returned either way.
     */
    public JSONObject toUnKnownReturnJSONObject(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("unknownReturnedApiResponse", getUnknownReturnedApiResponse());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
