/*
 * Callback handed to FileDeleteTask when a merged cache file is deleted; it holds the service and
 * the deleted path.
 */
package com.miletia.saxophone.sounds;

final class MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String path;
  //-------------------------------------------------------------------------
  MergedFileDeleteCallback (AudioCacheService service, String path) {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onComplete (boolean result) {}
}
