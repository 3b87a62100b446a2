/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.service.task.TaskParams, written from this app's
 * DispatchTask: the dispatcher, the connected component (name) and its binder.
 */
package com.tencent.android.tpush.service.task;

import android.content.ComponentName;
import android.os.IBinder;

final class TaskParams {
	final ServiceDispatcher dispatcher;
	final ComponentName name;
	final IBinder binder;

	TaskParams(ServiceDispatcher dispatcher, ComponentName name, IBinder binder) {
		this.dispatcher = dispatcher;
		this.name = name;
		this.binder = binder;
	}
}
