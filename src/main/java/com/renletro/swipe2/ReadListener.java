/*
 * Callbacks a reader reports through: decode start, done or error, received bytes with a length,
 * progress, waiting, ready, close, cancel and coded messages.
 */
package com.renletro.swipe2;

public abstract interface ReadListener
{
  public abstract void onDecodeError(DecodeError error);
  
  public abstract void onDataReceived(byte[] data, int length);
  
  public abstract void onDecodeDone();
  
  public abstract void onDecodeStart();
  
  public abstract void onClose();
  
  public abstract void onCancel();
  
  public abstract void onProgress(int progress);
  
  public abstract void onWaiting();
  
  public abstract void onReady();
  
  public abstract void onMessage(int code, String message);
}
