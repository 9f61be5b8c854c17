// media3 stand-in (see README).
package androidx.media3.exoplayer.hls;

/**
 * Only keeps its arguments and creates no extractors.
 */
public final class DefaultHlsExtractorFactory implements HlsExtractorFactory {
  public final int payloadReaderFactoryFlags;
  public final boolean exposeCea608WhenMissingDeclarations;

  public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
    this.payloadReaderFactoryFlags = payloadReaderFactoryFlags;
    this.exposeCea608WhenMissingDeclarations = exposeCea608WhenMissingDeclarations;
  }
}
