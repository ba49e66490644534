/*
 * Renders a list of HistoryItem into rowlayout rows, taking the label text from getRowText and the
 * icon visibility from getIconVisibility. getView inflates a fresh row on each call and records
 * its position, which getPosition returns.
 */
package eu.brarerex.android.taxonomfab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryArrayAdapter extends ArrayAdapter<HistoryItem> {

  private final Context context;
  private ArrayList<HistoryItem> values;
  private int position;

  public HistoryArrayAdapter(Context context, ArrayList<HistoryItem> objects) {
    super(context, R.layout.rowlayout, R.id.label, objects);
    this.context = context;
    this.values = objects;
  }

  public ArrayList<HistoryItem> getValues() {
    return values;
  }

  /**
   * Swaps only the list that getView reads; getCount still comes from ArrayAdapter, which keeps
   * the list given to the constructor.
   */
  public void setValues(ArrayList<HistoryItem> values) {
    this.values = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
    HistoryItem item = values.get(position);
    TextView textView = (TextView) rowView.findViewById(R.id.label);
    textView.setText(item.getRowText());

    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
    imageView.setVisibility(item.getIconVisibility());
    this.position = position;
    return rowView;
  }
  /**
   * Returns the last position passed to getView, which is not necessarily a selected or clicked
   * row.
   */
  public int getPosition() {
    return this.position;
  }
  public ArrayList<HistoryItem> getList() {
    return values;
  }
}
