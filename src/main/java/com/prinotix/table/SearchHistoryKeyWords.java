/*
 * Row bean for one saved search keyword; only the keyword has accessors.
 */
package com.prinotix.table;

/**
 * 搜索历史关键字表: id 自增, keyword
 */
public class SearchHistoryKeyWords {

	private int id;
	private String keyword;

	public String getKeyWord() {
		return keyword;
	}

	public void setKeyWord(String keyword) {
		this.keyword = keyword;
	}
}
