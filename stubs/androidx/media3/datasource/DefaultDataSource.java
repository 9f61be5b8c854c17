// media3 stand-in (see README): the factory keeps what it was given.
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource implements DataSource {
  public static final class Factory implements DataSource.Factory {
    public final Context context;
    public final DataSource.Factory baseDataSourceFactory;

    public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
      this.context = context;
      this.baseDataSourceFactory = baseDataSourceFactory;
    }
  }
}
