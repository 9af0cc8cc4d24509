package jp.qualevel.pricamfree.data;

import java.io.Serializable;

import jp.qualevel.pricamfree.util.TextColorSet;

/**
 * Holds the text, size, outline width and colours for one caption; density is kept as the screen
 * scale.
 */
public class TextDataManager implements Serializable {
	
	/** マックス横幅 */
	private int mMaxWidth;
	/** 吹き出しフラグ */
	private boolean balloonflag = false;
	
	/** テキスト */
	private String mText = "";
	/** テキストサイズ */
	private float mTextSize = 25.0f;
	/** テキスト縁取り幅 */
	private float mTextOutlineWidth = 4.0f;
	/** テキストカラーデータ */
	private TextColorSet mTextColorSet;
	
	/** 画面パラメータ */
	private float scale;
	
	/**
	 * density is stored as scale; the colour set starts fresh and can be replaced by
	 * setTextColorSet.
	 */
	public TextDataManager(float density){

		this.scale = density;
		
		mTextColorSet = new TextColorSet();
	}

	/**
	 * 各種テキストの設定を行う
	 * @param config テキストデータクラス
	 */
	public void set(TextDataManager config){
		// Copies colour values into this object's own colour set instead of sharing config's
		// instance, so later edits to config's set do not affect this one.
		TextColorSet colorSet = config.getTextColorSet();
		mTextColorSet.setGradientStartColor(colorSet.getGradientStartColor());
		mTextColorSet.setGradientEndColor(colorSet.getGradientEndColor());
		mTextColorSet.setOutlineColor(colorSet.getOutlineColor());
		// The balloon flag and max width are not copied by set.
		mText = config.getText();
		mTextSize = config.getTextSize();
		mTextOutlineWidth = config.getTextOutlineWidth();
	}
	
	/**
	 * グラデーションの始めのカラーを設定する。
	 * @param color グラデーションの始めのカラー
	 */
	public void setGradientStartColor(int color) {
		mTextColorSet.setGradientStartColor(color);
	}

	/**
	 * グラデーションの始めのカラーを取得する。
	 * @return グラデーションの始めのカラー
	 */
	public int getGradientStartColor() {
		return mTextColorSet.getGradientStartColor();
	}

	/**
	 * グラデーションの終わりのカラーを設定する。
	 * @param color グラデーションの終わりのカラー
	 */
	public void setGradientEndColor(int color) {
		mTextColorSet.setGradientEndColor(color);
	}

	/**
	 * グラデーションの終わりのカラーを取得する。
	 * @return グラデーションの終わりのカラー
	 */
	public int getGradientEndColor() {
		return mTextColorSet.getGradientEndColor();
	}

	/**
	 * 縁取りのカラーを設定する。
	 * @param color 縁取りのカラー
	 */
	public void setOutlineColor(int color) {
		mTextColorSet.setOutlineColor(color);
	}

	/**
	 * 縁取りのカラーを取得する。
	 * @return 縁取りのカラー
	 */
	public int getOutlineColor() {
		return mTextColorSet.getOutlineColor();
	}

	/**
	 * テキストを設定する。
	 * @param text 現在のテキスト
	 */
	public void setText(String text) {
		mText = text;
	}

	/**
	 * テキストを取得する。
	 * @return 現在のテキスト
	 */
	public String getText() {
		return mText;
	}

	/**
	 * テキストのサイズを設定する。
	 * @param textSize テキストのサイズ
	 */
	public void setTextSize(float textSize) {
		mTextSize = textSize;
	}

	/**
	 * テキストのサイズを取得する。
	 * @return テキストのサイズ
	 */
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * テキストの縁取り幅を設定する。
	 * @param width テキストの縁取り幅
	 */
	public void setTextOutlineWidth(float width) {
		mTextOutlineWidth = width;
	}

	/**
	 * テキストの縁取り幅を取得する。
	 * @return テキストの縁取り幅
	 */
	public float getTextOutlineWidth() {
		return mTextOutlineWidth;
	}

	/*
	 * 吹き出し作成の設定を行う。
	 * @param balloonflag
	 */
	public void setBalloon(boolean balloonflag){
		this.balloonflag = balloonflag;	
	}

	/*
	 * 吹き出しフラグを返す
	 * @return balloonflag
	 */
	public boolean getBalloon(){
		return balloonflag;	
	}

	/**
	 * テキストカラーセットを設定する
	 * @param textColorSet テキストカラーセット
	 */
	public void setTextColorSet(TextColorSet textColorSet) {
		// Replaces the instance by reference, so later changes through either holder are seen by
		// both.
		mTextColorSet = textColorSet;
	}
	/**
	 * テキストカラーセットを返す
	 * @return テキストカラーセット
	 */
	public TextColorSet getTextColorSet() {
		return mTextColorSet;
	}
}
