/*
 * Mutable holder for a label's text plus highlighted and checked flags; both flags start false and
 * the text starts null.
 */
package com.lornelix.map;

class LabelInfo {
	private CharSequence text;
	private boolean highlighted;
	private boolean checked;
	
	public void setText(CharSequence text) {
		this.text = text;
	}
	
	public CharSequence getText() {
		return text;
	}
	
	public void setHighlighted(boolean mode) {
		highlighted = mode;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public void setChecked(boolean mode) {
		checked = mode;
	}
	
	public boolean isChecked() {
		return checked;
	}
}
