/*
 * Thread-safe FIFO of non-null objects built from singly linked QueueNode entries, with an item
 * limit fixed by the constructor. offer appends at the tail and notifies waiting threads, poll
 * removes from the head and returns null when empty, and drainFrom moves a whole queue into this
 * one. head and tail are both null when the queue is empty.
 */
package com.pelvobex.reader.transport;

public final class MessageQueue
{
    private QueueNode head;
    private QueueNode tail;
    private int size;
    /**
     * Upper bound on size: 0x186a0, which is 100000, for the default constructor and 100 for the
     * other one.
     */
    private int capacity;

    public MessageQueue()
    {
        head = null;
        tail = null;
        size = 0;
        capacity = 0x186a0;
    }

    /**
     * The byte argument is not read; it only selects the smaller capacity.
     */
    public MessageQueue(byte byte0)
    {
        head = null;
        tail = null;
        size = 0;
        capacity = 100;
    }

    public final int getSize()
    {
        return size;
    }

    /**
     * Moves every item from the other queue; items refused once this queue is full are lost, and
     * false is then returned.
     */
    public final synchronized boolean drainFrom(MessageQueue source)
    {
        Object item;
        boolean allTaken = true;
        do
        {
            // poll returns null once the source is empty, which is the loop's only exit.
            item = source.poll();
            if(item == null)
                return allTaken;
            if(!offer(item))
                allTaken = false;
        } while(true);
    }

    public final synchronized boolean offer(Object item)
    {
        if(item == null)
            return false;
        // A full queue refuses the item but still wakes waiting threads.
        if(size >= capacity) {
	        notifyAll();
	        return false;
        }
        if(tail != null)
        {
            tail.next = new QueueNode(this, item);
            tail = tail.next;
        } else
        if(head == null)
            head = tail = new QueueNode(this, item);
        else
            return false;
        size++;
        notifyAll();
        return true;
    }

    public final synchronized Object poll()
    {
        Object item = null;
        QueueNode qn;
        qn = head;
        if(head != null)
        {
            head = head.next;
            // Removing the last node must clear tail too, or the next offer would link onto a
            // detached node.
            if(head == null)
                tail = null;
            size--;
        }
        if(qn != null)
            item = qn.value;
        return item;
    }
}
