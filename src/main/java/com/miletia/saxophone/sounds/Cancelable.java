package com.miletia.saxophone.sounds;

/**
 * A long operation that another thread can ask to stop.
 */
public interface Cancelable {
  void cancel ();
  boolean isCancelled ();
}
