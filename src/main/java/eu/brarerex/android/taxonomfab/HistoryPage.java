/*
 * Shows the navigation history as a list and reports the tapped row to the hosting activity. The
 * listener is bound in onAttach, before any row can be clicked. The adapter is built from the
 * constructor's list only in onActivityCreated, once getActivity() gives a context.
 * onListItemClick then passes the tapped row's index straight on, so that index refers to the same
 * list.
 */
package eu.brarerex.android.taxonomfab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the navigation history through HistoryArrayAdapter and hands the chosen position to the
 * host activity, which must implement OnHistoryItemSelectedListener.
 */
public class HistoryPage extends ListFragment {

  private static final String TAG = HistoryPage.class.getSimpleName();
  private ArrayList<HistoryItem> historyList;

  /**
   * Set in onAttach. onListItemClick relies on it being non-null.
   */
  OnHistoryItemSelectedListener mListener;

  public interface OnHistoryItemSelectedListener {
    public void onHistoryItemSelected(int position);
  }

  public HistoryPage(ArrayList<HistoryItem> historyList) {
    this.historyList = historyList;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.d(TAG, "onAttach");
    try {
      mListener = (OnHistoryItemSelectedListener) activity;
    } catch (ClassCastException e) {
      // Rethrows with the activity's name, so the crash says which host lacks the interface.
      throw new ClassCastException(activity.toString()
          + " must implement OnHistoryItemSelectedListener interface");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");
    setListAdapter(new HistoryArrayAdapter(getActivity(), historyList));
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Log.d(TAG, "onListItemClick(" + position + ")");
    mListener.onHistoryItemSelected(position);
  }
}
