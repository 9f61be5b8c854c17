// media3 stand-in (see README): counts that only a real decoder produces; a test sets them.
package androidx.media3.exoplayer;

public final class DecoderCounters {
  public int renderedOutputBufferCount;
  public int droppedBufferCount;

  /** Makes counts written on the playback thread visible to the caller. */
  public synchronized void ensureUpdated() {}
}
