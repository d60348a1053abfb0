/*
 * Holds a user's account figures read from one JSON object: a total, a usable amount, an unusable
 * amount and a collection amount, along with the account and user IDs. The constructor fills every
 * field, and the setters allow later changes.
 */
package com.dorleno.entity;

import com.dorleno.utils.JsonUtils;

import org.json.JSONObject;

public class AccountObject {
	private int id;
	private int userId;
	private double total;
	private double useMoney;
	private double noUseMoney;
	private double collection;

	/**
	 * Each field reads its snake_case key through JsonUtils and falls back to 0 or 0.0 when no
	 * value is obtained; for example, a response without "collection" yields collection 0.0.
	 */
	public AccountObject(JSONObject data) {
		this.id = JsonUtils.getInt(data, "id", 0);
		this.userId = JsonUtils.getInt(data, "user_id", 0);
		this.total = JsonUtils.getDouble(data, "total", 0.0D);
		this.useMoney = JsonUtils.getDouble(data, "use_money", 0.0D);
		this.noUseMoney = JsonUtils.getDouble(data, "no_use_money", 0.0D);
		this.collection = JsonUtils.getDouble(data, "collection", 0.0D);
	}

	public double getCollection() {
		return collection;
	}

	public int getId() {
		return id;
	}

	public double getNoUseMoney() {
		return noUseMoney;
	}

	public double getTotal() {
		return total;
	}

	public double getUseMoney() {
		return useMoney;
	}

	public int getUserId() {
		return userId;
	}

	public void setCollection(double collection) {
		this.collection = collection;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNoUseMoney(double noUseMoney) {
		this.noUseMoney = noUseMoney;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public void setUseMoney(double useMoney) {
		this.useMoney = useMoney;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

}
