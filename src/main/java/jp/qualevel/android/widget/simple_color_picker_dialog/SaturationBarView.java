package jp.qualevel.android.widget.simple_color_picker_dialog;

import android.content.Context;

/**
 * Bar of saturation 0 to 1 at the current hue and brightness; a touch fires onSaturationChanged.
 */
public class SaturationBarView extends HSVBarView {

	public interface OnSaturationChangeListener {
		public void onSaturationChanged(float saturation);
	}

	private OnSaturationChangeListener mListener;

	public SaturationBarView(Context context) {
		super(context, HSV_INDEX_S);
	}

	public void setOnSaturationChangeListener(OnSaturationChangeListener listener) {
		mListener = listener;
	}

	@Override
	void onBarChanged(float value) {
		if (mListener != null) {
			mListener.onSaturationChanged(value);
		}
	}
}
