/*
 * Lists the five key actions a keypad event can carry.
 */
package com.renletro.event;

public enum KeyAction {
	ENTER, EXIT, CANCEL, MAX, KEY
}
