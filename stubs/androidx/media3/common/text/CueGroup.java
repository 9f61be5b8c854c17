// media3 stand-in (see README).
package androidx.media3.common.text;

import java.util.List;

public final class CueGroup {
  public final List<Cue> cues;
  public final long presentationTimeUs;

  public CueGroup(List<Cue> cues, long presentationTimeUs) {
    // Kept uncopied, unlike media3.
    this.cues = cues;
    this.presentationTimeUs = presentationTimeUs;
  }
}
