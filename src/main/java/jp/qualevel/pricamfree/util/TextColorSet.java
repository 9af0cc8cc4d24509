package jp.qualevel.pricamfree.util;

import android.graphics.Color;

import java.io.Serializable;

/**
 * 文字着色色群クラス
 */
public class TextColorSet implements Serializable {
	/** グラデーション開始色 */
	private int mGradientStartColor;
	/** グラデーション終了色 */
	private int mGradientEndColor;
	/** グラデーション文字アウトライン色 */
	private int mOutlineColor;
	
	/**
	 * コンストラクタ
	 */
	public TextColorSet(){
		// デフォルト色を設定(アウトラインは無色)
		setGradientStartColor(-660709);
		setGradientEndColor(-427512);
		setOutlineColor(Color.TRANSPARENT);
	}
	
	/**
	 * グラデーション開始色を設定します.
	 * @param color カラー
	 */
	public void setGradientStartColor(int color) {
		this.mGradientStartColor = color;
	}

	/**
	 * グラデーション開始色を取得します.
	 * @return カラー
	 */
	public int getGradientStartColor() {
		return mGradientStartColor;
	}

	/**
	 * グラデーション終了色を設定します.
	 * @param color カラー
	 */
	public void setGradientEndColor(int color) {
		this.mGradientEndColor = color;
	}

	/**
	 * グラデーション終了色を取得します.
	 * @return カラー
	 */
	public int getGradientEndColor() {
		return mGradientEndColor;
	}
	
	/**
	 * グラデーション文字アウトライン色を設定します.
	 * @param color カラー
	 */
	public void setOutlineColor(int color) {
		this.mOutlineColor = color;
	}

	/**
	 * グラデーション文字アウトライン色を取得します.
	 * @return カラー
	 */
	public int getOutlineColor() {
		return mOutlineColor;
	}
}
