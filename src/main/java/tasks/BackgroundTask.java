package tasks;

/**
 * A piece of work that launch() runs on a new thread.
 */
public abstract class BackgroundTask {

	public abstract void execute();

	public void launch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}).start();
	}
}
