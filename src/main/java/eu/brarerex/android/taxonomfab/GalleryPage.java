/*
 * Shows the image gallery of one taxon in a ViewPager with a title strip. onActivityCreated reads
 * the gallery id (default 0) and the category text from the arguments, sets the category label,
 * and starts the loader. onCreateLoader binds GALLERY_ID into GALLERY_RQ, and onLoadFinished hands
 * the cursor to showContent, which builds a GalleryFragmentPagerAdapter over it; a null cursor
 * instead adds a single fallback GalleryFragment. The helper, arguments, callbacks and loader
 * fields are static, so a new instance replaces them for every other. onDestroy abandons the
 * loader and closes the helper.
 */
package eu.brarerex.android.taxonomfab;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteAssetCursorLoader;

import java.io.ByteArrayOutputStream;

public class GalleryPage extends Fragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = GalleryPage.class.getSimpleName();
  private static DatabaseHelper db = null;
  private static Bundle args = null;
  private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

  public static int GALLERY_LOADER_ID = 4;
  public static String GALLERY_LOADER = "GALLERY_LOADER(" + GALLERY_LOADER_ID + ")";
  /**
   * Taxon id bound to the ? of GALLERY_RQ; startLoader sets it before onCreateLoader reads it.
   */
  public int GALLERY_ID = 1;

  public static String KEY_GALLERY_ID = "gallery_id";
  /**
   * Caption text for the fallback page.
   */
  public static String NO_GALLERY = "no_gallery";

  private static Loader<Cursor> loader;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateView");
    }
    db = new DatabaseHelper(getActivity());
    mCallbacks = this;

    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.gallery_page, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onActivityCreated");
    }

    args = getArguments();
    if(args != null) {
      int gallery_id = args.getInt(KEY_GALLERY_ID, 0);
      startLoader(gallery_id);
      TextView tv = (TextView) getView().findViewById(R.id.gallery_category);

      // The category text is stored under DetailsFragment.KEY_CATEGORY, that is category; an
      // absent key leaves the label empty.
      String text = args.getString(DetailsFragment.KEY_CATEGORY);
      tv.setText(text);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateLoader(loaderId: " + loaderId + ")");
    }
    loader =  new SQLiteAssetCursorLoader(getActivity(),
                  db,
                  DatabaseHelper.GALLERY_RQ,
                  new String[] { String.valueOf(GALLERY_ID) });

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoadFinished(loaderId: " + loader.getId() +
                 ", cursor_count: " + cursor.getCount() + ")");
    }
    // The cursor stays in use by the pager adapter after this call, so the database stays open
    // until onDestroy.
    showContent(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoaderReset(id: " + loader.getId() + ")");
    }
  }

  public void startLoader(int gallery_id) {
    if(BuildConfig.DEBUG) {
      Log.i(TAG, "startLoader(" + GALLERY_LOADER + ", gallery_id: " + gallery_id);
    }
    GALLERY_ID = gallery_id;

    Loader<Cursor> loader = getLoaderManager().getLoader(GALLERY_LOADER_ID);
    if(loader == null) {
      // Uses initLoader the first time and restartLoader after that, so a new GALLERY_ID triggers
      // a fresh query.
      getLoaderManager().initLoader(GALLERY_LOADER_ID, null,  mCallbacks);
    }
    else {
      getLoaderManager().restartLoader(GALLERY_LOADER_ID, null,  mCallbacks);
    }
  }

  public void showContent(Cursor cursor) {
    if(cursor == null) {
      if(BuildConfig.DEBUG) {
        Log.i(TAG, "showContent(null) - display default values");
      }
      Bundle args = new Bundle();
      Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.no_image);

      // Encode the default image as PNG bytes for the fragment arguments
      //
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 0 is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

      // Display default image
      //
      args.putByteArray(GalleryFragmentPagerAdapter.KEY_IMAGE, bos.toByteArray());
      args.putString(GalleryFragmentPagerAdapter.KEY_CAPTION, NO_GALLERY);
      // Video id 0 makes GalleryFragment hide its play button.
      args.putInt(GalleryFragmentPagerAdapter.KEY_VIDEO, 0);

      GalleryFragment galleryFragment = new GalleryFragment();
      galleryFragment.setArguments(args);
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      // The fallback page goes straight into the gallery_pager container through the child
      // fragment manager, with no adapter.
      ft.add(R.id.gallery_pager, galleryFragment).commit();

    }
    else {
      View v = getView();
      // No rows, or no view yet, leaves the pager as it was.
      if(cursor.getCount() == 0 || v == null) {
        return;
      }

      cursor.moveToFirst();
      if(BuildConfig.DEBUG) {
        int id = cursor.getColumnIndexOrThrow(DatabaseHelper.ROW);
        int row_id = cursor.getInt(id);
        int name_id = cursor.getColumnIndexOrThrow(DatabaseHelper.CAPTION);
        String img_caption = cursor.getString(name_id);
        Log.i(TAG, "showContent(row_id: " + row_id + ", " +
                                  "img_caption: " + img_caption + ")");
      }

      ViewPager pager = (ViewPager) v.findViewById(R.id.gallery_pager);
      Log.d(TAG, "pager: " + pager);
      FragmentManager fm = getChildFragmentManager();
      // Pages are child fragments of this fragment, and the adapter reads rows from this cursor as
      // pages are created.
      GalleryFragmentPagerAdapter pagerAdapter = new GalleryFragmentPagerAdapter(fm, cursor);
      PagerTitleStrip title_strip = (PagerTitleStrip) v.findViewById(R.id.pager_title_strip);
      // Title strip text is 12 dip.
      title_strip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      pager.setAdapter(pagerAdapter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onDestroy");
    }
    // Since the field is static, this abandons the loader most recently created by any instance.
    loader.abandon();
    db.close();
  }
}
