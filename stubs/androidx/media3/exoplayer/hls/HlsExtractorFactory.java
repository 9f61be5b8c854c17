// media3 stand-in (see README).
package androidx.media3.exoplayer.hls;

/**
 * Declares nothing here, unlike media3's createExtractor.
 */
public interface HlsExtractorFactory {}
