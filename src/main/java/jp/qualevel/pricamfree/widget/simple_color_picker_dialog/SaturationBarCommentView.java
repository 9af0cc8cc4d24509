/*
 * Subclass of SaturationBarView that adds nothing; its constructor passes the context straight to
 * the superclass.
 */
package jp.qualevel.pricamfree.widget.simple_color_picker_dialog;

import android.content.Context;

import jp.qualevel.android.widget.simple_color_picker_dialog.SaturationBarView;

/**
 * Saturation bar of SimpleColorPickerCommentDialog; identical to SaturationBarView.
 */
public class SaturationBarCommentView extends SaturationBarView {

	public SaturationBarCommentView(Context context) {
		super(context);
	}
}
