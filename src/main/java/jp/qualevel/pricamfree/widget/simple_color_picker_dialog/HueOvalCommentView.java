package jp.qualevel.pricamfree.widget.simple_color_picker_dialog;

import android.content.Context;

import jp.qualevel.android.widget.simple_color_picker_dialog.HueOvalView;

/**
 * Hue oval of SimpleColorPickerCommentDialog. Same as HueOvalView, but always opaque: that dialog
 * has no alpha control and shows alpha ff, so the initial colour's alpha is replaced by 0xff.
 * The listener interfaces are HueOvalView's (HueOvalCommentView.OnHueChangeListener names
 * HueOvalView.OnHueChangeListener).
 */
public class HueOvalCommentView extends HueOvalView {

	public HueOvalCommentView(Context context, OnHueChangeListener listener, int initialColor) {
		super(context, listener, initialColor | 0xff000000);
	}
}
