package archive;

/**
 * Probe task that asks ApplicationLocator whether the named application exists. The answer is
 * stored for isFound, stays false until doWork runs, and doWork itself returns null.
 */
public class ExternalAppExistsCheck extends ProbeTask {

	private String app;
	private boolean exists;

	public ExternalAppExistsCheck(String app) {
		this.app = app;
		this.exists = false;
	}

	public boolean isFound() {
		return exists;
	}

	@Override
	public String getDescription() {
		return "external-application-exists: " + app;
	}

	@Override
	protected String doWork() {
		exists = checkOnPath(app);
		return null;
	}

	private boolean checkOnPath(String app) {
		return ApplicationLocator.exists(app);
	}
}
