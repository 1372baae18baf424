/*
 * One float-menu entry: its title, the page it opens and its name.
 */
package com.zaltevel.platform.activity.view.menu;

public class HTPMenuModel {
	private String title;
	private String url;
	private String name;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setName(String name) {
		this.name = name;
	}
}
