/*
 * Holds a user's profile and verification flags as plain fields with getters and setters and no
 * logic. Location is three int codes for province, city and area. Contact details are mobile and
 * phone strings, with separate int status fields for email, phone, real name and video.
 */
package com.dorleno.entity;

public class UserObject {
	
	/**
	 * The location codes are ints, so a user whose codes were never set reads 0 for each.
	 */
	private int area;
	private int city;
	private String email;
	private int emailStatus;
	/**
	 * havePayPassword is a primitive boolean that reads false until set, and its getter uses the
	 * is prefix instead of get.
	 */
	private boolean havePayPassword;
	private String mobile;
	private String phone;
	private int phoneStatus;
	private int province;
	private int realStatus;
	private String realname;
	/**
	 * status is kept apart from the four verification statuses, and none of these ints is checked
	 * against any range here.
	 */
	private int status;
	private int userId;
	private String username;
	private int videoStatus;
	public int getArea() {
		return area;
	}
	public int getCity() {
		return city;
	}
	public String getEmail() {
		return email;
	}
	public int getEmailStatus() {
		return emailStatus;
	}
	public String getMobile() {
		return mobile;
	}
	public String getPhone() {
		return phone;
	}
	public int getPhoneStatus() {
		return phoneStatus;
	}
	public int getProvince() {
		return province;
	}
	public int getRealStatus() {
		return realStatus;
	}
	public String getRealname() {
		return realname;
	}
	public int getStatus() {
		return status;
	}
	public int getUserId() {
		return userId;
	}
	public String getUsername() {
		return username;
	}
	public int getVideoStatus() {
		return videoStatus;
	}
	
	public boolean isHavePayPassword() {
		return havePayPassword;
	}
	public void setArea(int area) {
		this.area = area;
	}
	public void setCity(int city) {
		this.city = city;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}
	public void setHavePayPassword(boolean havePayPassword) {
		this.havePayPassword = havePayPassword;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setPhoneStatus(int phoneStatus) {
		this.phoneStatus = phoneStatus;
	}
	public void setProvince(int province) {
		this.province = province;
	}
	public void setRealStatus(int realStatus) {
		this.realStatus = realStatus;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setVideoStatus(int videoStatus) {
		this.videoStatus = videoStatus;
	}
	
}
