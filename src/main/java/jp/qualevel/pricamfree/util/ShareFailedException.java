/*
 * Checked exception that ShareHelper throws when saving or sharing an image fails; the no-argument
 * form uses the message "share failed".
 */
package jp.qualevel.pricamfree.util;

/**
 * 写メ画像保存・共有例外
 */
public class ShareFailedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * コンストラクタ
	 */
	public ShareFailedException() {
		this("share failed");
	}
	
	/**
	 * コンストラクタ
	 * @param msg 例外メッセージ
	 */
	public ShareFailedException(String msg) {
		super(msg);
	}
}
