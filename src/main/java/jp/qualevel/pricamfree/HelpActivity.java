/*
 * Shows a screen whose whole content is the R.layout.main layout, set once at creation.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * ヘルプ画面
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
