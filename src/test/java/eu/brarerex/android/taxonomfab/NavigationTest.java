/*
 * Walks the taxonomy from the root page and checks each page's texts, the history tab and its
 * icons, back handling and the options menu, all on the sample database. The expected strings are
 * Host.page output: the category title, its description line, then the branch rows, each followed
 * by "|". One test adds a taxonomy row first to check how a branch maps a clicked row to a
 * category id.
 */
package eu.brarerex.android.taxonomfab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  /**
   * Root page: title Life, a description, then rows Animals, Plants and Fungi at positions 0, 1
   * and 2.
   */
  private static final String ROOT = "Life|Life: green|Animals|Plants|Fungi|";
  /**
   * Page for category 2, reached by tapping root row 0, with Mammals and Birds as rows 0 and 1.
   */
  private static final String ANIMALS = "Animals (Animalia)|Animals: orange|Mammals|Birds|";

  @Test
  public void browseOpensBranchesAndFlagsACategoryWithoutChildren() throws Exception {
    MainActivity activity = Host.start();
    assertEquals(ROOT, Host.page(activity));
    Host.clickRow(activity, 0);
    assertEquals(ANIMALS, Host.page(activity));
    Host.clickRow(activity, 0);
    assertEquals("Mammals (Mammalia)|Mammals: red|", Host.page(activity));
    // Mammals has no child rows, and the page shows imageView1 to flag that.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

    Host.selectTab(activity, 1);
    assertTrue(Host.page(activity).startsWith("Mammals (Mammalia)|"));
  }

  @Test
  public void branchOpensTheClickedRowWhenItsSiblingsIdsAreNotConsecutive() throws Exception {
    MainActivity activity = Host.start();
    // Reptiles gets id 10 under parent 2, Animals, so its row comes after Mammals and Birds at
    // position 2 even though the sibling ids are not consecutive. Tapping position 2 must
    // therefore open id 10.
    ContentValues row = new ContentValues();
    row.put("_id", 10);
    row.put("parent_id", 2);
    row.put("img_id", 6);
    row.put("branch_text", "Reptiles");
    row.put("category", "Reptiles (Reptilia)");
    SQLiteDatabase db = Host.database(activity);
    db.insert("taxonomy", null, row);
    db.close();
    Host.clickRow(activity, 0);
    Host.clickRow(activity, 2);
    assertTrue(Host.page(activity).startsWith("Reptiles (Reptilia)|"));
  }

  @Test
  public void reloadingTheSelectionPageReplacesItsContent() throws Exception {
    MainActivity activity = Host.start();
    ((SelectionPage) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
        .startLoader(2);
    Host.settle();
    assertEquals(ANIMALS, Host.page(activity));
  }

  @Test
  public void historyListsVisitsAndChoosingOneDropsTheLaterOnes() throws Exception {
    MainActivity activity = Host.start();
    Host.clickRow(activity, 0);
    Host.clickRow(activity, 0);
    Host.selectTab(activity, 2);
    // Oldest visit first, and each entry shows the category title.
    assertEquals("Life|Animals (Animalia)|Mammals (Mammalia)|", Host.page(activity));
    // Only the last row, the current category, shows its icon.
    assertEquals(View.VISIBLE, icon(activity, 2));
    assertEquals(View.INVISIBLE, icon(activity, 1));

    // Choosing Animals returns to its page and drops Mammals from the history.
    Host.clickRow(activity, 1);
    assertEquals(ANIMALS, Host.page(activity));
    Host.selectTab(activity, 2);
    assertEquals("Life|Animals (Animalia)|", Host.page(activity));
  }

  @Test
  public void reselectingTheSameCategoryAddsNoHistoryEntry() throws Exception {
    MainActivity activity = Host.start();
    Host.clickRow(activity, 0);
    Host.selectTab(activity, 1);
    // Returning to the selection tab reloads Animals but must not record it again.
    Host.selectTab(activity, 0);
    assertEquals(ANIMALS, Host.page(activity));
    Host.selectTab(activity, 2);
    assertEquals("Life|Animals (Animalia)|", Host.page(activity));
  }

  @Test
  public void backShowsThePreviousEntryThenFinishes() throws Exception {
    MainActivity activity = Host.start();
    // Row 1 opens Plants. The first back returns to the root, and the second, with no earlier
    // entry, finishes.
    Host.clickRow(activity, 1);
    activity.onBackPressed();
    Host.settle();
    assertEquals(ROOT, Host.page(activity));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void firstCategoryIsRecordedAndEnablesRestart() throws Exception {
    MainActivity activity = Host.start();
    // menuRestart is private, so reflection reads it. It is enabled as soon as the first category
    // is recorded.
    assertTrue(restart(activity).isEnabled());
    Host.selectTab(activity, 2);
    assertEquals("Life|", Host.page(activity));
  }

  @Test
  public void optionsMenuRestartsShowsAboutAndExits() throws Exception {
    MainActivity activity = Host.start();
    Host.clickRow(activity, 0);
    shadowOf(activity).clickMenuItem(R.id.menu_restart);
    Host.settle();
    assertEquals(ROOT, Host.page(activity));

    // Row 2 is Fungi. A restart from the history tab must bring back the root page and leave only
    // Life in the history.
    Host.clickRow(activity, 2);
    Host.selectTab(activity, 2);
    shadowOf(activity).clickMenuItem(R.id.menu_restart);
    Host.settle();
    assertEquals(ROOT, Host.page(activity));
    Host.selectTab(activity, 2);
    assertEquals("Life|", Host.page(activity));

    shadowOf(activity).clickMenuItem(R.id.menu_about);
    String about = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // The about dialog begins with the app name and version.
    assertTrue(about, about.startsWith("Taxonomfab V1.0.1|"));
    shadowOf(activity).clickMenuItem(R.id.menu_exit);
    assertTrue(activity.isFinishing());
  }

  private static int icon(MainActivity activity, int row) {
    View list = activity.findViewById(android.R.id.list);
    return ((android.widget.ListView) list).getChildAt(row).findViewById(R.id.icon).getVisibility();
  }

  private static MenuItem restart(MainActivity activity) throws Exception {
    Field field = MainActivity.class.getDeclaredField("menuRestart");
    field.setAccessible(true);
    return (MenuItem) field.get(activity);
  }
}
