/*
 * Holds one like record: a Long id, a photo id, and creation and update times as strings, through
 * plain getters and setters.
 */
package jp.qualevel.pricamfree.data;

/**
 * いいね(goodテーブルの1行)
 */
public class GoodData {
	/**
	 * Stays null until setId is called.
	 */
	private Long id;
	private int good_photoid;
	private String createdAt;
	private String updatedAt;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getGood_photoid() {
		return good_photoid;
	}

	public void setGood_photoid(int good_photoid) {
		this.good_photoid = good_photoid;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
