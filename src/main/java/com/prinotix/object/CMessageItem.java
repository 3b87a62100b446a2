package com.prinotix.object;

/**
 * 站内消息
 */
public class CMessageItem {
	public String title = "";
	public String time = "";
	public String readpath = "";// 消息内容页地址
	public String content = "";

	/** MessageActivity 用 arr.toString().indexOf(url) 查找消息, 所以带上 readpath */
	@Override
	public String toString() {
		return readpath;
	}
}
