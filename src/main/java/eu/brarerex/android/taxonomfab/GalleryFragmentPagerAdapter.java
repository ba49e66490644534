/*
 * Supplies one GalleryFragment per row of a gallery cursor, copying the row's caption, image bytes
 * and video id into the page's arguments so that pages never hold the cursor. The page count is
 * fixed at the cursor's count when constructed, and the cursor must stay open while pages are
 * built.
 */
package eu.brarerex.android.taxonomfab;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

public class GalleryFragmentPagerAdapter extends FragmentStatePagerAdapter {

  private static final String TAG = GalleryFragmentPagerAdapter.class.getSimpleName();

  public static String KEY_CURRENT_PAGE = "current_page";
  public static String KEY_CAPTION = "img_caption";
  public static String KEY_IMAGE = "img";
  public static String KEY_VIDEO = "video";

  /**
   * Replaced by the cursor count in the constructor.
   */
  int page_count = 1;
  private Cursor cursor;

  public GalleryFragmentPagerAdapter(FragmentManager fm, Cursor cursor) {
    super(fm);
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "GalleryFragmentPagerAdapter(page_count: " + cursor.getCount() + ")");
    }
    this.cursor = cursor;
    page_count = cursor.getCount();
  }

  @Override
  public Fragment getItem(int position) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "getItem(" + position + ")");
    }
    GalleryFragment galleryFragment = new GalleryFragment();
    Bundle args = new Bundle();

    args.putInt(KEY_CURRENT_PAGE, position);

    // Moves the shared cursor, so the row read depends only on position.
    cursor.moveToPosition(position);
    args.putString(KEY_CAPTION,
        cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.CAPTION)));

    byte[] b = cursor.getBlob(cursor.getColumnIndexOrThrow(DatabaseHelper.IMAGEDATA));
    args.putByteArray(KEY_IMAGE, b);

    args.putInt(KEY_VIDEO,
        cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.VIDEO)));

    galleryFragment.setArguments(args);
    return galleryFragment;
  }

  @Override
  public int getCount() {
    return page_count;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Position 0 of 3 pages gives Img #1/3.
    return "Img #" + (position+1) + "/" + page_count;
  }
}
