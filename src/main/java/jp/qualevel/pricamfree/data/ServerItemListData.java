/*
 * Holds one photo entry: an id, the poster's account and name, a like count, thumbnail and
 * full-size URLs, a country code and a status flag, each stored by its setter without checks.
 */
package jp.qualevel.pricamfree.data;

/**
 * サーバーの写真1枚
 */
public class ServerItemListData {
	/**
	 * A primitive int, so it reads 0 until setId is called.
	 */
	private int id;
	private String user_account;
	private String user_name;
	/**
	 * Reads 0 until setLike_count is called.
	 */
	private int like_count;
	private String thumbnailUrl;
	private String photoUrl;
	private String country_code;
	private boolean status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_account() {
		return user_account;
	}

	public void setUser_account(String user_account) {
		this.user_account = user_account;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
