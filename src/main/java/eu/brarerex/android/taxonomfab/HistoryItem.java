/*
 * Holds one browsing-history entry: a category's database row id, its display text, and an
 * icon-visibility value. MainActivity keeps these in an ordered list and reads the visibility
 * value to choose the gallery tab's text.
 */
package eu.brarerex.android.taxonomfab;

public class HistoryItem {
	protected int     	row_id;
	protected String 	row_text;
	/**
	 * Holds a View visibility constant. MainActivity creates entries with View.INVISIBLE and sets
	 * View.VISIBLE when the icon of the current category is selected.
	 */
	protected int     	icon_visibility;

    public HistoryItem(int row_id, String text, int iVisibility) {
    	this.row_id     = row_id;
        this.row_text   = text;
        this.icon_visibility= iVisibility;
    }

    public void setRowText(String text) {
    	row_text = text;
    }

    public String getRowText() {
        return row_text;
    }

    public void setRowId(int row_id) {
    	this.row_id = row_id;
    }

    public int getRowId() {
        return row_id;
    }

    public int getIconVisibility() {
        return icon_visibility;
    }

    public void setIconVisibility(int v) {
        this.icon_visibility = v;
    }
    
    @Override
    public String toString() {
    	return String.format("row_id: %d|row_text: %s", row_id, row_text);
    }
}
