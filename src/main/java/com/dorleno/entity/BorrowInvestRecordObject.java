/*
 * Holds one investment record read from a JSON object. Every value, including the amounts and the
 * rate, is kept as a String, and none is parsed into a number.
 */
package com.dorleno.entity;

import com.dorleno.utils.JsonUtils;

import org.json.JSONObject;

public class BorrowInvestRecordObject {
	private String cardId;
	private String apr;
	private String money;
	private String account;
	private String addtime;
	private String addtimeShort;

	/**
	 * Missing keys fall back to set literals: an empty card ID, "0" for the rate, money and
	 * account, and fixed timestamp strings for both times. A record without "money" therefore
	 * reads as the string "0", not a number.
	 */
	public BorrowInvestRecordObject(JSONObject data) {
		this.cardId = JsonUtils.getString(data, "card_id", "");
		this.apr = JsonUtils.getString(data, "apr", "0");
		this.money = JsonUtils.getString(data, "money", "0");
		this.account = JsonUtils.getString(data, "account", "0");
		this.addtime = JsonUtils.getString(data, "addtime", "2015-01-01 00:00:00");
		this.addtimeShort = JsonUtils.getString(data, "addtime_short", "01-01");
	}

	public String getAccount() {
		return account;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getAddtimeShort() {
		return addtimeShort;
	}

	public String getApr() {
		return apr;
	}

	public String getCardId() {
		return cardId;
	}

	public String getMoney() {
		return money;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public void setAddtimeShort(String addtimeShort) {
		this.addtimeShort = addtimeShort;
	}

	public void setApr(String apr) {
		this.apr = apr;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setMoney(String money) {
		this.money = money;
	}

}
