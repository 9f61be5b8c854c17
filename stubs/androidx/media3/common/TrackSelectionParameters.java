// media3 stand-in (see README).
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * No equals here; media3's parameters compare by value.
 */
public class TrackSelectionParameters {
  public final Map<TrackGroup, TrackSelectionOverride> overrides;
  public final Set<Integer> disabledTrackTypes;
  public final boolean selectUndeterminedTextLanguage;

  protected TrackSelectionParameters(Builder builder) {
    overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
    disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
    selectUndeterminedTextLanguage = builder.selectUndeterminedTextLanguage;
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  public static class Builder {
    private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
    private final Set<Integer> disabledTrackTypes = new HashSet<>();
    private boolean selectUndeterminedTextLanguage;

    protected Builder() {}

    protected Builder(TrackSelectionParameters parameters) {
      overrides.putAll(parameters.overrides);
      disabledTrackTypes.addAll(parameters.disabledTrackTypes);
      selectUndeterminedTextLanguage = parameters.selectUndeterminedTextLanguage;
    }

    public Builder setOverrideForType(TrackSelectionOverride override) {
      clearOverridesOfType(override.getType());
      overrides.put(override.mediaTrackGroup, override);
      return this;
    }

    public Builder clearOverridesOfType(int trackType) {
      overrides.values().removeIf(override -> override.getType() == trackType);
      return this;
    }

    public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
      if (disabled) disabledTrackTypes.add(trackType);
      else disabledTrackTypes.remove(trackType);
      return this;
    }

    public Builder setSelectUndeterminedTextLanguage(boolean selectUndeterminedTextLanguage) {
      this.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage;
      return this;
    }

    public TrackSelectionParameters build() {
      return new TrackSelectionParameters(this);
    }
  }
}
