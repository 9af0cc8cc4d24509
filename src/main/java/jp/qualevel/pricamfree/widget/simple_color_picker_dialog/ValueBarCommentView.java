/*
 * Subclass of ValueBarView that adds nothing; its constructor only forwards the context to the
 * superclass.
 */
package jp.qualevel.pricamfree.widget.simple_color_picker_dialog;

import android.content.Context;

import jp.qualevel.android.widget.simple_color_picker_dialog.ValueBarView;

/**
 * Brightness bar of SimpleColorPickerCommentDialog; identical to ValueBarView.
 */
public class ValueBarCommentView extends ValueBarView {

	public ValueBarCommentView(Context context) {
		super(context);
	}
}
