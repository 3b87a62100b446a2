// 代替 xUtils 的 com.lidroid.xutils.http.client.HttpRequest（按本应用的调用写成：只用到 HttpMethod.GET）
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET
	}
}
