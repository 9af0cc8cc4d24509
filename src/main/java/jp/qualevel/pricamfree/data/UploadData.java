/*
 * Immutable record of upload counts for today and in total, plus a date held as a long, all fixed
 * by the constructor.
 */
package jp.qualevel.pricamfree.data;

/**
 * アップロード回数(今日、合計)と日付(yyyymmdd)
 */
public class UploadData {
	private final int today;
	private final int total;
	private final long date;

	public UploadData(int today, int total, long date) {
		this.today = today;
		this.total = total;
		this.date = date;
	}

	public int getToday() {
		return today;
	}

	public int getTotal() {
		return total;
	}

	public long getDate() {
		return date;
	}
}
