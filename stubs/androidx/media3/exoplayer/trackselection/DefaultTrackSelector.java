// media3 stand-in (see README): only the parameters, with tunneling beside the common ones.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

/**
 * Holds only its Parameters and selects no tracks.
 */
public final class DefaultTrackSelector {
  public static final class Parameters extends TrackSelectionParameters {
    public static final Parameters DEFAULT = new Builder().build();

    public final boolean tunnelingEnabled;

    private Parameters(Builder builder) {
      super(builder);
      tunnelingEnabled = builder.tunnelingEnabled;
    }

    @Override
    public Builder buildUpon() {
      return new Builder(this);
    }

    public static final class Builder extends TrackSelectionParameters.Builder {
      private boolean tunnelingEnabled;

      public Builder() {}

      private Builder(Parameters parameters) {
        super(parameters);
        tunnelingEnabled = parameters.tunnelingEnabled;
      }

      public Builder setTunnelingEnabled(boolean tunnelingEnabled) {
        this.tunnelingEnabled = tunnelingEnabled;
        return this;
      }

      @Override
      public Parameters build() {
        return new Parameters(this);
      }
    }
  }
}
