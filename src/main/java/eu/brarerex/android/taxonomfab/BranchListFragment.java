/*
 * Lists the taxonomy rows whose parent_id equals a chosen node, one list item per row showing the
 * branch_text column, and reports picks to the host activity. onAttach requires the activity to
 * implement OnItemSelectedListener. onCreateView creates the database helper and sets the
 * callbacks reference, and onActivityCreated builds the adapter and starts the first load from the
 * arguments. startLoader stores the parent id, which onCreateLoader then binds into BRANCH_RQ.
 * onLoadFinished either swaps the rows into the adapter or, when there are none, shows an image in
 * the parent fragment and reports -1.
 */
package eu.brarerex.android.taxonomfab;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.loaderex.acl.SQLiteAssetCursorLoader;

public class BranchListFragment extends ListFragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = BranchListFragment.class.getSimpleName();
  /**
   * Set in onCreateView to this instance; startLoader hands it to the LoaderManager, so load
   * results go to this instance.
   */
  private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

  private static SQLiteAssetCursorLoader loader = null;
  /**
   * Static, so each onCreateView replaces the helper for every instance; it is handed to each
   * loader.
   */
  private static DatabaseHelper db = null;
  private SimpleCursorAdapter adapter = null;
  /**
   * Value bound to the single ? of BRANCH_RQ; startLoader must set it before the loader is created
   * or restarted, since onCreateLoader reads it then.
   */
  public int PARENT_ID = 1;
  public int BRANCH_ID = 1;

  public static int BRANCH_LOADER_ID = 2;
  public static String BRANCH_LOADER = "BRANCH_LOADER(" + BRANCH_LOADER_ID + ")";
  public static String KEY_PARENT_ID = "parent_id";

  OnItemSelectedListener mListener;

  /**
   * Receives the _id of a clicked row, or -1 when the loaded node has no child rows.
   */
  public interface OnItemSelectedListener {
    public void onItemSelected(int id);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.d(TAG, "onAttach");
    try {
    	// Verify that the host activity implements the callback interface
    	mListener = (OnItemSelectedListener) activity;
    } catch (ClassCastException e) {
    	// The activity doesn't implement the interface, throw exception
    	throw new ClassCastException(activity.toString() +
    	      " must implement OnItemSelectedListener interface");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    db = new DatabaseHelper(getActivity());
    mCallbacks = this;

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");

    // Starts with no cursor and flags 0, so it shows only what onLoadFinished hands to
    // changeCursor; branch_text fills text1 of each list_item.
    adapter = new SimpleCursorAdapter(getActivity(),
        R.layout.list_item,
        null,
        new String[] { DatabaseHelper.BRANCH },
        new int[] { R.id.text1 }, 0);

    setListAdapter(adapter);

    // Prepare the loader.  Either re-connect with an existing one,
    // or start a new one.

    Bundle args = getArguments();
    if(args != null) {
      startLoader(args.getInt(SelectionPage.KEY_ROW_ID, 1));
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onListItemClick(" + position + ")");
    }
    // The reported id is the clicked row's _id, which the cursor adapter hands in as id.
    mListener.onItemSelected((int) id);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onCreateLoader(loaderId: " + loaderId + ")");
    }
    // With PARENT_ID 5 the query returns every taxonomy row whose parent_id is 5, ordered by _id.
    loader = new SQLiteAssetCursorLoader(getActivity(),
        db,
        DatabaseHelper.BRANCH_RQ,
        new String[] { String.valueOf(PARENT_ID) });

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoadFinished(loaderId: " + loader.getId() +
                 ", cursor_count: " + cursor.getCount() + ")");
    }

    // With no children the adapter keeps its previous cursor; the fragment must sit inside a
    // parent fragment whose view holds imageView1.
    if(cursor.getCount() == 0) {
      getParentFragment().getView().findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
      mListener.onItemSelected(-1);

    }
    else {
      cursor.moveToFirst();

      int id = cursor.getColumnIndexOrThrow(DatabaseHelper.ROW);
      // BRANCH_ID keeps the first child's _id.
      BRANCH_ID = cursor.getInt(id);

      if(BuildConfig.DEBUG) {
        Log.i(TAG, "First found row_id: " + BRANCH_ID);
      }
      adapter.changeCursor(cursor);

      db.close();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onLoaderReset(id: " + loader.getId() + ")");
    }

  }

  /**
   * Uses initLoader when no loader with this id exists yet, otherwise restartLoader, which drops
   * the old result and calls onCreateLoader again so the new PARENT_ID is used. Args are null
   * because the id travels in the field.
   */
  public void startLoader(int parent_id) {
    if(BuildConfig.DEBUG) {
      Log.i(TAG, "startLoader(" + BRANCH_LOADER + ", parent_id: " + parent_id);
    }

    PARENT_ID = parent_id;

    Loader<Cursor> loader = getLoaderManager().getLoader(BRANCH_LOADER_ID);
    if(loader == null) {
      getLoaderManager().initLoader(BRANCH_LOADER_ID, null,  mCallbacks);
    }
    else {
      getLoaderManager().restartLoader(BRANCH_LOADER_ID, null,  mCallbacks);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if(BuildConfig.DEBUG) {
      Log.d(TAG, "onDestroy");
    }
    db.close();
  }
}
