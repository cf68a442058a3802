package com.miletia.saxophone.sounds;

/**
 * Delete callback for a merged cache file; holds the service and path.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String path;
  //-------------------------------------------------------------------------
  AudioCacheService$2 (AudioCacheService service, String path) {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onComplete (boolean result) {}
}
