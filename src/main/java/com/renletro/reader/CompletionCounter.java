/*
 * Synchronized counter: increment raises count by one, and isComplete is true only while count
 * exactly equals target, so a count past target reads as incomplete.
 */
package com.renletro.reader;

class CompletionCounter {
    final ReaderManagerService service;
    int count;
    int target;

    CompletionCounter(ReaderManagerService serv, int c, int t) {
        service = serv;
        count = c;
        target = t;
    }

    synchronized void increment() {
        this.count += 1;
    }

    synchronized boolean isComplete() {
        return this.count == this.target;
    }
}
