/*
 * Holds one favourite record in mutable fields with getters and setters and no checks: a Long id,
 * an account, a photo id, a country code, and creation and update times kept as strings.
 */
package jp.qualevel.pricamfree.data;

/**
 * お気に入り(favoriteテーブルの1行)
 */
public class FavoriteData {
	/**
	 * Long rather than long, so an id that was never set reads as null.
	 */
	private Long id;
	private String account;
	private int good_photoid;
	private String country_code;
	private String createdAt;
	private String updatedAt;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getGood_photoid() {
		return good_photoid;
	}

	public void setGood_photoid(int good_photoid) {
		this.good_photoid = good_photoid;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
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
