/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.service.task.TaskState, written from this app's
 * CleanupTask: the dispatcher (service) and the component (target) whose service died.
 */
package com.tencent.android.tpush.service.task;

import android.content.ComponentName;

final class TaskState {
	final ServiceDispatcher service;
	final ComponentName target;

	TaskState(ServiceDispatcher service, ComponentName target) {
		this.service = service;
		this.target = target;
	}
}
