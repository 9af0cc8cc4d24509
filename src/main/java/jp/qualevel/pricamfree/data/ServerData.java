/*
 * Holds one page of a photo list: the current page, page and entry totals, a status flag and the
 * item list, each set without checks. Only the item list and the total page count have getters.
 */
package jp.qualevel.pricamfree.data;

import java.util.ArrayList;
import java.util.List;

/**
 * サーバーの写真一覧(/api/list)
 */
public class ServerData {
	private int current;
	private int total_pages;
	private int total_entries;
	/**
	 * Starts as an empty list; setItems stores the given list itself, null included.
	 */
	private List<ServerItemListData> items = new ArrayList<ServerItemListData>();
	private boolean serverstatus;

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal_pages() {
		return total_pages;
	}

	public void setTotal_pages(int total_pages) {
		this.total_pages = total_pages;
	}

	public void setTotal_entries(int total_entries) {
		this.total_entries = total_entries;
	}

	public List<ServerItemListData> getItems() {
		return items;
	}

	public void setItems(List<ServerItemListData> items) {
		this.items = items;
	}

	public void setServerstatus(boolean serverstatus) {
		this.serverstatus = serverstatus;
	}
}
