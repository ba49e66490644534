/*
 * Stand-in for cwac-loaderex's SQLiteAssetCursorLoader, which no package registry reached here
 * serves. Written from this app's calls alone: a support AsyncTaskLoader that runs one raw query
 * on the helper's database in the background and keeps a failure for getException().
 */
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class SQLiteAssetCursorLoader extends AsyncTaskLoader<Cursor> {

  private final SQLiteAssetHelper db;
  private final String rawQuery;
  private final String[] args;
  private Cursor lastCursor;
  private Exception lastException;

  public SQLiteAssetCursorLoader(Context context, SQLiteAssetHelper db, String rawQuery,
      String[] args) {
    super(context);
    this.db = db;
    this.rawQuery = rawQuery;
    this.args = args;
  }

  @Override
  public Cursor loadInBackground() {
    try {
      Cursor cursor = db.getReadableDatabase().rawQuery(rawQuery, args);
      cursor.getCount();  // fills the cursor window here, off the main thread
      return cursor;
    } catch (Exception e) {
      lastException = e;
      return null;
    }
  }

  @Override
  public void deliverResult(Cursor cursor) {
    if (isReset()) {
      close(cursor);
      return;
    }
    Cursor old = lastCursor;
    lastCursor = cursor;
    if (isStarted()) {
      super.deliverResult(cursor);
    }
    if (old != cursor) {
      close(old);
    }
  }

  @Override
  protected void onStartLoading() {
    if (lastCursor != null) {
      deliverResult(lastCursor);
    }
    if (takeContentChanged() || lastCursor == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  public void onCanceled(Cursor cursor) {
    close(cursor);
  }

  @Override
  protected void onReset() {
    onStopLoading();
    close(lastCursor);
    lastCursor = null;
  }

  public Exception getException() {
    return lastException;
  }

  private static void close(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
  }
}
