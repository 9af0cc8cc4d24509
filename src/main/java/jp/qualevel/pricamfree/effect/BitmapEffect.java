/*
 * Applies one of ten colour filters to an Android Bitmap in place. setEffect copies every pixel
 * into an int array in ARGB form and hands the array to the private filter chosen by the effect
 * number. It then writes the array back into the same bitmap, so the bitmap must be mutable. Each
 * filter walks the array row by row, splits each pixel into 8-bit channels, transforms them and
 * repacks them. The filters keep no state of their own.
 */
package jp.qualevel.pricamfree.effect;

import android.graphics.Bitmap;
import android.view.View;

/**
 * ビットマップに効果を追加するためのユーティリティーです。
 */
public class BitmapEffect {

	/** ホワイトニングエフェクト用定数 */
	private static final int EFFECT_WHITE = 0;

	/** ホワイトニングエフェクト用定数 */
	private static final int EFFECT_WHITE2 = 1;

	/** セピアエフェクト用定数 */
	private static final int EFFECT_SEPIA = 2;

	/** モノクロエフェクト用定数 */
	private static final int EFFECT_MONO = 3;

	/** ネガエフェクト用定数 */
	private static final int EFFECT_NEGA = 4;

	/** 青エフェクト用定数 */
	private static final int EFFECT_BLUE = 5;

	/** シャープ感強調エフェクト用定数 */
	private static final int EFFECT_SHARPUP = 6;

	/** シャープ感減少エフェクト用定数 */
	private static final int EFFECT_SHARPDOWN = 7;

	/** 赤エフェクト用定数 */
	private static final int EFFECT_RED = 8;

	/** 緑エフェクト用定数 */
	private static final int EFFECT_GREEN = 9;

	/**
	 * エフェクトを設定します。
	 * @param bmp ビットマップ
	 * @param view View
	 * @param mEffectPos エフェクト番号
	 */
	public void setEffect(Bitmap bmp, View view, int mEffectPos) {
		// Locking on the view serializes calls that pass the same view, so their
		// read-transform-write of a bitmap cannot interleave. The pixel array holds w*h ints, for
		// example 1,920,000 for a 1600x1200 image.
		synchronized(view) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pixels = new int[w * h];
			// With stride w, row y starts at index y*w, which is the layout every filter's index =
			// y*w + x relies on.
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			// An effect number outside 0 to 9 matches no branch, so the unchanged pixels are
			// written back.
			if (mEffectPos == EFFECT_MONO) {
				effectMono(pixels, w, h, 3);
			} else if (mEffectPos == EFFECT_SEPIA) {
				 effectSepia(pixels, w, h, 3);
			} else if (mEffectPos == EFFECT_NEGA) {
				negaEffect(pixels, w, h, 3);
			} else if (mEffectPos == EFFECT_WHITE) {
				effectWhite(pixels, w, h, 2);
			} else if (mEffectPos == EFFECT_WHITE2) {
				effectWhite2(pixels, w, h, 2);
			} else if (mEffectPos == EFFECT_BLUE) {
				effectBlue(pixels, w, h, 2);
			} else if (mEffectPos == EFFECT_SHARPUP) {
				effectSharpUp(pixels, w, h, 2);
			}else if (mEffectPos == EFFECT_SHARPDOWN) {
				effectSharpDown(pixels, w, h, 2);
			}else if (mEffectPos == EFFECT_RED) {
				effectRed(pixels, w, h, 2);
			}else if (mEffectPos == EFFECT_GREEN) {
				effectGreen(pixels, w, h, 2);
			}
			// エフェクトをかけたビットマップに淹れ替える
			bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		}
	}

	/**
	 * 赤強調エフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectRed(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int alpha = pixels[index] & 0xff000000 ;
				alpha = alpha >> 24;
				// Masking before shifting isolates one 8-bit channel, so red, green and blue each
				// hold 0..255.
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;

				// Red is scaled by 1.6 and the other two channels by 1.1, each truncated and
				// clamped at 255, so (200,100,50) becomes (255,110,55).
				red = (int)(red * 1.6);
				if(red > 255){
					red = 255;
				}
				green = (int)(green * 1.1);
				if(green > 255){
					green = 255;
				}
				blue = (int)(blue * 1.1);
				if(blue > 255){
					blue = 255;
				}

				// The packed result is always rebuilt with alpha 0xff, so any source transparency
				// is lost.
				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}
		}
	}

	/**
	 * 緑強調エフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectGreen(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int alpha = pixels[index] & 0xff000000 ;
				alpha = alpha >> 24;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;

				red = (int)(red * 1.1);
				if(red > 255){
					red = 255;
				}
				// This uses the same scheme as the red effect with the 1.6 factor moved to green,
				// so (50,200,100) becomes (55,255,110).
				green = (int)(green * 1.6);
				if(green > 255){
					green = 255;
				}
				blue = (int)(blue * 1.1);
				if(blue > 255){
					blue = 255;
				}
				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}
		}
	}
	/**
	 * 青強調エフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectBlue(int[] pixels, int w, int h, int param) {

		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int alpha = pixels[index] & 0xff000000 ;
				alpha = alpha >> 24;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;

				red = (int)(red * 1.1);
				if(red > 255){
					red = 255;
				}
				green = (int)(green * 1.1);
				if(green > 255){
					green = 255;
				}
				// Here blue takes the 1.6 factor, while red and green are raised by 1.1.
				blue = (int)(blue * 1.6);
				if(blue > 255){
					blue = 255;
				}

				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}

		}
	}

	/**
	 * ホワイトエフェクト2を実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectWhite2(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int alpha = pixels[index] & 0xff000000 ;
				alpha = alpha >> 24;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;
				//ベース
				int baseRedLow = 252,baseGreenLow = 226,baseBlueLow = 196;
				int baseRedHigh = 229,baseGreenHigh = 205,baseBlueHigh = 179;
				int rlow =  baseRedLow - red;
				int glow =  baseGreenLow - green;
				int blow =  baseBlueLow - blue;
				int rHigh =  baseRedHigh - red;
				int gHigh =  baseGreenHigh - green;
				int bHigh =  baseBlueHigh - blue;
				if(400 > Math.sqrt(rlow*rlow + glow*glow + blow*blow)){
					red = (int)(red * 1.1f);
					if(red > 255){
						red = 255;
					}
					if(red < 0){
						red = 0;
					}
					green = (int)(green * 1.1f);
					if(green > 255){
						green = 255;
					}
					if(green < 0){
						green = 0;
					}
					blue = (int)(blue * 1.1f);
					if(blue > 255){
						blue = 255;
					}
					if(blue < 0){
						blue = 0;
					}
					if(400 > Math.sqrt(rHigh*rHigh + gHigh*gHigh + bHigh*bHigh)){
						red = (int)(red * 1.13f);
						if(red > 255){
							red = 255;
						}
						if(red < 0){
							red = 0;
						}
						green = (int)(green * 1.1f);
						if(green > 255){
							green = 255;
						}
						if(green < 0){
							green = 0;
						}
						blue = (int)(blue * 1.1f);
						if(blue > 255){
							blue = 255;
						}
						if(blue < 0){
							blue = 0;
						}
					}
				}
				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}

		}
	}
	/**
	 * ホワイトエフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectWhite(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int alpha = pixels[index] & 0xff000000 ;
				alpha = alpha >> 24;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;
				// This is a fixed brightening weighted slightly toward red: red ×1.13 and green
				// and blue ×1.1, each clamped at 255. A light gray such as (240,240,240) therefore
				// saturates to white.
				red = (int)(red * 1.13);
				if(red > 255){
					red = 255;
				}
				green = (int)(green * 1.1);
				if(green > 255){
					green = 255;
				}
				blue = (int)(blue * 1.1);
				if(blue > 255){
					blue = 255;
				}

				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}

		}
	}

	/**
	 * モノクロエフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectMono(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;
				// The gray value is a weighted sum of the channels. The weights add up to just
				// over 1, so white stays 255 and every output stays within 0..255 without
				// clamping.
				double y2 =
						0.298912 * red + 0.586611 * green + 0.114478 * blue;
				red = green = blue = (int) y2;
				pixels[index] =  (0xff<<24)|(red << 16) | (green << 8) | blue  ;
			}

		}
	}

	/**
	 * セピアエフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectSepia(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;
				// The pixel is first turned into the same gray as the mono effect and then tinted
				// by scaling red, green and blue by 0.9, 0.7 and 0.4. Gray 200 becomes roughly
				// (180,140,80), and no clamping is needed because every factor is below 1.
				double y2 =
						0.298912 * red + 0.586611 * green + 0.114478 * blue;
				red = green = blue = (int) y2;

				red = (int) (red * 0.9f);
				green = (int) (green * 0.7f);
				blue = (int) (blue * 0.4f);

				pixels[index] =  (0xff<<24)|(red << 16) | (green << 8) | blue  ;
			}

		}
	}
	/**
	 * ネガエフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void negaEffect(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				// XOR with 0xffffff flips the 24 colour bits and leaves the alpha byte as it was,
				// so 0xFF102030 becomes 0xFFEFDFCF. Unlike the other effects, this one keeps
				// alpha.
				pixels[index] = pixels[index] ^ 0xffffff;
			}
		}
	}
	/**
	 * シャープ感強調エフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectSharpUp(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;

				int temp1 = red;

				int temp2 = green;

				int temp3 = blue;

				// Each output is 1.2 times its own channel minus 0.1 times each of the other two.
				// Each row sums to 1, so grays stay roughly gray while colour differences grow.
				// Results can leave 0..255; for example pure red (255,0,0) gives green and blue of
				// about -25, which is why the clamps below are needed.
				red = (int)((1.2f*temp1) + (-0.1f*temp2) + (-0.1f*temp3)) ;
				green = (int)((-0.1f*temp1) + (1.2f*temp2) + (-0.1f*temp3)) ;
				blue = (int)((-0.1f*temp1) + (-0.1f*temp2) + (1.2f*temp3)) ;
				if(	red>255){
					red = 255;
				}

				if(	red<0){
					red = 0;
				}

				if(	green>255){
					green = 255;
				}

				if(	green<0){
					green = 0;
				}

				if(	blue>255){
					blue = 255;
				}

				if(	blue<0){
					blue = 0;
				}

				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;

			}

		}
	}

	/**
	 * シャープ感減少エフェクトを実現します。
	 * @param pixels ピクセル情報
	 * @param w 横幅
	 * @param h 縦幅
	 * @param param カラーパラメータ
	 */
	private void effectSharpDown(int[] pixels, int w, int h, int param) {
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int index = yw + x;
				int red   = (pixels[index] & 0x00ff0000) >> 16 ;
				int green = (pixels[index] & 0x0000ff00) >> 8 ;
				int blue  = pixels[index] & 0x000000ff;

				int temp1 = red;

				int temp2 = green;

				int temp3 = blue;

				// Each output keeps 0.8 of its own channel and takes 0.1 from each of the other
				// two, which pulls the channels toward each other. Pure red (255,0,0) becomes
				// about (204,25,25).
				red = (int)((0.8f*temp1) + (0.1f*temp2) + (0.1f*temp3)) ;
				green = (int)((0.1f*temp1) + (0.8f*temp2) + (0.1f*temp3)) ;
				blue = (int)((0.1f*temp1) + (0.1f*temp2) + (0.8f*temp3)) ;

				if(	red>255){
					red = 255;
				}

				if(	red<0){
					red = 0;
				}

				if(	green>255){
					green = 255;
				}

				if(	green<0){
					green = 0;
				}

				if(	blue>255){
					blue = 255;
				}

				if(	blue<0){
					blue = 0;
				}

				pixels[index] = (0xff << 24)| (red << 16) | (green << 8) | blue;
			}

		}
	}

}
