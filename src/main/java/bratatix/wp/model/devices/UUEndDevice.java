/*
 * Models one end device seen by the base station: its uuid, status, link counters with the last
 * uplink and downlink times, RSSI readings, schedule transfer config and an index. Equality and
 * hashing use only the uuid bytes, so a copy built with any idx stands for the same device in a
 * hash set. Status values double as indexes into the display strings.
 */
package bratatix.wp.model.devices;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;

public class UUEndDevice {
	/**
	 * Values 0 to 3 are also the positions of their labels in statusStr, so getStatusString needs
	 * status within this range.
	 */
	public static final byte STATUS_NONE 			= 0;
	public static final byte STATUS_REGISTERED 		= 1;
	public static final byte STATUS_CONNECTED 		= 2;
	public static final byte STATUS_DISCONNECTED	= 3;
	
	/**
	 * DevicesStorage treats this rssi value as no reading and leaves the stored registration RSSI
	 * as it is.
	 */
	public static final short DEVICE_NO_RSSI = 0x7FFF;
	
	private static final String[] statusStr = new String [] {
		"-",
		"Registered",
		"Connected",
		"Disconnected",
	};
	private byte[] uuid;
	private Date dateAdded;
	private long uplinksCounter;
	private long downlinksCounter;
	private Date lastUplink;
	private Date lastDownlink;
	private byte status;
	private ScheduleTransferConfig scheduleTransferConfig;
	private int idx;
	private Short registrationRssi;
	private Short lastUplinkRssi;

	
	/**
	 * dateAdded starts as the creation time. Counters start at zero, and both RSSI fields stay
	 * null until a reading arrives.
	 */
	public UUEndDevice (byte[] uuid, int idx) {
		this.uuid = uuid;
		this.dateAdded = Calendar.getInstance().getTime();
		this.uplinksCounter = 0;
		this.downlinksCounter = 0;
		this.lastUplink = null;
		this.lastDownlink = null;
		this.status = STATUS_NONE;
		this.idx = idx;
		this.registrationRssi = null;
		this.lastUplinkRssi = null;
	}
	
    /**
     * Hash code based on the UUID bytes, consistent with equals.
     */      
	@Override
    public int hashCode() {
		return Arrays.hashCode(uuid);
	}
	
    /**
     * Custom function for determining equality.
     * returns true if an object is considered equal to other false otherwise
     */      
	@Override
	public boolean equals(Object obj) {
        if (obj == null) return false;
        
        // isAssignableFrom also accepts subclasses; idx, status and counters play no part in
        // equality.
        if (!UUEndDevice.class.isAssignableFrom(obj.getClass())) {
        	return false;
        }
             
        UUEndDevice other = (UUEndDevice)obj;
        
	    return Arrays.equals(uuid, other.getUuid());
	}
	
	/**
	 * A null RSSI on the uplink keeps the previous lastUplinkRssi.
	 */
	public synchronized void incrementUplinks(PSUplink uplink) {
		uplinksCounter++;
		lastUplink = uplink.getTimestamp();
		if (uplink.getRssi() != null) {
			lastUplinkRssi = uplink.getRssi().shortValue();
		}
	}
	public synchronized void incrementDownlinks(PSDownlink downlink) {
		downlinksCounter++;
		lastDownlink = downlink.getTimestamp();
	}
	
	public synchronized byte[] getUuid () {
		return this.uuid;
	}
	public synchronized Date getDateAdded () {
		return this.dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}
	public synchronized Date getLastUplinkDate () {
		return lastUplink;
	}
	public synchronized Date getLastDownlinkDate () {
		return lastDownlink;
	}

	public synchronized long getUplinksCounter () {
		return uplinksCounter;
	}

	public synchronized long getDownlinksCounter () {
		return downlinksCounter;
	}
	
	/**
	 * Upper-case hex of the uuid bytes, two characters per byte; bytes 0x0A and 0xFF give 0AFF.
	 */
	public synchronized String getUUIDString () {
		return DatatypeConverter.printHexBinary(uuid);
	}
	
	public synchronized String getStatusString () {
		return statusStr[status];
	}
	
	public synchronized byte getStatus() {
		return status;
	}
	
	public synchronized void setStatus(byte status) {
		
		this.status = status;
	}
	
	public synchronized ScheduleTransferConfig getScheduleTransferConfig () {
		return scheduleTransferConfig;
	}
	
	public synchronized boolean setScheduleTransferConfig(byte flag, int window, int interval) {
		boolean valid = false;
		
		// A valid config replaces the current one; an invalid one returns false and keeps it.
		ScheduleTransferConfig sct = new ScheduleTransferConfig();
		valid = sct.setStatus(flag, window, interval);
		if (valid) {
			this.scheduleTransferConfig = sct; 
		}
		
	    return valid; 
	}

	public int getIdx() {
		return idx;
	}

	public Short getRegistrationRssi() {
		return registrationRssi;
	}

	public void setRegistrationRssi(Short registrationRssi) {
		this.registrationRssi = registrationRssi;
	}

	public Short getLastUplinkRssi() {
		return lastUplinkRssi;
	}

	public void setLastUplinkRssi(Short lastUplinkRssi) {
		this.lastUplinkRssi = lastUplinkRssi;
	}
	
	
	
}
