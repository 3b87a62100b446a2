// 代替 xUtils 的 com.lidroid.xutils.BitmapUtils（按本应用的调用写成）：
// 在后台线程读取 http(s) 地址、文件路径或 assets/... 的图片，在主线程显示；不做缓存。
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	private static final String ASSETS_PREFIX = "assets/";
	private static final String FILE_PREFIX = "file://";

	/** 每个 View 最后一次要显示的地址（列表复用 View 时，旧的结果不再显示） */
	private static final Map<View, String> current = new WeakHashMap<View, String>();

	private final Context context;
	private Drawable defaultLoadingDrawable;
	private Drawable defaultLoadFailedDrawable;
	private int connectTimeout = 15 * 1000;
	private int readTimeout = 15 * 1000;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public BitmapUtils configDefaultLoadingImage(Drawable drawable) {
		defaultLoadingDrawable = drawable;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(Drawable drawable) {
		defaultLoadFailedDrawable = drawable;
		return this;
	}

	/** 每张图一个线程，没有线程池 */
	public BitmapUtils configThreadPoolSize(int threadPoolSize) {
		return this;
	}

	/** 不做缓存 */
	public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
		return this;
	}

	public BitmapUtils configDefaultConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public BitmapUtils configDefaultReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public void display(View container, String uri) {
		display(container, uri, null);
	}

	public void display(final View container, final String uri, BitmapDisplayConfig config) {
		if (container == null) return;
		Drawable loading = defaultLoadingDrawable;
		Drawable failed = defaultLoadFailedDrawable;
		if (config != null) {
			if (config.getLoadingDrawable() != null) loading = config.getLoadingDrawable();
			if (config.getLoadFailedDrawable() != null) failed = config.getLoadFailedDrawable();
		}
		final Drawable loadFailed = failed;
		synchronized (current) {
			current.put(container, uri);
		}
		if (loading != null) setDrawable(container, loading);

		final Handler main = new Handler(Looper.getMainLooper());
		HttpUtils.startThread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = load(uri);
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						synchronized (current) {
							if (!TextUtils.equals(uri, current.get(container))) return;
						}
						if (result != null) {
							if (container instanceof ImageView) {
								((ImageView) container).setImageBitmap(result);
							} else {
								container.setBackground(new BitmapDrawable(context.getResources(), result));
							}
						} else if (loadFailed != null) {
							setDrawable(container, loadFailed);
						}
					}
				});
			}
		});
	}

	/**
	 * The stream is decoded at the image's full size, whereas xUtils samples it down toward the
	 * display config's maximum bitmap size.
	 */
	private Bitmap load(String uri) throws IOException {
		if (uri == null || uri.length() == 0) return null;
		InputStream in;
		HttpURLConnection conn = null;
		String lower = uri.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			conn = HttpUtils.open("GET", uri, connectTimeout, readTimeout, null);
			in = conn.getInputStream();
		} else if (uri.startsWith(ASSETS_PREFIX)) {
			in = context.getAssets().open(uri.substring(ASSETS_PREFIX.length()));
		} else if (uri.startsWith(FILE_PREFIX)) {
			in = new FileInputStream(uri.substring(FILE_PREFIX.length()));
		} else {
			in = new FileInputStream(uri);
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
			if (conn != null) conn.disconnect();
		}
	}

	private static void setDrawable(View container, Drawable drawable) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(drawable);
		} else {
			container.setBackground(drawable);
		}
	}
}
