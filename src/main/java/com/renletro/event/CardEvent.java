/*
 * Lists the three card events a reader can report to listeners.
 */
package com.renletro.event;

public enum CardEvent {
	INSERTED, REMOVED, SWIPED
}
