/*
 * Opens the bundled SQLite database Taxon, version 1, through SQLiteAssetHelper, which copies it
 * from the app's assets. Also holds the column names and raw query strings that the fragments pass
 * to SQLiteAssetCursorLoader, whose string argument array fills each ? in order.
 */
package eu.brarerex.android.taxonomfab;

import android.content.Context;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {

  private static final String TAG = DatabaseHelper.class.getSimpleName();

  private static final String DATABASE_NAME = "Taxon";
  private static final int DATABASE_VERSION = 1;

  // Databaseinformation
  // Table TAXONOMY
  public static final String ROW            = "_id";
  public static final String PARENT         = "parent_id";
  public static final String IMAGE          = "img_id";
  public static final String VIDEO          = "video_id";
  public static final String BRANCH         = "branch_text";
  public static final String CATEGORY       = "category";

  // Table IMAGE
  public static final String GALLERY        = "img_gallery_id";
  public static final String IMAGEDATA      = "img";
  public static final String CAPTION        = "img_caption";
  public static final String VIDEODATA      = "data";

  // Table META
  public static final String DATABASE_TITLE = "title";
  public static final String LANG           = "language";
  public static final String VERS_MAJOR     = "version_major";
  public static final String VERS_MINOR     = "version_minor";
  public static final String PROPS          = "properties";

  // Maximum length of rawQuery returned BLOB
  public static final int BLOB_MAX_LENGTH = 1000000;

  // Recurring prepared query strings
  // (They can manually be executed with the prepared arguments)
  public static String LOCALE_RQ = "SELECT * FROM android_metadata";

  public static String CATEGORY_RQ = "SELECT * FROM taxonomy WHERE _id = ? ORDER BY _ID";

  public static String BRANCH_RQ = "SELECT * FROM taxonomy WHERE parent_id = ? ORDER BY _ID";

  public static String IMAGE_RQ = "SELECT * FROM image WHERE _id = ? ORDER BY _ID";

  /**
   * Joins each img_gallery row to its image row by img_id for one taxon_id;
   * GalleryFragmentPagerAdapter reads img_caption, img and video_id from these rows.
   */
  public static String GALLERY_RQ = "SELECT a.*, b.* FROM img_gallery a, image b " +
                                    "WHERE a.img_id = b._id AND a.taxon_id = ? " +
                                    "ORDER BY _ID";

  public static String VIDEO_LENGTH_RQ = "SELECT length(data) FROM video WHERE _id = ? " +
                                         "ORDER BY _ID";

  /**
   * The first ? is a 1-based byte offset and the second is the video _id; each call returns at
   * most BLOB_MAX_LENGTH bytes. A 2,500,000-byte video, as measured by VIDEO_LENGTH_RQ, takes
   * offsets 1, 1000001 and 2000001, and the last returns 500,000 bytes.
   */
  public static String VIDEO_RQ = "SELECT substr(data, ?, " + BLOB_MAX_LENGTH + ") " +
                                  "FROM video WHERE _id = ? ORDER BY _ID";

  /**
   * The null factory selects SQLite's default cursor.
   */
  public DatabaseHelper(Context context) {

    super(context,
          DATABASE_NAME,
         null,
         DATABASE_VERSION);

    if(BuildConfig.DEBUG) {
      Log.i(TAG, "Instantiating database " + DATABASE_NAME + " Vers. " + DATABASE_VERSION);
    }
  }
}
