/*
 * Plain holder for one points-shop item; its fields start as empty strings.
 */
package com.prinotix.object;

/**
 * 积分商城商品
 */
public class CJifenDetail {
	public String img = "";
	public String title = "";
	public String price = "";
	public String link = "";
}
