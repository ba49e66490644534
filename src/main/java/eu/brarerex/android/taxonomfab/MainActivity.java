/*
 * Opens the bundled database at start-up and reads its properties row (title, version, language).
 * Only if that succeeds does it build three action-bar tabs. The tab listener swaps a full-screen
 * fragment: a SelectionPage for the current category row, a GalleryPage, or a HistoryPage.
 * SelectionPage reports each shown category and its gallery id back through callbacks, which
 * append to historyList and relabel the gallery tab. ROW_ID, GALLERY_ID and historyList are shared
 * state: restart, history selection and the back key rewrite them, then reselect tab 0 or call
 * onItemSelected so a new SelectionPage is built from ROW_ID.
 */
package eu.brarerex.android.taxonomfab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper.SQLiteAssetException;

import java.util.ArrayList;

public class MainActivity extends SherlockFragmentActivity implements
	BranchListFragment.OnItemSelectedListener, SelectionPage.OnUpdateSelectionListener, 
	HistoryPage.OnHistoryItemSelectedListener {

  private final static String TAG = MainActivity.class.getSimpleName();

  private ActionBar			actionBar;
  private MenuItem			menuRestart;
  /**
   * These defaults remain if the properties row cannot be read, and dlgAbout shows whatever values
   * are held here.
   */
  private String 		DB_TITLE = "??";
  private int       	DB_VERSION_MAJOR = 0;
  private int      		DB_VERSION_MINOR = 0;
  private String		DB_LANGUAGE  	= "??";
  /**
   * Current category row; every SelectionPage built from tab 0 starts from this value, and 1 is
   * the root.
   */
  private	int 		ROW_ID    		= 1;
  /**
   * Last gallery id reported by SelectionPage; 0 means no gallery, which greys out the gallery tab
   * label.
   */
  private	int 		GALLERY_ID  	= 0;

  /**
   * Ordered path of visited categories, with the current category as the last element. The same
   * list object is handed to HistoryPage, so truncating it here changes what that page shows.
   */
  private ArrayList<HistoryItem> historyList = new ArrayList<HistoryItem>();
  /**
   * Set only after the properties query succeeds; it gates tab content and whether restart is
   * enabled.
   */
  private boolean dbOK = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	Log.d(TAG, "onCreate");      
    setContentView(R.layout.activity_main);

    DatabaseHelper db = new DatabaseHelper(this);
	try {
  	    // Opening the database here surfaces asset-copy and SQLite errors. Each caught type shows
  	    // the message in an alert and returns before any tab is built, leaving dbOK false.
  	    SQLiteDatabase mDB = db.getWritableDatabase();
  	    mDB.getVersion();
  	    Cursor cursor = mDB.query("properties", null, null, null, null, null, null);
  	    if (cursor != null) {
      	    Log.d(TAG, "Cursor count: "+cursor.getCount());
      		// Only the first row of the properties table is read.
      		cursor.moveToFirst();
      		DB_VERSION_MAJOR = cursor.getInt(cursor.getColumnIndexOrThrow("version_major"));
      		DB_VERSION_MINOR = cursor.getInt(cursor.getColumnIndexOrThrow("version_minor"));
      		DB_LANGUAGE = cursor.getString(cursor.getColumnIndexOrThrow("language"));
      		DB_TITLE = cursor.getString(cursor.getColumnIndexOrThrow("title"));
      	    Log.d(TAG, "Database: "+DB_TITLE+" V"+DB_VERSION_MAJOR+"."
      	    					    +DB_VERSION_MINOR+" ("+DB_LANGUAGE+")");
      	    cursor.close();
  	    }
    } catch (SQLiteAssetException e) {
		Log.e(TAG, "SQLiteAssetException: "+e.getMessage());
		dlgAlert(e.getMessage());
		db.close();
		return;
    } catch (SQLiteException e) {
		Log.e(TAG, "SQLiteException: "+e.getMessage());
		dlgAlert(e.getMessage());
		db.close();
		return;
    }
    db.close();
    dbOK = true;

    //--- Create ActionBar Tabs ---
    actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    ActionBar.Tab tab1 = actionBar.newTab();
    ActionBar.Tab tab2 = actionBar.newTab();
    ActionBar.Tab tab3 = actionBar.newTab();

    // Assign each tab a TabListener
    tab1.setTabListener(new MyTabListener());
    tab2.setTabListener(new MyTabListener());
    tab3.setTabListener(new MyTabListener());
    
    // Add each Tab to the ActionBar
    actionBar.addTab(tab1, 0);
    actionBar.addTab(tab2, 1);
    actionBar.addTab(tab3, 2);

    int[]   tabNames = {R.string.abs_selection, 
    					R.string.abs_gallery,
    					R.string.abs_history };

    // Relies on tabNames holding one entry per tab: three tabs, three names.
    for (int i=0 ; i<actionBar.getTabCount(); i++){  
        // A custom label view replaces the default tab text, so the gallery tab's title can later
        // be changed and recoloured through its TextView.
        View customView=LayoutInflater.from(this).inflate(R.layout.tablabel,null);  
        TextView title=(TextView)customView.findViewById(R.id.title);  
        title.setText(tabNames[i]);
        actionBar.getTabAt(i).setCustomView(customView);  
    }  
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.activity_main, menu);
      // Restart is taken to be the first menu item. It stays disabled until a category is
      // recorded, which may already have happened when the menu is made.
      menuRestart = menu.getItem(0);
      menuRestart.setEnabled(dbOK && !historyList.isEmpty());
      return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean retval = true;
      switch (item.getItemId()) {
          case R.id.menu_about:
	    	  dlgAbout();
   	    	  break;
          case R.id.menu_restart:
	    	  ROW_ID = 1;				// row 1 = Root category
              // After clearing, selecting tab 0 fires onTabSelected, which builds a SelectionPage
              // for row 1. If tab 0 is already selected, selecting it again would only fire
              // onTabReselected, so onItemSelected is called directly instead.
              historyList.clear();
              if (actionBar.getSelectedTab() != actionBar.getTabAt(0))
      	    	  actionBar.selectTab(actionBar.getTabAt(0));
              else
                  onItemSelected(ROW_ID);
              break;
          case R.id.menu_exit:
    	    	  finish();
    	    	  break;
          default:
              retval = super.onOptionsItemSelected(item);
      }
      return retval;
  }

  @Override
  // BranchList --> BranchListFragment
  public void onItemSelected(int id) {
	Log.d(TAG, "onItemSelected("+id+")");
	// An id of -1 marks the icon of the current category, taken as the last history entry. The
	// gallery tab later uses this flag to decide which category text it shows.
	if (id == -1) {		// Icon selected
		int size = historyList.size();
		HistoryItem item = historyList.get(size - 1);
		item.setIconVisibility(View.VISIBLE);
    } else {
	    ROW_ID = id;
	    Bundle args = new Bundle();
	    args.putInt(SelectionPage.KEY_ROW_ID, id);
	    // New SelectionPage by "BranchListFragment" with given "id" as ROW_ID 
	    SelectionPage selectionPage = new SelectionPage();
	    selectionPage.setArguments(args);
	    // Replaces the whole content area with a fresh SelectionPage directly, without going
	    // through the tab listener.
	    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, selectionPage).commit();
	}
  }

  @Override
  // SelectionPage --> MainActivity
  public void onUpdateHistory(int row_id, String category) {
	Log.d(TAG, "onUpdateHistory("+row_id+")"); 
	int size = historyList.size();
    // Only a repeat of the last entry is skipped. With history rows [1, 5], reporting 5 again adds
    // nothing, which happens when a page is rebuilt for the same row. Reporting 1 gives [1, 5, 1].
    if (size > 0) {
		HistoryItem item = historyList.get(size - 1);
		Log.i(TAG, "item: "+item.toString());
		if (item.getRowId() == row_id) {
			return;
		}
	}
    // Restart becomes available once there is at least one history entry (and the menu exists).
    if (menuRestart != null) menuRestart.setEnabled(true);
	// New entries start with the icon hidden until onItemSelected(-1) marks them.
	HistoryItem item = new HistoryItem(row_id, category, View.INVISIBLE);
	historyList.add(item);
}

  @Override
  // SelectionPage --> MainActivity
  public void onUpdateGallery(int gallery_id) {
	Log.d(TAG, "onUpdateGallery("+gallery_id+")"); 
	// Tab index 1 is the gallery tab.
	final ActionBar.Tab tab = actionBar.getTabAt(1); 
    RelativeLayout view =(RelativeLayout) tab.getCustomView();
    TextView tv = (TextView) view.findViewById(R.id.title);
    GALLERY_ID = gallery_id;
    // Gallery id 0 switches the label to the no-gallery text in dark grey; any other id restores
    // the normal label in grey. White is used only while the tab is selected.
    if (gallery_id == 0) {
    	tv.setText(R.string.abs_no_gallery);
    	tv.setTextColor(Color.DKGRAY);
    }
    else {
    	tv.setText(R.string.abs_gallery);
    	tv.setTextColor(Color.GRAY);
    }
    tab.setCustomView(view);
  }
  
  @Override
  // HistoryPage --> HistoryAdapter --> MainActivity
  public void onHistoryItemSelected(int position) {
  	Log.d(TAG, "onHistoryItemSelected("+position+")"); 
  	// The position indexes historyList in the same order that HistoryPage displays it.
  	HistoryItem item = historyList.get(position);
  	ROW_ID = item.getRowId();
  	// adjust HistoryList
	int size = historyList.size();
	// Removes from the end down to position + 1 so the remaining indexes stay valid. With size 5
	// and position 2, indexes 4 and 3 are removed, leaving the chosen item last. onUpdateHistory
	// then sees the same row id at the end and does not add it again.
	for (int i = size - 1; i > position; i--) {
		historyList.remove(i);
	}
    historyList.trimToSize();
   	if (actionBar.getSelectedTab() != actionBar.getTabAt(0))
   		actionBar.selectTab(actionBar.getTabAt(0));
   	else
    	onItemSelected(ROW_ID);
  }

  @Override
  public void onBackPressed() {
	Log.d(TAG, "onBackPressed"); 
    int size = historyList.size();
	// Back steps to the previous history entry: with 3 entries it calls onHistoryItemSelected(1),
	// dropping the last one. With one or no entries the activity finishes.
	if (size > 1)  onHistoryItemSelected(size - 2);
	else   		   finish();
  }

  private class MyTabListener implements ActionBar.TabListener {

	@Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	Log.d(TAG, "onTabSelected("+tab.getPosition()+")"); 
  	  	// Without a readable database no fragment is placed for any tab.
  	  	if (!dbOK) return;
   	  	Bundle args = new Bundle();
	    switch (tab.getPosition()) {
	      case 0:
			    // SelectionPage by Tab --> BranchListFragment
			    SelectionPage selectionPage = new SelectionPage();
			    args.putInt(SelectionPage.KEY_ROW_ID, ROW_ID);
			    selectionPage.setArguments(args);
		        ft.replace(android.R.id.content, selectionPage);
		        break;
	      case 1:
		        // RelativeLayout --> TextView --> Color
		        RelativeLayout view =(RelativeLayout) tab.getCustomView();
		        TextView tv = (TextView) view.findViewById(R.id.title);
		        // The selected gallery tab's title turns white; onTabUnselected restores grey or
		        // dark grey according to GALLERY_ID.
		        tv.setTextColor(Color.WHITE);
		        tab.setCustomView(view);
		        
		        String text = getResources().getString(R.string.no_gallery);
			    int size = historyList.size();
		        // A lone root entry never supplies text. The last entry's text is used only when
		        // its icon was marked visible; otherwise the no-gallery string is passed to
		        // GalleryPage.
		        if (size > 1) {
		        	HistoryItem item = historyList.get(size - 1);
					if (item.getIconVisibility() == View.VISIBLE) {
			        	text = item.getRowText();
		        	}
		        }
			    args.putInt(GalleryPage.KEY_GALLERY_ID, GALLERY_ID);
		        args.putString(DetailsFragment.KEY_CATEGORY, text);
				GalleryPage galleryPage = new GalleryPage();
			    galleryPage.setArguments(args);
				ft.replace(android.R.id.content, galleryPage);
		        break;
	      case 2:
			    // HistoryPage receives the live list, not a copy made here.
			    HistoryPage historyPage = new HistoryPage(historyList);
			    ft.replace(android.R.id.content, historyPage);
		        break;
	     }
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	Log.d(TAG, "onTabUnselected("+tab.getPosition()+")"); 
        if (tab.getPosition() == 1) {
        	// RelativeLayout --> TextView --> Color
            RelativeLayout view =(RelativeLayout) tab.getCustomView();
            TextView tv = (TextView) view.findViewById(R.id.title);
        	// Restores the same colours onUpdateGallery uses: grey for a positive gallery id, dark
        	// grey otherwise.
        	tv.setTextColor(GALLERY_ID>0 ? Color.GRAY : Color.DKGRAY);
            tab.setCustomView(view);
		}
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	Log.d(TAG, "onTabReselected("+tab.getPosition()+")"); 
    }
  }
  
  public void dlgAbout() {
	    LayoutInflater li = LayoutInflater.from(this);
	    View promptsView = li.inflate(R.layout.dlg_about, null);

	    PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    TextView tv = (TextView) promptsView.findViewById(R.id.app_version);
		    // Produces "app name V" followed by versionName, a dot, and versionCode.
		    String version = String.format("%s V%s.%d", getResources().getString(R.string.app_name),
		    										    pinfo.versionName, pinfo.versionCode);
		    tv.setText(version);
		    tv = (TextView) promptsView.findViewById(R.id.db_title);
		    tv.setText(DB_TITLE);
		    tv = (TextView) promptsView.findViewById(R.id.db_version);
		    version = String.format("%s: V%d.%d (%s)", getResources().getString(R.string.db_version),
		    											DB_VERSION_MAJOR, DB_VERSION_MINOR, DB_LANGUAGE);
		    tv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setView(promptsView);
		// The dialog cannot be cancelled by back or an outside touch. The OK listener does nothing
		// extra, since the positive button dismisses the dialog by itself.
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
			    }
			  });
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
  }

  /**
   * Shows a database error message under the err_database title; onCreate calls it before
   * returning on an open or query failure.
   */
  public void dlgAlert(String message) {
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setCancelable(false).setMessage(message)
	    		.setTitle(R.string.err_database)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
			    }
			  });
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
  }
}
