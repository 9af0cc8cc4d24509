/*
 * A single no-argument callback used for handling memory exhaustion.
 */
package jp.qualevel.pricamfree.util;

/**
 * メモリ不足時の処理
 */
public interface OnOutOfMemoryListener {
	void onOutOfMemory();
}
