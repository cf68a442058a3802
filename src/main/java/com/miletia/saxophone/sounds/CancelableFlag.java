package com.miletia.saxophone.sounds;

/**
 * A Cancelable that is only a flag, set from any thread.
 */
public class CancelableFlag implements Cancelable {
  private volatile boolean cancelled;
  @Override public void cancel () {cancelled = true;}
  @Override public boolean isCancelled () {return cancelled;}
}
