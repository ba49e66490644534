/*
 * Checks startup both on the shipped database and on a database file planted before the activity
 * starts. Planting works because the test writes to the same path, Taxon under the app's database
 * directory, that Host.database opens.
 */
package eu.brarerex.android.taxonomfab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startBuildsThreeTabsAndReadsTheDatabaseProperties() throws Exception {
    MainActivity activity = Host.start();
    // The three tabs are selection, gallery and history; on the root the gallery tab reads No
    // gallery.
    assertEquals(3, activity.getSupportActionBar().getTabCount());
    String screen = Host.texts(activity);
    assertTrue(screen, screen.endsWith("|Selection|No gallery|History|"));

    shadowOf(activity).clickMenuItem(R.id.menu_about);
    String about = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // The name, version and language shown in the about dialog come from the database itself.
    assertTrue(about, about.contains("|Tree of life (sample)|Database: V1.2 (en)|"));
  }

  @Test
  public void unreadableDatabaseShowsErrorAndNoTabs() throws Exception {
    // A database of the app's version without the tables that the app reads
    File path = RuntimeEnvironment.getApplication().getDatabasePath("Taxon");
    // The database directory may not exist before the app first opens a database.
    path.getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
    db.setVersion(1);
    db.close();

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("Database error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // When the database cannot be read, no tabs are added, and back finishes the activity.
    assertEquals(0, activity.getSupportActionBar().getTabCount());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
