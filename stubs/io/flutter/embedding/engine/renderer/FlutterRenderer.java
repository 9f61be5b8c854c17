// Flutter embedding stand-in (see README): each texture entry wraps a real SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
  private long nextTextureId;

  @Override
  public SurfaceTextureEntry createSurfaceTexture() {
    long id = nextTextureId++;
    // Nothing is registered with an engine, so frames reach no Flutter texture.
    SurfaceTexture texture = new SurfaceTexture(0);
    return new SurfaceTextureEntry() {
      @Override public SurfaceTexture surfaceTexture() { return texture; }
      @Override public long id() { return id; }
      @Override public void release() { texture.release(); }
    };
  }
}
