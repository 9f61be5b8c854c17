// Replacement for androidx.core's FileProvider (see README). getUriForFile does the real mapping:
// it reads the provider's FILE_PROVIDER_PATHS meta-data from the manifest and turns a file under one
// of its roots into content://AUTHORITY/NAME/relative/path. Serving the files is left out.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    PackageManager packageManager = context.getPackageManager();
    ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    try (XmlResourceParser in = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)) {
      if (in == null) throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
      String path = file.getCanonicalPath();
      for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
        File base = type == XmlPullParser.START_TAG ? rootFor(context, in.getName()) : null;
        if (base == null) continue;
        String subPath = in.getAttributeValue(null, "path");
        String root = new File(base, subPath == null ? "" : subPath).getCanonicalPath();
        // The first containing root in XML order wins; androidx picks the longest matching root.
        if (!path.startsWith(root + File.separator)) continue;
        String relative = path.substring(root.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
            .encodedPath(Uri.encode(in.getAttributeValue(null, "name")) + '/' + Uri.encode(relative, "/")).build();
      }
      throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
    }
  }

  /**
   * Only cache-path and external-cache-path resolve here; androidx also maps files-path,
   * external-path and external-files-path, which this stub skips.
   */
  private static File rootFor(Context context, String tag) {
    switch (tag) {
      case "cache-path": return context.getCacheDir();
      case "external-cache-path": return context.getExternalCacheDir();
      default: return null;
    }
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

  /**
   * Throws here; androidx deletes the file behind the URI.
   */
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external deletes"); }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }
}
