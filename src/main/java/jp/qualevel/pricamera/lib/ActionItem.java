package jp.qualevel.pricamera.lib;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One entry of a QuickAction: an icon, a title and what tapping it does. It holds no view, so
 * the same item can be added to any number of QuickActions; each QuickAction builds its own row.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private OnClickListener listener;

	public ActionItem() {
	}

	/**
	 * Sets the text of the row. null leaves the row without text.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	String getTitle() {
		return title;
	}

	/**
	 * Sets the picture left of the title. null leaves the row without a picture (the callers pass
	 * null when their screen ends, to let go of the drawable).
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	Drawable getIcon() {
		return icon;
	}

	/**
	 * Sets what runs when the row is tapped. The listener gets the row view.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	OnClickListener getListener() {
		return listener;
	}
}
