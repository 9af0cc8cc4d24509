package jp.qualevel.android.widget.simple_color_picker_dialog;

import android.content.Context;

/**
 * Bar of brightness 0 (black) to 1 at the current hue and saturation; a touch fires onValueChanged.
 */
public class ValueBarView extends HSVBarView {

	public interface OnValueChangeListener {
		public void onValueChanged(float value);
	}

	private OnValueChangeListener mListener;

	public ValueBarView(Context context) {
		super(context, HSV_INDEX_V);
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	@Override
	void onBarChanged(float value) {
		if (mListener != null) {
			mListener.onValueChanged(value);
		}
	}
}
