/*
 * Shows a dialog for picking a color, held as an HSV triple in mHSV plus a separate alpha value,
 * which the user edits with a hue oval, saturation and brightness bars and an alpha seek bar. Each
 * control reports a change through a listener method on the dialog. That method writes into mHSV,
 * passes the array to the other views and refreshes the labels, so every control draws against the
 * current color. The views are built in onCreate and filled from the stored state each time window
 * focus changes, while the constructor and setColor only set that state. Picking a color in the
 * oval dismisses the dialog and passes that color to the optional OnColorChangedListener.
 */
package jp.qualevel.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.qualevel.android.widget.simple_color_picker_dialog.HueOvalView;
import jp.qualevel.android.widget.simple_color_picker_dialog.SaturationBarView;
import jp.qualevel.android.widget.simple_color_picker_dialog.ValueBarView;

public class SimpleColorPickerDialog extends Dialog
implements SaturationBarView.OnSaturationChangeListener, ValueBarView.OnValueChangeListener,
HueOvalView.OnHueChangeListener, HueOvalView.OnColorSelectedListener {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	/**
	 * Positions in the float[3] filled by Color.colorToHSV: hue in degrees 0 to 360, and
	 * saturation and value each 0 to 1.
	 */
	private static final int HSV_INDEX_H = 0;
	private static final int HSV_INDEX_S = 1;
	private static final int HSV_INDEX_V = 2;

	private int mInitialColor;

	private HueOvalView mHueOvalView;
	private ValueBarView mValueBarView;
	private SaturationBarView mSaturationBarView;

	private OnColorChangedListener mOnColorChangedListener;

	/**
	 * Shared current color without alpha, written by the change callbacks and handed to the bar
	 * and oval views through setHSV.
	 */
	private float mHSV[] = {0.0f, 1.0f, 1.0f};
	private int mAlpha = 0xff;
	/**
	 * Lowest alpha the seek bar may settle on, 0 by default, so any alpha is allowed until
	 * setMinAlpha raises it.
	 */
	private int mMinAlpha = 0x00;
	private SeekBar mAlphaSeekBar;

	private TextView mAlphaTextView;
	private TextView mPickColorTextView;
	private TextView mSaturationTextView;
	private TextView mValueTextView;

	/**
	 * These initializers call getContext(), which works because instance fields are initialized
	 * after the super(context) call in the constructor has returned.
	 */
	final int BAR_WIDTH = dipToPixel(250);
	final int BAR_HEIGHT = dipToPixel(30);
	final int SEEK_BAR_WIDTH = dipToPixel(250);
	final int HUE_WIDTH = dipToPixel(190);
	final int HUE_HEIGHT = dipToPixel(190);
	final float LABEL_TEXT_SIZE = 15.0f;

	private final int DP2 = dipToPixel(2);
	private final int DP5 = dipToPixel(5);
	private final int DP8 = dipToPixel(8);
	private final int DP10 = dipToPixel(10);

	public SimpleColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);

		mInitialColor = initialColor;
		mOnColorChangedListener = listener;
		// Splits the initial ARGB color into mHSV and keeps its alpha channel apart, because HSV
		// holds no alpha.
		Color.colorToHSV(mInitialColor, mHSV);
		mAlpha = Color.alpha(initialColor);
	}

	public SimpleColorPickerDialog(Context context, int initialColor) {
		this(context, null, initialColor);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.mOnColorChangedListener = listener;
	}

	/**
	 * Values outside 0 to 255 are ignored and the previous floor is kept. The floor is applied
	 * only when the seek bar reports a progress change, not to mAlpha as already stored.
	 */
	public void setMinAlpha(int min) {
		if (min >= 0 && min <= 255) {
			this.mMinAlpha = min;
		}
	}

	/**
	 * Sets only the stored state. The bars, texts and alpha bar pick it up in the next
	 * onWindowFocusChanged, and the hue oval receives mInitialColor only when it is created in
	 * setHueLayout.
	 */
	public void setColor(int color) {
		this.mAlpha = Color.alpha(color);
		Color.colorToHSV(color, this.mHSV);
		this.mInitialColor = color;
	}

	private Display getDisplay() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * Converts density-independent pixels to pixels and rounds to the nearest value, e.g. 5 dp at
	 * density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
	 */
	private int dipToPixel(float dip) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		final float scale = dm.density;
		return (int)(dip * scale + 0.5);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setViews();
		this.setTitle("- Pick Color -");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Replays the stored hue, saturation and value through the change callbacks so each view
		// and label gets the current color. This runs whether focus is gained or lost, and it
		// needs the views that onCreate built.
		this.onHueChanged(this.mHSV[HSV_INDEX_H]);
		this.onSaturationChanged(this.mHSV[HSV_INDEX_S]);
		this.onValueChanged(this.mHSV[HSV_INDEX_V]);
		// Setting the progress runs the seek bar listener, which clamps to mMinAlpha and updates
		// the oval alpha and the hex text.
		this.mAlphaSeekBar.setProgress(this.mAlpha);
		this.updateAlphaText();
	}

	private void setViews() {

		Context context = getContext();
		Display display = getDisplay();

		// フルスクリーン ==============================
		LinearLayout layout = new LinearLayout(context);
		// The root is sized to the full display width and height, and its children are centered.
		layout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(), display.getHeight()));
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		{
			// Pick Color Text
			this.setPickColorTextView(layout);

			// Divider
			this.setDivider(layout);

			// (label)Saturation - bar
			this.setSaturationLayout(layout);

			// (label)Value - bar 
			this.setValueLayout(layout);

			// Hue - oval
			this.setHueLayout(layout);

			// Alpha - seek bar
			this.setAlphaBarLayout(layout);
		}
		//==============================================
		this.setContentView(layout);
	}

	/**
	 *
	 * Pick Color Text
	 *
	 * @param parent
	 */
	private void setPickColorTextView(LinearLayout parent) {
		this.mPickColorTextView = new TextView(this.getContext());
		this.mPickColorTextView.setTextSize(16);
		this.mPickColorTextView.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(this.DP5, 0, 0, this.DP2);
		parent.addView(this.mPickColorTextView, params);
		// Fills the text at once from mHSV and mAlpha, so the label shows the starting color
		// before any control reports a change.
		this.updatePickColorText();
	}

	private void setDivider(LinearLayout parentLayout) {
		// Divider ==============================
		ImageView imageView = new ImageView(this.getContext());
		LinearLayout.LayoutParams params
		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(this.DP10, 0, this.DP10, this.DP5);
		imageView.setImageResource(android.R.drawable.divider_horizontal_dark);
		// FIT_XY stretches the divider drawable across the full width between the 10 dp side
		// margins.
		imageView.setScaleType(ScaleType.FIT_XY);
		parentLayout.addView(imageView, params);
		//=====================================
	}

	/**
	 * 
	 * Hue - oval
	 * 
	 * @param parentLayout
	 */
	private void setHueLayout(LinearLayout parentLayout) {

		Context context = this.getContext();
		Display display = this.getDisplay();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		{ //layout
			// (view)Hue - oval
			this.mHueOvalView = new HueOvalView(context, this, this.mInitialColor);
			this.mHueOvalView.setOnColorSelectedListener(this);
			LinearLayout.LayoutParams hueOvalViewParams = new LinearLayout.LayoutParams(this.HUE_WIDTH, this.HUE_HEIGHT);
			layout.addView(this.mHueOvalView, hueOvalViewParams);
		}
		parentLayout.addView(layout);
	}

	/**
	 * 
	 * (label)Saturation - bar
	 * 
	 * @param parentLayout
	 */
	private void setSaturationLayout(LinearLayout parentLayout) {

		Context context = this.getContext();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		layout.setOrientation(LinearLayout.VERTICAL);
		{ //layout
			// (label)Saturation - text view
			this.mSaturationTextView = new TextView(context);
			this.mSaturationTextView.setTextSize(this.LABEL_TEXT_SIZE);
			this.mSaturationTextView.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams saturationTextParams
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			saturationTextParams.setMargins(0, 0, 0, this.DP2);
			this.updateSaturationText();
			layout.addView(this.mSaturationTextView, saturationTextParams);

			// (view)Saturation - bar
			this.mSaturationBarView = new SaturationBarView(context);
			this.mSaturationBarView.setOnSaturationChangeListener(this);
			// Passes the shared color so the bar draws against the current hue and value.
			this.mSaturationBarView.setHSV(this.mHSV);
			LinearLayout.LayoutParams barParams
			= new LinearLayout.LayoutParams(this.BAR_WIDTH, this.BAR_HEIGHT);
			barParams.setMargins(0, 0, 0, this.DP5);
			barParams.gravity = Gravity.CENTER;
			layout.addView(this.mSaturationBarView, barParams);
		}
		parentLayout.addView(layout);
	}

	/**
	 * 
	 * (label)Value - bar
	 * 
	 * @param parentLayout
	 */
	private void setValueLayout(LinearLayout parentLayout) {

		Context context = this.getContext();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		layout.setOrientation(LinearLayout.VERTICAL);
		{
			// (label)Value - text view
			this.mValueTextView = new TextView(context);
			this.mValueTextView.setTextSize(this.LABEL_TEXT_SIZE);
			this.mValueTextView.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams valueTextParams
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			valueTextParams.setMargins(0, 0, 0, this.DP2);
			this.updateValueText();
			layout.addView(this.mValueTextView, valueTextParams);

			// (view)Value - bar
			this.mValueBarView = new ValueBarView(context);
			this.mValueBarView.setOnValueChangeListener(this);
			this.mValueBarView.setHSV(this.mHSV);
			LinearLayout.LayoutParams barParams
			= new LinearLayout.LayoutParams(this.BAR_WIDTH, this.BAR_HEIGHT);
			barParams.setMargins(0, 0, 0, this.DP5);
			layout.addView(this.mValueBarView, barParams);
		}
		parentLayout.addView(layout);
	}

	/**
	 * 
	 * Alpha - bar
	 * 
	 * @param parentLayout
	 */
	private void setAlphaBarLayout(LinearLayout parentLayout) {

		Context context = this.getContext();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		{
			// The container is attached before its children are added, so it sits last in the
			// parent, below the hue oval.
			parentLayout.addView(layout);

			// (label)Alpha - text view
			this.mAlphaTextView = new TextView(context);
			this.mAlphaTextView.setTextSize(this.LABEL_TEXT_SIZE);
			this.mAlphaTextView.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams textParams
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0, 0, 0, this.DP2);
			this.updateAlphaText();
			layout.addView(this.mAlphaTextView, textParams);

			// (view)Alpha - seek bar
			this.mAlphaSeekBar = new SeekBar(context);
			this.mAlphaSeekBar.setMax(255);
			// Progress is set before the listener is attached, so this first value does not run
			// the clamping callback.
			this.mAlphaSeekBar.setProgress(this.mAlpha);
			this.mAlphaSeekBar.setPadding(0, 0, this.DP8, 0);
			this.mAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {} //No-op

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {} //No-op

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// keep progress within mMinAlpha..255
					if (progress < SimpleColorPickerDialog.this.mMinAlpha) {
						progress = SimpleColorPickerDialog.this.mMinAlpha;
					}
					if (progress > 255) progress = 255;
					// When the value was clamped, this call fires the callback again with the
					// floor value, which passes through unchanged.
					seekBar.setProgress(progress);
					SimpleColorPickerDialog.this.mAlpha = progress;
					SimpleColorPickerDialog.this.mHueOvalView.setAlpha(SimpleColorPickerDialog.this.mAlpha);
					SimpleColorPickerDialog.this.updateAlphaText();
					SimpleColorPickerDialog.this.updatePickColorText();
				}
			});
			LinearLayout.LayoutParams alphaSeekBarParams
			= new LinearLayout.LayoutParams(this.SEEK_BAR_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
			alphaSeekBarParams.setMargins(0, 0, 0, this.DP10);
			layout.addView(this.mAlphaSeekBar, alphaSeekBarParams);
		}
	}

	private void updateValueText() {
		// Scales value from 0 to 1 into a whole percentage by truncating, e.g. 0.999 shows 99 and
		// 0.5 shows 50.
		this.mValueTextView.setText("brightness: " + (int)(mHSV[HSV_INDEX_V] * 100));
		this.mValueTextView.invalidate();
	}

	private void updateSaturationText() {
		this.mSaturationTextView.setText("saturation: " + (int)(mHSV[HSV_INDEX_S] * 100));
		this.mSaturationTextView.invalidate();
	}

	private void updateAlphaText() {
		this.mAlphaTextView.setText("alpha: " + this.mAlpha);
		this.mAlphaTextView.invalidate();
	}

	private void updatePickColorText() {
		// HSVToColor gives an opaque color, so the alpha byte in the string comes from mAlpha
		// instead. Example: alpha 128 with hue 0, saturation 1, value 1 gives "#80ff0000" in
		// lowercase hex.
		int color = Color.HSVToColor(mHSV);
		String strARGB = String.format("#%02x%02x%02x%02x", this.mAlpha, Color.red(color), Color.green(color), Color.blue(color));
		this.mPickColorTextView.setText(strARGB);
		this.mPickColorTextView.invalidate();
	}


	@Override
	public void onSaturationChanged(float saturation) {
		// The saturation bar reported this value itself, so only the oval, the value bar and the
		// texts are refreshed.
		this.mHSV[HSV_INDEX_S] = saturation;
		this.mHueOvalView.setHSV(mHSV);
		this.mHueOvalView.invalidate();
		this.mValueBarView.setHSV(mHSV);
		this.mValueBarView.invalidate();
		this.updateSaturationText();
		this.updatePickColorText();
	}

	@Override
	public void onHueChanged(float hue) {
		// A hue change alters the colors drawn in both bars, so both are given the new array and
		// both labels are rewritten.
		this.mHSV[HSV_INDEX_H] = hue;
		this.mSaturationBarView.setHSV(this.mHSV);
		this.mSaturationBarView.invalidate();
		this.updateSaturationText();
		this.mValueBarView.setHSV(this.mHSV);
		this.mValueBarView.invalidate();
		this.updateValueText();
		this.updatePickColorText();
	}

	@Override
	public void onValueChanged(float value) {
		// Mirrors onSaturationChanged: the value bar reported the change, so the oval and the
		// saturation bar are redrawn.
		this.mHSV[HSV_INDEX_V] = value;
		this.mHueOvalView.setHSV(this.mHSV);
		this.mHueOvalView.invalidate();
		this.mSaturationBarView.setHSV(this.mHSV);
		this.mSaturationBarView.invalidate();
		this.updateValueText();
		this.updatePickColorText();
	}

	@Override
	public void onColorSelected(int color) {
		// Dismisses before notifying, then passes the color exactly as the oval reports it, not
		// rebuilt from mHSV or mAlpha. With no listener set, the dialog just closes.
		dismiss();

		if (this.mOnColorChangedListener != null) {
			this.mOnColorChangedListener.onColorChanged(color);
		}
	}

}
