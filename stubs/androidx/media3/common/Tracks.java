// media3 stand-in (see README).
package androidx.media3.common;

import java.util.List;

public final class Tracks {
  private final List<Group> groups;

  public Tracks(List<Group> groups) {
    this.groups = groups;
  }

  public List<Group> getGroups() {
    return groups;
  }

  public static final class Group {
    public final int length;
    private final TrackGroup mediaTrackGroup;
    private final int[] trackSupport;
    private final boolean[] trackSelected;

    /**
     * Drops adaptiveSupported and skips media3's check that both arrays match the group's length.
     */
    public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
      this.length = mediaTrackGroup.length;
      this.mediaTrackGroup = mediaTrackGroup;
      this.trackSupport = trackSupport;
      this.trackSelected = trackSelected;
    }

    public int getType() {
      return mediaTrackGroup.type;
    }

    public TrackGroup getMediaTrackGroup() {
      return mediaTrackGroup;
    }

    public Format getTrackFormat(int trackIndex) {
      return mediaTrackGroup.getFormat(trackIndex);
    }

    public boolean isTrackSupported(int trackIndex) {
      return trackSupport[trackIndex] == C.FORMAT_HANDLED;
    }

    public boolean isTrackSelected(int trackIndex) {
      return trackSelected[trackIndex];
    }
  }
}
