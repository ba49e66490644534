/*
 * Drives the gallery tab and the video player through Host on the shipped sample database,
 * sometimes after inserting rows straight into the app's copy of it. Gallery tests browse from the
 * root to Mammals by tapping the first row twice, select tab 1 and find pages by caption. Player
 * tests start VideoPlayerActivity either from the intent the play button fires or from one built
 * by hand with a video id. They then check that the temporary file holds the blob and is deleted
 * when the player finishes.
 */
package eu.brarerex.android.taxonomfab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GalleryVideoTest {

  @Test
  public void galleryShowsTheCategoryPagesWithPlayOnlyWhereAVideoIs() throws Exception {
    MainActivity activity = Host.start();
    // Row 0 of the root is Animals, and row 0 of Animals is Mammals, the category that has a
    // gallery in the sample data.
    Host.clickRow(activity, 0);
    Host.clickRow(activity, 0);
    // While the tab is not selected, a category with a gallery labels it gray; selecting the tab
    // turns the label white.
    assertLabel(activity, "Gallery", Color.GRAY);
    Host.selectTab(activity, 1);
    assertLabel(activity, "Gallery", Color.WHITE);

    String page = Host.page(activity);
    // Each page shows its image number out of the total, so two gallery rows give Img #1/2 and Img
    // #2/2.
    assertTrue(page, page.startsWith("Mammals (Mammalia)|") && page.contains("|Img #1/2|Img #2/2|"));
    assertEquals(View.VISIBLE, play(activity, "Mammal gallery 1: pink, with video").getVisibility());
    // A page without a video keeps its play button but hides it as INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, play(activity, "Mammal gallery 2: teal").getVisibility());
  }

  @Test
  public void galleryPagesPastTheFirstCursorWindowShow() throws Exception {
    MainActivity activity = Host.start();
    SQLiteDatabase db = Host.database(activity);
    // Three 900000-byte images, about 2.7 MB together, go to taxon 5, the category the two clicks
    // below reach. That puts the later pages beyond the first block of rows the gallery cursor
    // reads.
    for (int id = 20; id < 23; id++) {
      ContentValues image = new ContentValues();
      image.put("_id", id);
      image.put("img", new byte[900000]);
      image.put("img_caption", "Large " + id);
      db.insert("image", null, image);
      ContentValues page = new ContentValues();
      page.put("taxon_id", 5);
      page.put("img_id", id);
      // Video id 0 marks a page with no video, so its play button must be hidden.
      page.put("video_id", 0);
      db.insert("img_gallery", null, page);
    }
    db.close();
    Host.clickRow(activity, 0);
    Host.clickRow(activity, 0);
    Host.selectTab(activity, 1);
    ((ViewPager) activity.findViewById(R.id.gallery_pager)).setCurrentItem(4);
    Host.settle();
    assertEquals(View.INVISIBLE, play(activity, "Large 22").getVisibility());
  }

  @Test
  public void categoryWithoutGalleryLabelsTheTabNoGallery() throws Exception {
    MainActivity activity = Host.start();
    // The root category Life has no gallery, and an unselected tab without one is dark gray,
    // unlike the gray of a tab that has a gallery.
    assertLabel(activity, "No gallery", Color.DKGRAY);
    Host.selectTab(activity, 1);
    assertLabel(activity, "No gallery", Color.WHITE);
    assertTrue(Host.page(activity).startsWith("No gallery for this category|"));
    Host.selectTab(activity, 0);
    assertLabel(activity, "No gallery", Color.DKGRAY);
  }

  @Test
  public void playButtonPlaysTheVideoFromTheDatabase() throws Exception {
    MainActivity activity = Host.start();
    Host.clickRow(activity, 0);
    Host.clickRow(activity, 0);
    Host.selectTab(activity, 1);
    play(activity, "Mammal gallery 1: pink, with video").performClick();
    // The play button starts VideoPlayerActivity; Robolectric records the intent, and startPlayer
    // builds the player from it.
    VideoPlayerActivity player = startPlayer(shadowOf(activity).getNextStartedActivity());

    VideoView video = (VideoView) player.findViewById(R.id.videoPlayer);
    ShadowVideoView shadow = shadowOf(video);
    File file = new File(shadow.getVideoPath());
    // The player writes video 1's blob to a file and hands its path to the VideoView, so the file
    // must match the database bytes exactly.
    assertArrayEquals(blob(player, 1), Files.readAllBytes(file.toPath()));
    // Robolectric never prepares media, so the prepared callback is fired by hand to start
    // playback.
    shadow.getOnPreparedListener().onPrepared(null);
    assertTrue(video.isPlaying());
    // A touch on the screen pauses the playing video.
    player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    assertFalse(video.isPlaying());

    // Completion deletes the temporary file and finishes the player.
    shadow.getOnCompletionListener().onCompletion(null);
    assertFalse(file.exists());
    assertTrue(player.isFinishing());
  }

  @Test
  public void videoLongerThanOneChunkArrivesWhole() throws Exception {
    MainActivity activity = Host.start();
    // The test expects 2500000 bytes to span more than one read chunk. Random bytes from the fixed
    // seed 7 make a dropped, repeated or reordered chunk show up in the comparison.
    byte[] data = new byte[2500000];
    new Random(7).nextBytes(data);
    SQLiteDatabase db = Host.database(activity);
    ContentValues row = new ContentValues();
    row.put("_id", 2);
    row.put("data", data);
    db.insert("video", null, row);
    db.close();

    VideoPlayerActivity player = startPlayer(videoIntent(activity, 2));
    File file = new File(shadowOf((VideoView) player.findViewById(R.id.videoPlayer)).getVideoPath());
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    // Back, like completion, deletes the file and finishes.
    player.onBackPressed();
    assertFalse(file.exists());
    assertTrue(player.isFinishing());
  }

  @Test
  public void missingVideoShowsNoVideoAndFinishes() throws Exception {
    MainActivity activity = Host.start();
    // No video row has id 99, so the player shows a toast and finishes at once.
    VideoPlayerActivity player = startPlayer(videoIntent(activity, 99));
    assertEquals("No video found", ShadowToast.getTextOfLatestToast());
    assertTrue(player.isFinishing());
  }

  private static void assertLabel(MainActivity activity, String text, int color) {
    // Tab 1 is the gallery tab, and its custom view holds the label TextView.
    TextView label = (TextView) activity.getSupportActionBar().getTabAt(1).getCustomView()
        .findViewById(R.id.title);
    assertEquals(text, label.getText().toString());
    assertEquals(color, label.getCurrentTextColor());
  }

  /** The play button of the gallery page with this caption. */
  private static View play(MainActivity activity, String caption) {
    // Only pages the pager has already created are its children, so a caption on a page not yet
    // built is not found.
    ViewGroup pager = (ViewGroup) activity.findViewById(R.id.gallery_pager);
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      if (Host.texts(page).contains(caption)) return page.findViewById(R.id.imageButtonPlay);
    }
    throw new AssertionError("no page " + caption);
  }

  private static Intent videoIntent(MainActivity activity, int videoId) {
    return new Intent(activity, VideoPlayerActivity.class)
        .putExtra(VideoPlayerActivity.KEY_VIDEO_ID, videoId);
  }

  private static VideoPlayerActivity startPlayer(Intent intent) throws InterruptedException {
    // setup() runs the activity through create, start and resume; settle then lets any loader
    // deliver before the test looks.
    VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent)
        .setup().get();
    Host.settle();
    return player;
  }

  private static byte[] blob(VideoPlayerActivity player, int videoId) {
    SQLiteDatabase db = Host.database(player);
    Cursor cursor = db.rawQuery("SELECT data FROM video WHERE _id = ?",
        new String[] { String.valueOf(videoId) });
    // Assumes the row exists; a missing id leaves the cursor empty, and getBlob then fails.
    cursor.moveToFirst();
    byte[] data = cursor.getBlob(0);
    cursor.close();
    db.close();
    return data;
  }
}
