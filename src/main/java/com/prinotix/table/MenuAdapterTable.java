/*
 * Row bean for the menu table, stored through xUtils DbUtils, holding one menu entry's texts and
 * its position in the menu order.
 */
package com.prinotix.table;

/**
 * 菜单表: 每个字段一列, id 自增; order 是 SQL 关键字, 列名用 ord
 */
public class MenuAdapterTable {

	private int id;
	private String img_path;
	private String title;
	private String page_url;
	private String sub_json;
	private String rule;
	private int ord;

	public String getImg_Path() {
		return img_path;
	}

	public void setImg_Path(String img_path) {
		this.img_path = img_path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPage_Url() {
		return page_url;
	}

	public void setPage_Url(String page_url) {
		this.page_url = page_url;
	}

	public String getSub_Json() {
		return sub_json;
	}

	public void setSub_Json(String sub_json) {
		this.sub_json = sub_json;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	/**
	 * The property is exposed as order, but the field and column are named ord.
	 */
	public int getOrder() {
		return ord;
	}

	public void setOrder(int order) {
		this.ord = order;
	}
}
