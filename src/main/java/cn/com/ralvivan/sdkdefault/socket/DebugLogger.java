/*
 * Adds no members, so it behaves exactly as SocketConnection does.
 */
package cn.com.ralvivan.sdkdefault.socket;

public class DebugLogger extends SocketConnection
{
}
