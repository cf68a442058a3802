// SKELETON: replaced by the cache helper.
package com.miletia.saxophone.sounds;

public final class ConnectionChecker {
  public static boolean isAvailable () {return true;}
  public static boolean isConnected () {return true;}
}
