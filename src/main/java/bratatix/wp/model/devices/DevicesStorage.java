/*
 * Holds the app's single shared model of the radio network: one base station, end devices keyed by
 * uuid, multicast groups, SDR parameters and the SIB. Callers reach it through getInstance, and
 * every public method locks the instance. Most changes are then reported to each registered
 * DevicesObserver while that lock is still held. Registers, BS parameters and SDR parameters come
 * from factories held by UserManager. restart reloads all of them, empties devices and groups, and
 * starts device index numbering again from zero.
 */
package bratatix.wp.model.devices;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bratatix.wp.controller.DevicesObserver;
import bratatix.wp.controller.UserManager;
import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.bsparameters.BSParameterFactory;
import bratatix.wp.model.fpga.FPGARegisterFactory;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.sdr.SDRParameter;
import bratatix.wp.model.sdr.SDRParameterFactory;
import bratatix.wp.util.ApplicationLogger;

/*
 * Manages all the storage objects for the app (BS itself, EDs, multicast
 * groups). Provides proper synchronized access to those objects
 */
public class DevicesStorage {

	/**
	 * Created once and afterwards only restarted in place, so a reference taken from
	 * getBaseStation stays the live base station across restart.
	 */
	private UUBaseStation baseStation;
	/**
	 * Insertion-ordered, so getDevices lists devices in the order they were added; keys come from
	 * keyFor.
	 */
	private LinkedHashMap<String, UUEndDevice> devices;
	/**
	 * Maps a group id to its members, which are separate UUEndDevice objects with idx -1, matched
	 * to stored devices only by uuid bytes through UUEndDevice.equals.
	 */
	private HashMap<Integer, Set<UUEndDevice>> multicastGroups;
	private List<DevicesObserver> observers = new LinkedList<>();
	private LinkedHashMap<Integer, SDRParameter> sdrParameters;
	private UUSIB0 sib0;
	/**
	 * Next index to hand out. Together with devicesIndexes it gives a device that is removed and
	 * added again the same idx until restart resets both: A gets 0, B gets 1, A disconnects and
	 * returns with 0, and the next new device gets 2.
	 */
	private int edCounter;
	private Map<String, Integer> devicesIndexes;

	
	private DevicesStorage() {
		setUp();
	}

	/**
	 * Observers first receive updateDevices from the SDR reload inside setUp, then devicesCleared;
	 * the observer list itself is kept.
	 */
	public synchronized void restart() {
		setUp();
		notifyObserversDevicesCleared();
	}
	
	/**
	 * Reloads registers and BS parameters into the base station, then replaces every collection,
	 * so collections handed out earlier from the old maps no longer follow this storage.
	 */
	private synchronized void setUp() {
		
		if (baseStation == null) {
			baseStation = new UUBaseStation();
		} else {
			baseStation.restart();
		}
		
		FPGARegisterFactory factory = UserManager.getInstance().getFpgaRegisterFactory(); 
		baseStation.setRegisters(factory.loadRegisters());
		
		BSParameterFactory bsParamFactory = UserManager.getInstance().getBsParamFactory();
		baseStation.setBsParameters(bsParamFactory.loadBSParameters("parameters"));
		
		devices = new LinkedHashMap<>();
		multicastGroups = new HashMap<> ();
		sdrParameters = new LinkedHashMap<>();
		sib0 = new UUSIB0((short) 0x0000, (short)  0x0000, (short)  0x0000, (short) 0x0000, null);
		SDRParameterFactory sdrFactory = UserManager.getInstance().getSdrParameterFactory();
		// sdrParameters must be the new empty map at this point, because setSDRParameters only
		// merges into whatever map is present.
		setSDRParameters(sdrFactory.loadSDRParameters());
		edCounter = 0;
		devicesIndexes = new HashMap<>();

	}

	/**
	 * The instance is built the first time getInstance runs, and class initialisation builds only
	 * one even if threads race.
	 */
	private static class Holder {
		static final DevicesStorage INSTANCE = new DevicesStorage();
	}

	public static DevicesStorage getInstance() {
		return Holder.INSTANCE;
	}

	public synchronized UUBaseStation getBaseStation() {
		return baseStation;
	}
	
	public synchronized byte[] getBsid() {
		return baseStation.getBsid();	
	}

	public synchronized void setBsid(byte[] bsid) {
		baseStation.setBsid(bsid);
		notifyObservers();
	}

	public synchronized Collection<UUEndDevice> getDevices() {

		// Returns a copy, so callers can iterate while devices are added or removed.
		synchronized (devices) {
			return new LinkedList<UUEndDevice> (devices.values());
		}
	}


	/**
	 * The key of a device throughout this class: the uuid bytes read as ISO-8859-1, one character
	 * per byte, so the same bytes always reach the same entry and different bytes different
	 * entries.
	 */
	private static String keyFor(byte[] uuid) {
		return new String(uuid, StandardCharsets.ISO_8859_1);
	}

	public synchronized UUEndDevice getDeviceForId(byte[] uuid) {
		return devices.get(keyFor(uuid));
	}

	public synchronized boolean deviceExists(byte[] uuid) {
		if (getDeviceForId(uuid) != null) {
			return true;
		}
		return false;
	}

	/* Returns the index kept for this ED, assigning the next free one
	 * the first time the ED is seen
	 */
	private int getIdxForEDtoAdd (byte[] uuid) {
	    String strUuid = keyFor(uuid);
	    Integer idx = devicesIndexes.get(strUuid);
	    if (idx == null) {
	        idx = edCounter++;
	        devicesIndexes.put(strUuid, idx);
	    } 
	    
	    return idx;
	}


	/**
	 * A uuid already present is ignored and no deviceAdded event is sent; a new one takes its
	 * index from getIdxForEDtoAdd before being stored.
	 */
	public synchronized void addDevice(byte[] uuid) {

		synchronized (devices) {
			if (getDeviceForId(uuid) == null) {

			    UUEndDevice endDevice = new UUEndDevice(uuid, getIdxForEDtoAdd(uuid));
			    devices.put(keyFor(uuid), endDevice);

				notifyObserversDeviceAddded(endDevice);
			}
		}
	}

	/**
	 * Unknown uuids are ignored. A null timeStamp keeps the current date, and DEVICE_NO_RSSI keeps
	 * the stored registration RSSI. STATUS_DISCONNECTED drops the device from the map and sends
	 * deviceRemoved, then updateDevices is still sent.
	 */
	public synchronized void setEndDeviceStatus(byte[] uuid, byte status, Date timeStamp, short rssi) {
		UUEndDevice device = getDeviceForId(uuid);
		if (device != null) {
			device.setStatus(status);
			if (timeStamp != null) {
				device.setDateAdded(timeStamp);
			}

			if (rssi != UUEndDevice.DEVICE_NO_RSSI) {
				device.setRegistrationRssi(rssi);
			}

			if (status == UUEndDevice.STATUS_DISCONNECTED) {
				removeEndDevice(device);
				notifyObserversDeviceRemoved(device);
			}

			notifyObservers();
		}
	}
	
	private void removeEndDevice(UUEndDevice endDevice) {
		devices.remove(keyFor(endDevice.getUuid()));		
	}
	
	/**
	 * Returns false both for an unknown uuid and for a config the device rejects; observers hear
	 * only about accepted ones.
	 */
	public synchronized boolean setScheduleTransferForDevice(byte[] uuid, byte flag, int window, int interval) {
		boolean valid = false;
	    UUEndDevice device = getDeviceForId(uuid);
	    if (device != null) {
	        valid = device.setScheduleTransferConfig(flag, window, interval);
	        if (valid) {
	        	notifyObservers();
	        }
	    }
	    
	    return valid;
	}

	/**
	 * An uplink from a known device also marks it connected; uplinks for unknown targets are
	 * dropped without any notice.
	 */
	public synchronized void addUplinkToDevice(PSUplink uplink) {

		UUEndDevice device = getDeviceForId(uplink.getTarget());
		if (device != null) {
			device.incrementUplinks(uplink);
			device.setStatus(UUEndDevice.STATUS_CONNECTED);
			notifyObservers();
		}

	}

	/**
	 * Unlike an uplink, a downlink leaves the device status unchanged.
	 */
	public synchronized void addDownlinkToDevice(PSDownlink downlink) {

		UUEndDevice device = getDeviceForId(downlink.getTarget());
		if (device != null) {
			device.incrementDownlinks(downlink);
			notifyObservers();
		}

	}

	/**
	 * Creates the group on first use. Members are matched by uuid, so a uuid already in the group
	 * is only logged, and observers are told even when nothing was added.
	 */
	public synchronized void addDevicesToMulticastGroup(int groupId, List<byte[]> devices) {

		if (!multicastGroups.containsKey(groupId)) {
			multicastGroups.put(groupId, new HashSet<UUEndDevice>());
		}

		Set<UUEndDevice> set = multicastGroups.get(groupId);
		
		for (byte[] uuid : devices) {
			UUEndDevice ed = new UUEndDevice(uuid, -1);
			boolean added = set.add(ed);
			if (!added) {
				ApplicationLogger.debug("Failed to add ED" + ed.getUUIDString() + ". Already in group " + groupId);
			}
		}
		
		notifyObservers();
	}
	
	/**
	 * An unknown group returns early without notifying; a group emptied by removal stays in the
	 * map.
	 */
	public synchronized void removeDevicesFromMulticastGrouo(int groupId, List<byte[]> devices) {
		
		if (!multicastGroups.containsKey(groupId)) {
			return;
		}
		
		Set<UUEndDevice> set = multicastGroups.get(groupId);
		
		for (byte[] uuid : devices) {
			UUEndDevice ed = new UUEndDevice(uuid, -1);
			boolean removed = set.remove(ed);
			if (!removed) {
				ApplicationLogger.debug("Failed to remove ED" + ed.getUUIDString() + ". Not in group " + groupId);
			}
		}
		
		notifyObservers();
		
		
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public synchronized HashMap<Integer, Set<UUEndDevice>> getMulticastGroups() {
		return multicastGroups;
	}
	
	/**
	 * Observers are called in registration order while this lock is held.
	 */
	private synchronized void notifyObservers() {
		for (DevicesObserver observer : observers) {
			observer.updateDevices();
		}		
	}
	
	private synchronized void notifyObserversDevicesCleared() {
		for (DevicesObserver observer : observers) {
			observer.devicesCleared();
		}		
	}
	
	private synchronized void notifyObserversDeviceAddded (UUEndDevice endDevice) {
		for (DevicesObserver observer : observers) {
			observer.deviceAdded(endDevice);
		}	
	}
	
	private synchronized void notifyObserversDeviceRemoved (UUEndDevice endDevice) {
		for (DevicesObserver observer : observers) {
			observer.deviceRemoved(endDevice);
		}	
	}

	public synchronized void addObdserver(DevicesObserver ovserver) {
		observers.add(ovserver);
	}

	public synchronized void removeObdserver(DevicesObserver ovserver) {
		observers.remove(ovserver);
	}	
	
	public synchronized UUSIB0 getSib() {
		return sib0;
	}

	public synchronized void setSib(UUSIB0 sib) {
		this.sib0 = sib;
		notifyObservers();
	}
	
	/**
	 * getBsParameters returns a copied list holding the same parameter objects, so setting the
	 * value on the element changes the stored parameter. A paramIdx outside the list throws from
	 * ArrayList.get.
	 */
	public synchronized void setBSParameterValue(int paramIdx, Long value) {
		BSParameter param = baseStation.getBsParameters().get(paramIdx);
		if (param != null) {
			param.setValue(value);
			notifyObservers();
		}
	}
	public synchronized ArrayList<BSParameter> getBSParameters() {
		return baseStation.getBsParameters();
	}

	public synchronized BSParameter getBSParameterForIdx(int paramIdx) {
		return baseStation.getBsParameterAtIdx(paramIdx);
	}

	
	// SDR Parameters
	public synchronized void setSDRParameters (ArrayList<SDRParameter> sdrParameters) {
		// Entries are merged by id: a repeated id replaces the earlier entry, and ids not in the
		// list stay.
		for (SDRParameter sdrParam : sdrParameters) {
			this.sdrParameters.put(sdrParam.getId(), sdrParam);
		}

		notifyObservers();
	}

	public synchronized void setSDRParameterValue(int sdrParaId, String value) {
		// Unknown ids are ignored without notifying.
		SDRParameter param = sdrParameters.get(sdrParaId);
		if (param != null) {
			param.setValuFromString(value);
			notifyObservers();
		}
	}

	public synchronized Collection<SDRParameter> getSDRParameters() {
		
		// Returns the map's live values view.
		return sdrParameters.values();
	}

	public synchronized SDRParameter getSDRParameterForId(int paramId) {
		return sdrParameters.get(paramId);
	}
	
	public synchronized void setMulticastGroups(HashMap<Integer, ArrayList<byte[]>> multicastGroups) {
		// Rebuilds groups through addDevicesToMulticastGroup, so observers get one update per
		// group plus a final one; two groups give three updateDevices calls.
		this.multicastGroups.clear();
		for (Integer groupId : multicastGroups.keySet()) {
			addDevicesToMulticastGroup(groupId, multicastGroups.get(groupId));
		}

		notifyObservers();
	}

	public synchronized Integer getRunMode() {
		return baseStation.getRunMode();
	
	}

	public synchronized void setRunMode(Integer runMode) {
		baseStation.setRunMode(runMode);
		notifyObservers();	
	}
	
}
