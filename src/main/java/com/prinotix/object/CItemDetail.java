/*
 * Plain mutable holder for one product; every field starts as an empty string rather than null.
 */
package com.prinotix.object;

/**
 * 商品 (搜索结果, 收藏)
 */
public class CItemDetail {
	public String img = "";
	public String title = "";
	public String price = "";
	public String discount = "";
	public String tbtm = "";// 天猫 || 淘宝
	public String link = "";
	public String iid = "";
	public String pid = "";
}
