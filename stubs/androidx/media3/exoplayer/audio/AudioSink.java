// media3 stand-in (see README).
package androidx.media3.exoplayer.audio;

/**
 * Declares nothing here, unlike media3's AudioSink.
 */
public interface AudioSink {}
