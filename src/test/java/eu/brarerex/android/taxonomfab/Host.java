/*
 * Helpers shared by the tests and StartApp: they start MainActivity, open its database file for
 * direct edits, drain the main looper after each action and read the screen as a string. Every
 * action that can start a load (start, selectTab, clickRow) ends with settle(), so the next
 * assertion sees the delivered result.
 */
package eu.brarerex.android.taxonomfab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** The host's part for tests and StartApp: starts MainActivity and lets its loaders finish. */
final class Host {

  static MainActivity start() throws InterruptedException {
    // setup() takes the activity through create, start and resume, so its loaders have been
    // started.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return activity;
  }

  /** The app's copy of the asset database, made by SQLiteAssetHelper on first open. */
  static SQLiteDatabase database(Activity activity) {
    // Opened read-write so tests can insert rows. The caller must close it, and rows inserted
    // after start show only in later loads.
    return SQLiteDatabase.openDatabase(
        activity.getDatabasePath("Taxon").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
  }

  /** Loaders run on background threads and deliver on the main looper. */
  static void settle() throws InterruptedException {
    // Takes at least a second: 100 rounds of running queued main-looper tasks, with a 10 ms pause
    // each so background threads can post their results.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** The texts of the shown TextViews, in layout order, each followed by "|". */
  static String texts(View view) {
    if (view.getVisibility() != View.VISIBLE) return "";
    // A TextView ends the descent, and subclasses such as Button count as text too.
    if (view instanceof TextView) return ((TextView) view).getText() + "|";
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
    }
    return sb.toString();
  }

  static String texts(Activity activity) {
    return texts(activity.getWindow().getDecorView());
  }

  /** What the tab page shows, without the action bar. */
  static String page(Activity activity) {
    return texts(activity.findViewById(android.R.id.content));
  }

  static void selectTab(MainActivity activity, int position) throws InterruptedException {
    activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(position));
    settle();
  }

  /** Taps a row of the list that the page shows. */
  static void clickRow(Activity activity, int position) throws InterruptedException {
    shadowOf(list(activity.findViewById(android.R.id.content))).performItemClick(position);
    settle();
  }

  /**
   * Depth-first search that returns the first ListView in child order, or null if there is none.
   */
  private static ListView list(View view) {
    if (view instanceof ListView) return (ListView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView list = list(((ViewGroup) view).getChildAt(i));
        if (list != null) return list;
      }
    }
    return null;
  }
}
