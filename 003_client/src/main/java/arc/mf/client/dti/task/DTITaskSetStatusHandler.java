package arc.mf.client.dti.task;

import java.util.List;

public interface DTITaskSetStatusHandler {

	/**
	 * Called with null in case of error.
	 */
	void status(List<DTITask> tasks);

}
