/*
 * Event carrying a user and an account object together; both references are stored as given and
 * only exposed through getters.
 */
package com.dorleno.event;

import com.dorleno.entity.AccountObject;
import com.dorleno.entity.UserObject;

/**
 * 用户和账户信息获取事件
 */
public class UserAccountEvent {
	private UserObject user;
	private AccountObject account;

	public UserAccountEvent(UserObject user, AccountObject account) {
		this.user = user;
		this.account = account;
	}

	public UserObject getUser() {
		return user;
	}

	public AccountObject getAccount() {
		return account;
	}
}
