/*
 * Shows one category. It loads the category row for ROW_ID from the asset database through a
 * cursor loader, then fills two child fragments: DetailsFragment with name and image, and
 * BranchListFragment with row and parent ids. It then reports the category and its gallery id to
 * the host. Calls run in order: onAttach captures the host as listener, onCreateView creates the
 * DatabaseHelper and static callbacks, onActivityCreated reads the row-id argument and starts the
 * loader, and onLoadFinished runs showContent and closes the helper. db and mCallbacks are static,
 * so all instances share them and the most recently created page's values are used.
 */
package eu.brarerex.android.taxonomfab;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.loaderex.acl.SQLiteAssetCursorLoader;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper.SQLiteAssetException;

public class SelectionPage extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = SelectionPage.class.getSimpleName();

	/**
	 * The id is scoped to this fragment's own LoaderManager.
	 */
	public static		int CATEGORY_LOADER_ID 	= 1;
	public static		String CATEGORY_LOADER 	= "CATEGORY_LOADER(" + CATEGORY_LOADER_ID + ")";
	public static 		String KEY_ROW_ID 		= "row_id";

	/**
	 * Shared by all instances; each onCreateView replaces it, and onLoadFinished and onDestroy
	 * close it.
	 */
	private static DatabaseHelper 		  db = null;
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	
	private DetailsFragment   detailsFragment = null;
	private BranchListFragment branchListFragment = null;
	OnUpdateSelectionListener mListener;

	/**
	 * Reset to 1 in onCreateView. startLoader then sets the real row before the loader query reads
	 * it.
	 */
	public	int	ROW_ID    = 1;
	public	int IMAGE_ID;
	public	int PARENT_ID;
	public	int GALLERY_ID;

    public interface OnUpdateSelectionListener {
        public void onUpdateHistory(int row_id, String category);
        public void onUpdateGallery(int gallery_id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
         // The host must implement the callbacks; MainActivity does.
         try {
             mListener = (OnUpdateSelectionListener) activity;
         } catch (ClassCastException e) {
             throw new ClassCastException(activity.toString()
                     + " must implement OnUpdateSelectionListener interface");
         }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		db = new DatabaseHelper(getActivity());
        mCallbacks = this;
        ROW_ID = 1;
		return inflater.inflate(R.layout.selection_page, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		Bundle args = getArguments();
        // MainActivity always supplies KEY_ROW_ID; a missing key would yield 0.
        startLoader(args.getInt(KEY_ROW_ID));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Log.d(TAG, "onCreateLoader(loaderId: "+loaderId+")");
		// The query argument is taken from ROW_ID when the loader is created, so startLoader must
		// assign ROW_ID before initLoader or restartLoader.
		return new SQLiteAssetCursorLoader(getActivity(), db, DatabaseHelper.CATEGORY_RQ,
	            new String[] { String.valueOf(ROW_ID) }
		); 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d(TAG, "onLoadFinished(loaderId: "+loader.getId()+", cursor_count: "+cursor.getCount()+")");
	    try {
			showContent(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // The helper is closed after each completed load.
	    db.close();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset(id: "+loader.getId()+")");
	}

	public void startLoader(int row_id) {	
		Log.i(TAG, "startLoader("+CATEGORY_LOADER+", row_id: "+row_id+")");
		ROW_ID = row_id; 

		try {
		  // initLoader would reuse an existing loader and its old result, so an existing loader is
		  // restarted instead. That makes it re-query with the new ROW_ID.
		  if (getLoaderManager().getLoader(CATEGORY_LOADER_ID) == null) {
			getLoaderManager().initLoader(CATEGORY_LOADER_ID, null, mCallbacks);
		  } else {
	        getLoaderManager().restartLoader(CATEGORY_LOADER_ID, null, mCallbacks);
		  } 
		} catch (SQLiteAssetException e) {
			Log.e(TAG, "SQLiteAssetException");
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLiteException");
		} catch (Exception e) {
			Log.e(TAG, "Exception");
		}
	}

	public void showContent(Cursor cursor) throws Exception {
		// An empty cursor shows nothing and sends no history or gallery callbacks.
		if (cursor.getCount() != 0) {
        	Bundle args = new Bundle();
        	cursor.moveToFirst();
        	int row_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            // The first row's _id must equal ROW_ID. A mismatch throws, onLoadFinished catches it,
            // and nothing is shown or reported.
            if (row_id != ROW_ID) throw new Exception("Data row (_id = "+ROW_ID+"not found!");
            PARENT_ID  = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
            IMAGE_ID = cursor.getInt(cursor.getColumnIndexOrThrow("img_id"));
            // An img_id of 0 is replaced by 1 before being passed to DetailsFragment.
            if (IMAGE_ID == 0) IMAGE_ID=1;
            GALLERY_ID = cursor.getInt(cursor.getColumnIndexOrThrow("img_gallery_id"));
            Log.i(TAG, "showContent(row_id: "+ROW_ID+", parent_id: "+PARENT_ID+", img_id: "+IMAGE_ID+", gallery_id: "+GALLERY_ID+")");

		    // set up category data in arguments bundle
	        args.putInt(SelectionPage.KEY_ROW_ID, ROW_ID);
	        args.putInt(BranchListFragment.KEY_PARENT_ID, PARENT_ID);
	        args.putString(DetailsFragment.KEY_CATEGORY, cursor.getString(cursor.getColumnIndexOrThrow("category")));
	        args.putInt(DetailsFragment.KEY_IMAGE_ID, IMAGE_ID);

	        // Both child fragments are replaced in one transaction, committed once after the
	        // second replace.
	        FragmentTransaction ft = getChildFragmentManager().beginTransaction();  
			detailsFragment = new DetailsFragment();			        
		    detailsFragment.setArguments(args);
		    // Put DetailsFragment into details_view
		    ft.replace(R.id.details_view, detailsFragment);

			branchListFragment = new BranchListFragment();
		    branchListFragment.setArguments(args);
		    ft.replace(R.id.branch_view, branchListFragment).commit();
		    // Reported after the commit: MainActivity appends the category to history unless it is
		    // already last, then relabels the gallery tab.
		    mListener.onUpdateHistory(ROW_ID, cursor.getString(cursor.getColumnIndexOrThrow("category")));
	        mListener.onUpdateGallery(GALLERY_ID);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    Log.d(TAG, "onDestroy");
	    db.close();
	}

}
