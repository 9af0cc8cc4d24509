/*
 * Edits one text-drawing configuration: gradient start and end colours, outline colour, font size,
 * outline width and the text itself, with a live preview. The configuration comes from the
 * caller's "drawTextConfig" extra, or a default is built, and it is held in one TextDataManager.
 * Every listener writes into that object and then redraws the preview. The preset grid overwrites
 * it with a preset's values but keeps the typed text. On OK, non-empty text sends the same object
 * back under the same key with RESULT_OK.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import jp.qualevel.android.widget.SimpleColorPickerDialog;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.textview.PreviewTextView;
import jp.qualevel.pricamfree.util.DisplayUtil;
import jp.qualevel.pricamfree.util.TextBitmapFactory;
import jp.qualevel.pricamfree.util.TextColorSet;

/**
 * テキスト入力・編集画面
 */
public class InputTextActivity extends Activity{

	private EditText mEditInputText; 
	private PreviewTextView mPreviewText;
	private ImageButton mBtnTextStartColor;
	private ImageButton mBtnTextEndColor;
	private ImageButton mBtnTextOutlineColor;
	/**
	 * The single configuration that every listener mutates and the preview renders; it is the
	 * object returned to the caller on OK.
	 */
	private TextDataManager mDrawTextConfig;
	/**
	 * Screen density, read in onCreate before initViews so the preset adapter can pass it to each
	 * preset's TextDataManager.
	 */
	private float density;
	private SimpleColorPickerDialog mStartColorDialog;
	private SimpleColorPickerDialog mEndColorDialog;
	private SimpleColorPickerDialog mOutlineColorDialog;
	private TextView mTextSizeTextView;
	private SeekBar mTextSizeSeekBar;
	/**
	 * Lower clamp for the font-size seek bar; progress values below it are raised to it.
	 */
	private final int MIN_TEXT_SIZE = 20;
	/**
	 * Lower clamp for the outline-width seek bar.
	 */
	private final int MIN_TEXT_OUTLINE_WIDTH = 2;
	private TextView mOutlineWidthTextView;
	private SeekBar mTextOutlineSeekBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//TITLEを消す（OVERWRAPを有効にする）
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//FullSCREEN
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//ソフトウェアキーボードの自動起動を禁止
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.input_text);
		density = getBaseContext().getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		// A missing extra or a value absent under the key leaves the field null, which falls
		// through to the default below.
		if(intent != null && intent.getExtras() != null){
			//呼び出し元から受け取った設定値
			mDrawTextConfig = (TextDataManager)intent.getExtras().get("drawTextConfig");
		}

		// Default colours are opaque ARGB values; the outline width is left at whatever
		// TextDataManager sets by default.
		if(mDrawTextConfig == null){
			//デフォルトの設定値を作成する
			mDrawTextConfig = new TextDataManager(density);
			TextColorSet colorSet = new TextColorSet();
			colorSet.setGradientStartColor(0xFFF5EB1B);
			colorSet.setGradientEndColor(0xFFFF0000);
			colorSet.setOutlineColor(0xFF02009D);
			mDrawTextConfig.setTextColorSet(colorSet);			
			// A new config starts at size 60; a config from the caller keeps its own size.
			mDrawTextConfig.setTextSize(60f);
		}

		// Must run after the configuration exists, because every init step reads mDrawTextConfig.
		initViews();
	}

	/**
	 * Swatches are drawn here rather than in onCreate because the buttons have no size until
	 * layout, and Bitmap.createBitmap rejects a zero width or height. This runs on every focus
	 * change, for example when a colour dialog closes, and redraws all three from the
	 * configuration.
	 */
	@Override
	public void  onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		//スタートカラー・エンドカラーを設定する
		TextColorSet textColors = mDrawTextConfig.getTextColorSet();
		drawSelectColor(mBtnTextStartColor, textColors.getGradientStartColor());
		drawSelectColor(mBtnTextEndColor, textColors.getGradientEndColor());
		drawSelectColor(mBtnTextOutlineColor, textColors.getOutlineColor());
	}

	/**
	 * 選択されたカラーを表示する
	 * @param button
	 */
	private void drawSelectColor(ImageButton button, int color){
		// The bitmap matches the button's current size, so this must be called after layout.
		final int w = button.getWidth();
		final int h = button.getHeight();
		//円を描画する
		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		// Clears to transparent so only the circle is visible on the button.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		p.setStyle(Style.FILL);
		// The radius is 80% of half the width; for a 100x60 button the circle is centred at (50,
		// 30) with radius 40.
		canvas.drawCircle(((float)w)/2, ((float)h)/2, ((float)w)/2*0.8f, p);
		button.setImageBitmap(bmp);
	}

	/**
	 * Dialogs are created before the buttons that show them, and the preview is looked up last.
	 * Listeners that touch mPreviewText only fire on later user input.
	 */
	private void initViews(){
		//カラー選択ダイアログ
		initColorPickerDialog();
		//カラーボタンを設定する
		initColorButtons();
		
		//上部のカラープリセットを表示する
		initGridView();

		//決定ボタン
		Button btnOK = (Button)findViewById(R.id.btn_ok);
		// Empty text keeps the screen open with an alert; otherwise the activity finishes and
		// returns the configuration.
		btnOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//文字列が未入力の場合、アラートを表示する
				if(mEditInputText.getText() == null || mEditInputText.getText().toString().length() == 0){
					//アラートを返す
					AlertDialog.Builder builder = new AlertDialog.Builder(InputTextActivity.this);
					builder.setMessage(R.string.msg_input_text);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
					return;
				}
				//設定値をIntentにセットして、呼び出し元へ返す
				Intent intent = new Intent();
				// Uses the same key that onCreate reads, so the result can be passed straight back
				// into this screen.
				intent.putExtra("drawTextConfig", mDrawTextConfig);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		//テキスト入力エディットテキスト
		mEditInputText = (EditText)findViewById(R.id.edit_input_text);
		// Set before the watcher is attached, so no change callback runs while mPreviewText is
		// still unassigned.
		if(mDrawTextConfig.getText() != null && mDrawTextConfig.getText().length() > 0){
			mEditInputText.setText(mDrawTextConfig.getText());
		}
		// Only the Done action is handled: it pushes the text to the preview, hides the keyboard
		// and consumes the event.
		mEditInputText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					//テキスト・フィールドを変更する
					updatePreviewTextFromEditText();
					//ソフトウェアキーボードを閉じる
					InputMethodManager inputMethodManager = (InputMethodManager) InputTextActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v
							.getWindowToken(), 0);
					result = true;
					break;
				}
				// Returning false for other actions leaves them to the default editor handling.
				return result;
			}
		});
		// From here on, each edit copies the text into the configuration and the preview.
		mEditInputText.addTextChangedListener(new InputTextWatcher(this));

		//テキストサイズ、アウトラインの幅
		initSeekBars();
		
		//プレビューテキスト
		mPreviewText = (PreviewTextView)findViewById(R.id.preview_text);
		mPreviewText.setBackgroundColor(Color.WHITE);     
		mPreviewText.setTextDataManager(mDrawTextConfig);   
		// The preview size is set from the configuration here; later only the size seek bar
		// listener updates it.
		mPreviewText.setTextSize(mDrawTextConfig.getTextSize());
		if(mDrawTextConfig.getText() != null && mDrawTextConfig.getText().length() > 0){
			mPreviewText.setText(mDrawTextConfig.getText());
		}
	}

	/**
	 * プリセットのGridViewを配置する
	 */
	private void initGridView(){
		GridView gridView = (GridView)findViewById(R.id.preset_grid_view);
		TextPresetAdapter adapter = new TextPresetAdapter(this);
		gridView.setAdapter(adapter);
		// Replaces the whole configuration with the tapped preset, then re-syncs every control
		// that shows part of it.
		gridView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
				//設定値を置換する
				TextDataManager selected = (TextDataManager)adapter.getItemAtPosition(position);
				// Saved first because the preset's text is always "ABC" and set() would overwrite
				// what the user typed.
				final String currentTxt = mDrawTextConfig.getText();
				mDrawTextConfig.set(selected);
				//入力済みの文字列を再セットする
				mDrawTextConfig.setText(currentTxt);
				//テキストの色をセットする
				TextColorSet colors = selected.getTextColorSet();
				drawSelectColor(mBtnTextStartColor, colors.getGradientStartColor());
				drawSelectColor(mBtnTextEndColor, colors.getGradientEndColor());
				drawSelectColor(mBtnTextOutlineColor, colors.getOutlineColor());
				// The dialogs are updated too, so opening one starts from the preset's colour
				// rather than the previous one.
				mStartColorDialog.setColor(colors.getGradientStartColor());
				mEndColorDialog.setColor(colors.getGradientEndColor());
				mOutlineColorDialog.setColor(colors.getOutlineColor());
				//テキストの大きさをセットする
				mTextSizeTextView.setText("Font size: " + (int)mDrawTextConfig.getTextSize());
				// If this changes the progress, the size listener also runs, which writes the size
				// back and applies it to the preview.
				mTextSizeSeekBar.setProgress((int)mDrawTextConfig.getTextSize());
				//テキストの太線をセットする
				mOutlineWidthTextView.setText("Outline Width: " + (int)mDrawTextConfig.getTextOutlineWidth());
				mTextOutlineSeekBar.setProgress((int)mDrawTextConfig.getTextOutlineWidth());
				//プレビューに反映する
				mPreviewText.setTextDataManager(mDrawTextConfig);
				mPreviewText.invalidate();
			}
		});
	}

	/**
	 * テキストサイズ・アウトラインサイズ変更シークバー
	 */
	private void initSeekBars(){
		mTextSizeTextView = (TextView)findViewById(R.id.text_width);
		mTextSizeTextView.setText("Text Width: " + (int)mDrawTextConfig.getTextSize());
		mTextSizeSeekBar = (SeekBar)findViewById(R.id.seekbar_text_size);
		mTextSizeSeekBar.setProgress((int)mDrawTextConfig.getTextSize());
		// The listener is attached after the initial setProgress, so setting the starting value
		// does not trigger it.
		mTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging to 5 gives progress 20: setProgress(20) fires this listener again with
				// 20, which is in range, so the calls settle.
				if(progress > seekBar.getMax()){
					progress = seekBar.getMax();
				}
				if(progress < MIN_TEXT_SIZE){
					progress = MIN_TEXT_SIZE;
				}
				seekBar.setProgress(progress);
				mTextSizeTextView.setText("Font size: " + progress);
				//テキストの大きさをセットする
				mDrawTextConfig.setTextSize(progress);
				//プレビューに反映する
				mPreviewText.setTextSize(progress);
				mPreviewText.invalidate();
			}
		});		

		mOutlineWidthTextView = (TextView)findViewById(R.id.text_outline_width);
		mOutlineWidthTextView.setText("Outline Width: " + (int)mDrawTextConfig.getTextOutlineWidth());
		mTextOutlineSeekBar = (SeekBar)findViewById(R.id.seekbar_text_outine_width);
		mTextOutlineSeekBar.setProgress((int)mDrawTextConfig.getTextOutlineWidth());
		mTextOutlineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same clamping as the size bar; for example, progress 0 becomes 2 before it is
				// stored.
				if(progress > seekBar.getMax()){
					progress = seekBar.getMax();
				}
				if(progress < MIN_TEXT_OUTLINE_WIDTH){
					progress = MIN_TEXT_OUTLINE_WIDTH;
				}
				seekBar.setProgress(progress);
				mOutlineWidthTextView.setText("Outline Width: " + progress);
				//アウトラインの幅をセットする
				mDrawTextConfig.setTextOutlineWidth(progress);
				//プレビューに反映する
				mPreviewText.setTextDataManager(mDrawTextConfig);
				mPreviewText.invalidate();
			}
		});
	}
	
	/**
	 * Each button only opens its dialog; the dialog's listener does the update.
	 */
	private void initColorButtons(){
		//スタートカラーの選択ボタン
		mBtnTextStartColor = (ImageButton)findViewById(R.id.btn_text_start_color);
		mBtnTextStartColor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				mStartColorDialog.show();
			}});
		//エンドカラーの選択ボタン
		mBtnTextEndColor = (ImageButton)findViewById(R.id.btn_text_end_color);
		mBtnTextEndColor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				mEndColorDialog.show();
			}});
		//アウトラインの選択ボタン
		mBtnTextOutlineColor = (ImageButton)findViewById(R.id.btn_text_outline_color);
		mBtnTextOutlineColor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				mOutlineColorDialog.show();
			}});
	}

	/**
	 * カラーセレクター初期化
	 */
	private void initColorPickerDialog(){
		//スタートカラーの選択ダイアログ
		TextColorSet colors = mDrawTextConfig.getTextColorSet();
		// Each dialog starts at the configuration's current colour. On a change it redraws the
		// matching swatch, writes the colour and refreshes the preview.
		mStartColorDialog = new SimpleColorPickerDialog(this, colors.getGradientStartColor());
		mStartColorDialog.setMinAlpha(0x00);
		mStartColorDialog.setOnColorChangedListener(new SimpleColorPickerDialog.OnColorChangedListener(){
			@Override
			public void onColorChanged(int color) {
				drawSelectColor(mBtnTextStartColor, color);
				//スタートカラーを更新して、プレビューに反映する
				mDrawTextConfig.setGradientStartColor(color);
				mPreviewText.setTextDataManager(mDrawTextConfig);
				mPreviewText.invalidate();
			}});
		//エンドカラーの選択ダイアログ
		mEndColorDialog = new SimpleColorPickerDialog(this, colors.getGradientEndColor());
		mEndColorDialog.setMinAlpha(0x00);
		mEndColorDialog.setOnColorChangedListener(new SimpleColorPickerDialog.OnColorChangedListener(){
			@Override
			public void onColorChanged(int color) {
				drawSelectColor(mBtnTextEndColor, color);
				//エンドカラーを更新して、プレビューに反映する
				mDrawTextConfig.setGradientEndColor(color);
				mPreviewText.setTextDataManager(mDrawTextConfig);
				mPreviewText.invalidate();
			}});
		//アウトラインの選択ダイアログ
		mOutlineColorDialog = new SimpleColorPickerDialog(this, colors.getOutlineColor());
		mOutlineColorDialog.setMinAlpha(0x00);
		mOutlineColorDialog.setOnColorChangedListener(new SimpleColorPickerDialog.OnColorChangedListener(){
			@Override
			public void onColorChanged(int color) {
				drawSelectColor(mBtnTextOutlineColor, color);
				//アウトラインカラーを更新して、プレビューに反映する
				mDrawTextConfig.setOutlineColor(color);
				mPreviewText.setTextDataManager(mDrawTextConfig);
				mPreviewText.invalidate();
			}});
	}


	/**
	 * 編集対象文字列を更新する
	 */
	private void updatePreviewTextFromEditText(){
		//設定値にテキストを反映する
		String inputTxt = mEditInputText.getText().toString();
		// Empty input is stored as an empty string; the OK button rejects that case.
		mDrawTextConfig.setText(inputTxt);
		//インスタンスにテキストを反映して、描画する
		mPreviewText.setText(inputTxt);
		mPreviewText.invalidate();
	}

	/**
	 * テキストが変更された時のイベント処理
	 */
	class InputTextWatcher implements TextWatcher{
		private Context mContext;

		/**
		 * Created with this activity; the callbacks act on the outer activity's fields.
		 */
		public InputTextWatcher(Context context){
			mContext = context;
		}

		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after) {
		}

		/**
		 * Both this and afterTextChanged update, so one edit runs the update twice with the same
		 * text.
		 */
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count) {
			//テキスト・フィールドを変更する
			updatePreviewTextFromEditText();
		}
		@Override
		public void afterTextChanged(Editable s) {
			//テキスト・フィールドを変更する
			updatePreviewTextFromEditText();
		}
	}

	/**
	 * テキストのプリセットリストを表示するアダプタ
	 */
	class TextPresetAdapter extends BaseAdapter{
		/**
		 * Sample string shown in every preset tile.
		 */
		private final String TEXT = "ABC";
		private Context mContext;
		//テキストプレビュー
		private ArrayList<TextDataManager> mList;
		
		public TextPresetAdapter(Context context){
			mContext = context;
			mDisplayUtil = new DisplayUtil(mContext);

			// Each preset row holds five ints in the order listed. A colour whose alpha byte is 00
			// makes that outline fully transparent.
			mList = new ArrayList<TextDataManager>();
			//プリセットを初期化する
			//[0] stertColor
			//[1] endColor
			//[2] outlineColor
			//[3] textSize
			//[4] textOutlineWidth
			int preset[][] = {
					//黄色→赤
					{0xFFFFFF00, 0xFFFF0000, 0xFF02009D, 60, 4},
					{0xFFF9FF00, 0xFFFF3900, 0xFF000000, 60, 4},
					{0xFFF51A9C, 0xFFFFFFFF, 0x00FFFFFF, 60, 4},
					{0xFF9DF500, 0xFF1F5100, 0x004C7A00, 60, 2},
					{0xFF543200, 0xFF412700, 0xFFC88F4A, 60, 4},
					//白
					{0xFFFFFFFF, 0xFFFFFFFF, 0xFFBBBBBB, 60, 2},
					{0xFFDAF5FF, 0xFFA1D6F6, 0xFF0099E0, 60, 4},
					//黒
					{0xFF000000, 0xFF000000, 0xFF000000, 60, 4},
					//ピンク
					{0xFFF60E7B, 0xFFF60E7B, 0xFF000000, 60, 4}
			};
			// Builds one TextDataManager per row, so the grid shows exactly as many tiles as there
			// are rows.
			for(int[] p : preset){
				// Reads the outer activity's density, which onCreate sets before this adapter is
				// built.
				TextDataManager data = new TextDataManager(density);
				data.setText(TEXT);
				data.setGradientStartColor(p[0]);
				data.setGradientEndColor(p[1]);
				data.setOutlineColor(p[2]);
				data.setTextSize(p[3]);
				data.setTextOutlineWidth(p[4]);
				mList.add(data);
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public TextDataManager getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, as the list never changes after construction.
			return position;
		}
		/**
		 * Declared here but assigned in the constructor; it has no initializer, so that assignment
		 * stands.
		 */
		private DisplayUtil mDisplayUtil; 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//テキストプレビューを表示する
			TextDataManager config = mList.get(position);
			// A new bitmap is rendered on every call, including for recycled views.
			final Bitmap previewTextBitmap = TextBitmapFactory.createBitmap(config);
			ImageView image = null;
			if(convertView == null){
				image = new ImageView(mContext);
				// Layout size is set only when the view is created, so a recycled view keeps the
				// size of the first bitmap it was made for.
				image.setLayoutParams(new AbsListView.LayoutParams(previewTextBitmap.getWidth(),previewTextBitmap.getHeight()));
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// 3.5 dp of padding around each tile, converted to pixels.
				final int paddingToGrid = mDisplayUtil.dipToPixel(3.5f);
				image.setPadding(paddingToGrid, paddingToGrid, paddingToGrid, paddingToGrid);
			}else{
				image = (ImageView)convertView;
				// Drops the previous tile's image before the new bitmap is set.
				image.setImageDrawable(null);
			}  
			image.setImageBitmap(previewTextBitmap);
			return image;
		}

	}
}
