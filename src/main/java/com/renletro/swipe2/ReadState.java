/*
 * Reader states, each holding a private integer code from 1 to 4.
 */
package com.renletro.swipe2;

public enum ReadState {
    STATE_IDLE(1),
    STATE_WAITING_FOR_DEVICE(2),
    STATE_RECORDING(3),
    STATE_DECODING(4);
    
    private int code;

    private ReadState(int i) {
        this.code = i;
    }
}
