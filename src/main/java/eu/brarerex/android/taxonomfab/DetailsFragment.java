/*
 * Shows one image row with its caption, plus a category label taken from the fragment arguments.
 * onCreateView creates the database helper and inflates details_fragment. onActivityCreated keeps
 * the arguments and starts the loader with the id stored under img_id, defaulting to 1.
 * onCreateLoader binds IMAGE_ID into IMAGE_RQ, and onLoadFinished passes the cursor to
 * showContent, which copies caption, category and bitmap into the views, using string and drawable
 * resources as defaults. startLoader can be called again to switch to another image.
 */
package eu.brarerex.android.taxonomfab;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteAssetCursorLoader;

public class DetailsFragment extends Fragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = DetailsFragment.class.getSimpleName();
  /**
   * Static, so shared by all instances and replaced by each onCreateView.
   */
  private static DatabaseHelper db = null;
  /**
   * Kept because showContent reads the category from it after the load finishes.
   */
  private Bundle args = null;
  private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

  public static int IMAGE_LOADER_ID = 3;
  public static String IMAGE_LOADER = "IMAGE_LOADER(" + IMAGE_LOADER_ID + ")";
  /**
   * Image _id bound into IMAGE_RQ; startLoader sets it before onCreateLoader reads it.
   */
  public int IMAGE_ID = 1;

  /**
   * KEY_CAPTION doubles as the column name read in showContent; KEY_CATEGORY and KEY_IMAGE_ID are
   * argument keys.
   */
  public static String KEY_CAPTION = DatabaseHelper.CAPTION;
  public static String KEY_CATEGORY = DatabaseHelper.CATEGORY;
  public static String KEY_IMAGE_ID = DatabaseHelper.IMAGE;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateView");
    }

    db = new DatabaseHelper(getActivity());
    mCallbacks = this;

    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.details_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onActivityCreated");
    }
    args = getArguments();
    if(args != null) {
      startLoader(args.getInt(KEY_IMAGE_ID, 1));
    }

    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateLoader(loaderId: " + loaderId + ")");
    }

    return new SQLiteAssetCursorLoader(getActivity(),
             db,
             DatabaseHelper.IMAGE_RQ,
             new String[] { String.valueOf(IMAGE_ID) });
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoadFinished(loaderId: " + loader.getId() +
                 ", cursor_count: " + cursor.getCount() + ")");
    }

    showContent(cursor);
    // showContent has already copied the row into the views, so the helper is closed right after.
    db.close();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoaderReset(id: " + loader.getId() + ")");
    }
  }

  /**
   * Uses initLoader on first use and restartLoader afterwards, so onCreateLoader runs again with
   * the new IMAGE_ID.
   */
  public void startLoader(int image_id) {
    if(BuildConfig.DEBUG) {
      Log.i(TAG, "startLoader(" + IMAGE_LOADER +", image_id: " + image_id);
    }

    IMAGE_ID = image_id;

    Loader<Cursor> loader = getLoaderManager().getLoader(IMAGE_LOADER_ID);
    if(loader == null) {
      getLoaderManager().initLoader(IMAGE_LOADER_ID, null,  mCallbacks);
    }
    else {
      getLoaderManager().restartLoader(IMAGE_LOADER_ID, null,  mCallbacks);
    }
  }

  /**
   * Falls back to no_image_caption, no_category_text and the no_image drawable for whatever the
   * arguments or cursor do not supply; a null or empty cursor yields the default caption and
   * image.
   */
  public void showContent(Cursor cursor) {
    View v = getView();
    String caption_text = getActivity().getResources().getString(R.string.no_image_caption);
    String category_text = getActivity().getResources().getString(R.string.no_category_text);

    TextView caption = (TextView) v.findViewById(R.id.caption);
    TextView category = (TextView) v.findViewById(R.id.category);
    ImageView image = (ImageView) v.findViewById(R.id.image);
    Bitmap bitmap = null;
    String text = null;

    // Get category from arguments
    //
    if(args != null) {
      text = args.getString(KEY_CATEGORY);
      if(text != null) {
        category_text = text;
      }
    }

    // If there is no content display default
    // text and no image
    //
    if(cursor == null || cursor.getCount() == 0) {
      if(BuildConfig.DEBUG) {
        Log.i(TAG, "showContent(null) - display default values");
      }
      bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                 R.drawable.no_image);
    }
    else {
      // Only the first row is shown.
      cursor.moveToFirst();

      if(BuildConfig.DEBUG) {
        int id = cursor.getColumnIndexOrThrow(DatabaseHelper.ROW);
        int row_id = cursor.getInt(id);
        Log.i(TAG, "showContent(row_id: " + row_id + ")");
      }

      text = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CAPTION));
      if(text != null) {
        caption_text = text;
      }

      byte[] b = cursor.getBlob(cursor.getColumnIndexOrThrow(DatabaseHelper.IMAGEDATA));
      // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null) then
      // leaves the view without an image.
      bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    caption.setText(caption_text);
    category.setText(category_text);
    image.setImageBitmap(bitmap);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onDestroy");
    }
    db.close();
  }

}
