package bratatix.wp.controller;

import bratatix.wp.model.devices.UUEndDevice;

/**
 * Told by DevicesStorage about device changes.
 */
public interface DevicesObserver {

	void updateDevices();

	void devicesCleared();

	void deviceAdded(UUEndDevice endDevice);

	void deviceRemoved(UUEndDevice endDevice);
}
