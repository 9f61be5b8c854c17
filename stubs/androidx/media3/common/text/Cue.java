// media3 stand-in (see README).
package androidx.media3.common.text;

public final class Cue {
  public final CharSequence text;

  private Cue(CharSequence text) {
    this.text = text;
  }

  public static final class Builder {
    private CharSequence text;

    public Builder setText(CharSequence text) {
      this.text = text;
      return this;
    }

    /**
     * Null text builds; media3 would throw.
     */
    public Cue build() {
      return new Cue(text);
    }
  }
}
