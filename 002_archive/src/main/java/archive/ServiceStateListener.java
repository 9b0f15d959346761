/*
 * Task listener that stores each service state update on the task; start and stop are ignored.
 */
package archive;

class ServiceStateListener implements TaskListener {

	final ServiceExecuteTask task;

	ServiceStateListener(ServiceExecuteTask task) {
		this.task = task;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onUpdate(TaskInfo state) {
		task.setServiceState(state);
	}

	@Override
	public void onStop() {
	}
}
