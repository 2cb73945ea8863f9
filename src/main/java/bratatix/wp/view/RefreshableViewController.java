package bratatix.wp.view;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import bratatix.wp.controller.DevicesObserver;
import bratatix.wp.controller.MessagesObserver;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSMessageStorage;

/**
 * Base of every screen. Once shown (onShow), a screen reloads when PSMessageStorage or
 * DevicesStorage report a change, at most once per refresh period and not while auto refresh is
 * off. Period and on/off are shared by all screens (set in the app settings screen).
 */
public abstract class RefreshableViewController implements MessagesObserver, DevicesObserver {

	private static final Timer REFRESH_TIMER = new Timer("view-refresh", true);
	private static volatile int refreshFrequency = 1000;
	private static volatile boolean refreshEnabled = true;

	private boolean reloadPending = false;
	private volatile long lastReload = 0;

	/**
	 * Refreshes the screen's content; runs on the FX thread.
	 */
	public abstract void doReloadView();

	/**
	 * Runs doReloadView on the FX thread (now if called on it, else later).
	 */
	public void reloadView() {
		if (Platform.isFxApplicationThread()) {
			lastReload = System.currentTimeMillis();
			doReloadView();
		} else {
			Platform.runLater(this::reloadView);
		}
	}

	/**
	 * Called when the screen is put in the main window: observes the storages and reloads.
	 */
	public void onShow() {
		PSMessageStorage.getInstance().removeObdserver(this);
		PSMessageStorage.getInstance().addObdserver(this);
		DevicesStorage.getInstance().removeObdserver(this);
		DevicesStorage.getInstance().addObdserver(this);
		reloadView();
	}

	/**
	 * Called when another screen replaces this one: stops observing the storages.
	 */
	public void onHide() {
		PSMessageStorage.getInstance().removeObdserver(this);
		DevicesStorage.getInstance().removeObdserver(this);
	}

	/**
	 * Schedules one reload, no sooner than a refresh period after the last one.
	 */
	private synchronized void storageChanged() {
		if (!refreshEnabled || reloadPending) {
			return;
		}
		reloadPending = true;
		long delay = Math.max(0, lastReload + refreshFrequency - System.currentTimeMillis());
		REFRESH_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (RefreshableViewController.this) {
					reloadPending = false;
				}
				if (refreshEnabled) {
					reloadView();
				}
			}
		}, delay);
	}

	@Override
	public void update() {
		storageChanged();
	}

	@Override
	public void updateDevices() {
		storageChanged();
	}

	@Override
	public void devicesCleared() {
		storageChanged();
	}

	@Override
	public void deviceAdded(UUEndDevice endDevice) {
		storageChanged();
	}

	@Override
	public void deviceRemoved(UUEndDevice endDevice) {
		storageChanged();
	}

	public static int getRefreshFrequency() {
		return refreshFrequency;
	}

	public static void setRefreshFrequency(int refreshFrequency) {
		RefreshableViewController.refreshFrequency = refreshFrequency;
	}

	public static void setRefreshEnabled(boolean refreshEnabled) {
		RefreshableViewController.refreshEnabled = refreshEnabled;
	}
}
