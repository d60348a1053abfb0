/*
 * Event with no fields; receivers can tell it apart only by its type.
 */
package com.dorleno.event;

/**
 * 登出事件
 */
public class LogoutEvent {

	public LogoutEvent() {

	}
}
