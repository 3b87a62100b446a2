/*
 * One points record kept as text fields, each starting empty.
 */
package com.prinotix.object;

/**
 * 积分记录
 */
public class CJifenItems {
	public String score = "";
	public String event = "";
	public String time = "";
}
