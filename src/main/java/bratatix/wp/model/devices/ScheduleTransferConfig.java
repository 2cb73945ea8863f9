package bratatix.wp.model.devices;

/**
 * Schedule transfer of an end device: flag 0 releases it, any other flag sets it with an
 * interval and a window.
 */
public class ScheduleTransferConfig {

	public static final int MIN_INTERVAL = 2;
	public static final int MAX_INTERVAL = 1024;
	public static final int MIN_WINDOW = 2;

	private byte flag;
	private int interval;
	private int window;

	/**
	 * Stores the values if they are valid: a release takes any interval and window, a set needs
	 * validateIntervalVsWindow. Returns false and keeps the old values otherwise.
	 */
	public synchronized boolean setStatus(byte flag, int window, int interval) {
		boolean valid = flag == 0 || validateIntervalVsWindow(interval, window);
		if (valid) {
			this.flag = flag;
			this.interval = interval;
			this.window = window;
		}
		return valid;
	}

	/**
	 * Interval within MIN_INTERVAL..MAX_INTERVAL and window within MIN_WINDOW..interval.
	 */
	public static boolean validateIntervalVsWindow(int interval, int window) {
		return interval >= MIN_INTERVAL && interval <= MAX_INTERVAL
				&& window >= MIN_WINDOW && window <= interval;
	}

	public synchronized byte getFlag() {
		return flag;
	}

	public synchronized int getInterval() {
		return interval;
	}

	public synchronized int getWindow() {
		return window;
	}
}
