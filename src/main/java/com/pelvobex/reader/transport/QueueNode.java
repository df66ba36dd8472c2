/*
 * Singly linked node holding one queued value and the queue that created it.
 */
package com.pelvobex.reader.transport;

final class QueueNode
{
    public QueueNode next;
    final MessageQueue owner;
    Object value;

    public QueueNode(MessageQueue queue, Object item)
    {
        next = null;
        owner = queue;
        value = item;
    }
}
