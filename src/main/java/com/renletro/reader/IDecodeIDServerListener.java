/*
 * Callback interface whose single method receives a server host and port.
 */
package com.renletro.reader;

public abstract interface IDecodeIDServerListener
{
  public abstract void getThisServer(String host, int port);
}
