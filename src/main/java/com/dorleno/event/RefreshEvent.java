/*
 * Event with no fields; receivers can tell it apart only by its type.
 */
package com.dorleno.event;

public class RefreshEvent {

	public RefreshEvent() {

	}
}
