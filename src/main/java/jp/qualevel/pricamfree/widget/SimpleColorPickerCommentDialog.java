/*
 * A dialog that picks a color by hue, saturation and brightness. It keeps one HSV array, seeded
 * from the initial color, and hands it to a saturation bar, a value bar and a hue oval. Each
 * change callback writes one component, pushes the array to the other views, and refreshes the
 * percentage labels and the ARGB hex label. The views are built in onCreate, and every window
 * focus change replays all three components to resync them. A color selected in the oval closes
 * the dialog and goes to the optional OnColorChangedListener.
 */
package jp.qualevel.pricamfree.widget;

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
import android.widget.TextView;

import jp.qualevel.pricamfree.widget.simple_color_picker_dialog.HueOvalCommentView;
import jp.qualevel.pricamfree.widget.simple_color_picker_dialog.SaturationBarCommentView;
import jp.qualevel.pricamfree.widget.simple_color_picker_dialog.ValueBarCommentView;

/**
 * The dialog registers itself as the listener on each child view, so all edits pass through the
 * callbacks below.
 */
public class SimpleColorPickerCommentDialog extends Dialog
  implements SaturationBarCommentView.OnSaturationChangeListener,
             ValueBarCommentView.OnValueChangeListener,
             HueOvalCommentView.OnHueChangeListener,
             HueOvalCommentView.OnColorSelectedListener {

    private static final int HSV_INDEX_H = 0;
    private static final int HSV_INDEX_S = 1;
    private static final int HSV_INDEX_V = 2;

    private TextView mPickColorTextView;

    private TextView mSaturationTextView;
    private SaturationBarCommentView mSaturationBarView;

    private TextView mValueTextView;
    private ValueBarCommentView mValueBarView;

    private HueOvalCommentView mHueOvalView;

    /**
     * Hue is in degrees from 0 to below 360, while saturation and value run from 0 to 1. The
     * constructor overwrites this default from the initial color.
     */
    private float[] mHSV = {
        0, 1, 1
    };
    /**
     * Only printed as the first byte of the hex label; nothing here changes it from 255.
     */
    private int mAlpha = 255;
    private int mMinAlpha = 0;

    /**
     * Field initialisers run after super(context), so getContext inside dipToPixel already works
     * here.
     */
    final int BAR_WIDTH = dipToPixel(250.0f);
    final int BAR_HEIGHT = dipToPixel(30f);
    final int SEEK_BAR_WIDTH = dipToPixel(250f);
    final int HUE_WIDTH = dipToPixel(190f);
    final int HUE_HEIGHT = dipToPixel(190f);
    final float LABEL_TEXT_SIZE = 15f;

    private final int DP2 = dipToPixel(2f);
    private final int DP5 = dipToPixel(5f);
    private final int DP8 = dipToPixel(8f);
    private final int DP10 = dipToPixel(10f);

    /**
     * Passed to the hue oval when it is built in onCreate. setColor also updates mHSV, which the
     * bars and labels pick up on the next focus change.
     */
    private int mInitialColor;

    public interface OnColorChangedListener {
        public void onColorChanged(int color);
    }

    private OnColorChangedListener mOnColorChangedListener;

    public SimpleColorPickerCommentDialog(Context context,
                                          OnColorChangedListener listener, int initialColor) {
        super(context);
        mInitialColor = initialColor;
        mOnColorChangedListener = listener;

        // colorToHSV ignores the alpha byte of the initial color.
        Color.colorToHSV(mInitialColor, mHSV);
    }

    /**
     * Without a listener, a selection only dismisses the dialog until setOnColorChangedListener
     * supplies one.
     */
    public SimpleColorPickerCommentDialog(Context context, int initialColor) {
        this(context, null, initialColor);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, mHSV);
        mInitialColor = color;
    }

    private Display getDisplay() {
        WindowManager wm = (WindowManager)getContext()
                           .getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay();
    }

    /**
     * Rounds by adding 0.5 and truncating: 250 dp at density 1.5 gives 375.5, truncated to 375; 5
     * dp gives 8.
     */
    private int dipToPixel(float dip) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float scale = dm.density;

        return ((int) (dip * scale + 0.5));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setViews();

        setTitle("- Pick Color -");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        onHueChanged(mHSV[HSV_INDEX_H]);
        onSaturationChanged(mHSV[HSV_INDEX_S]);
        onValueChanged(mHSV[HSV_INDEX_V]);
    }

    /**
     * The order of these calls sets the vertical order: hex label, divider, saturation, value,
     * then the hue oval.
     */
    private void setViews() {
        Context context = getContext();
        Display display = getDisplay();

        // Create layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                   display.getWidth(),
                                   display.getHeight()));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        // TextView of a pick color.
        setPickColorTextView(layout);

        // Create horizontal divider.
        setDivider(layout);

        // Set Saturation Views.
        setSaturationLayout(layout);

        // Set Value Views.
        setValueLayout(layout);

        // Set Hue Views.
        setHueLayout(layout);

        // Set layout to dialog.
        setContentView(layout);
    }

    private void setPickColorTextView(LinearLayout parent) {
        mPickColorTextView = new TextView(getContext());
        mPickColorTextView.setTextSize(16f);
        mPickColorTextView.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(DP5, 0, 0, DP2);

        parent.addView(mPickColorTextView, params);

        // Needs mPickColorTextView to be assigned just above, because the update writes into it.
        updatePickColorText();
    }

    private void setDivider(LinearLayout parentLayout) {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(DP10, 0, DP10, DP5);
        imageView.setImageResource(android.R.drawable.divider_horizontal_dark);
        imageView.setScaleType(ScaleType.FIT_XY);
        parentLayout.addView(imageView, params);
    }

    private void setHueLayout(LinearLayout parentLayout) {
        Context context = getContext();
        Display display = getDisplay();

        // Create Layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                   display.getWidth(),
                                   LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Create Hue Oval View.
        mHueOvalView = new HueOvalCommentView(context, this, mInitialColor);

        mHueOvalView.setOnColorSelectedListener(this);

        // Set size params.
        LinearLayout.LayoutParams hueOvalViewParams =
            new LinearLayout.LayoutParams(HUE_WIDTH, HUE_HEIGHT);

        layout.addView(mHueOvalView, hueOvalViewParams);

        parentLayout.addView(layout);
    }

    private void setSaturationLayout(LinearLayout parentLayout) {
        Context context = getContext();

        // Create Layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                   LinearLayout.LayoutParams.WRAP_CONTENT,
                                   LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.LEFT);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Create Text View of Saturation.
        mSaturationTextView = new TextView(context);
        mSaturationTextView.setTextSize(LABEL_TEXT_SIZE);
        mSaturationTextView.setTextColor(Color.WHITE);

        // Set margin params.
        LinearLayout.LayoutParams saturationTextParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                          LinearLayout.LayoutParams.WRAP_CONTENT);

        saturationTextParams.setMargins(0, 0, 0, DP2);

        // Update Saturation Text View.
        updateSaturationText();

        layout.addView(mSaturationTextView, saturationTextParams);

        // Create Saturation Bar View.
        mSaturationBarView = new SaturationBarCommentView(context);

        mSaturationBarView.setOnSaturationChangeListener(this);
        // Gives the bar the current HSV before the first focus change replays it.
        mSaturationBarView.setHSV(mHSV);

        // Set margin params.
        LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(BAR_WIDTH, BAR_HEIGHT);

        barParams.setMargins(0, 0, 0, DP5);

        barParams.gravity = Gravity.CENTER;

        layout.addView(mSaturationBarView, barParams);

        parentLayout.addView(layout);
    }

    private void setValueLayout(LinearLayout parentLayout) {
        Context context = getContext();

        // Create Layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                   LinearLayout.LayoutParams.WRAP_CONTENT,
                                   LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.LEFT);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Create Text View of Value.
        mValueTextView = new TextView(context);
        mValueTextView.setTextSize(LABEL_TEXT_SIZE);
        mValueTextView.setTextColor(Color.WHITE);

        // Set margin params.
        LinearLayout.LayoutParams valueTextParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        valueTextParams.setMargins(0, 0, 0, DP2);

        // Update Value Text view.
        updateValueText();

        layout.addView(mValueTextView, valueTextParams);

        // Create Value Bar View.
        mValueBarView = new ValueBarCommentView(context);

        mValueBarView.setOnValueChangeListener(this);
        mValueBarView.setHSV(mHSV);

        // Set margin params.
        LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(BAR_WIDTH, BAR_HEIGHT);

        barParams.setMargins(0, 0, 0, DP5);

        layout.addView(mValueBarView, barParams);

        parentLayout.addView(layout);
    }

    /**
     * The percentage is truncated, so a value of 0.756 is shown as 75.
     */
    private void updateValueText() {
        mValueTextView.setText("brightness: "
                               + (int) (mHSV[HSV_INDEX_V] * 100));

        mValueTextView.invalidate();
    }

    private void updateSaturationText() {
        mSaturationTextView.setText("saturation: "
                                    + (int) (mHSV[HSV_INDEX_S] * 100));
        mSaturationTextView.invalidate();
    }

    private void updatePickColorText() {
        int color = Color.HSVToColor(mHSV);
        // Prints alpha then red, green and blue as two lowercase hex digits each. HSV (0, 1, 1)
        // with alpha 255 gives "#ffff0000".
        String strARGB = String.format("#%02x%02x%02x%02x",
                                       mAlpha, Color.red(color),
                                       Color.green(color),
                                       Color.blue(color));

        mPickColorTextView.setText(strARGB);
        mPickColorTextView.invalidate();
    }

    @Override
    public void onSaturationChanged(float saturation) {
        mHSV[HSV_INDEX_S] = saturation;

        mHueOvalView.setHSV(mHSV);
        mHueOvalView.invalidate();

        mValueBarView.setHSV(mHSV);
        mValueBarView.invalidate();

        updateSaturationText();
        updatePickColorText();
    }

    @Override
    public void onHueChanged(float hue) {
        mHSV[HSV_INDEX_H] = hue;

        mSaturationBarView.setHSV(mHSV);
        mSaturationBarView.invalidate();

        updateSaturationText();

        mValueBarView.setHSV(mHSV);
        mValueBarView.invalidate();

        updateValueText();

        updatePickColorText();
    }

    @Override
    public void onValueChanged(float value) {
        mHSV[HSV_INDEX_V] = value;

        mHueOvalView.setHSV(mHSV);
        mHueOvalView.invalidate();

        mSaturationBarView.setHSV(mHSV);
        mSaturationBarView.invalidate();

        updateValueText();
        updatePickColorText();
    }

    @Override
    public void onColorSelected(int color) {
        this.dismiss();

        if (mOnColorChangedListener != null)
            mOnColorChangedListener.onColorChanged(color);
    }
}
