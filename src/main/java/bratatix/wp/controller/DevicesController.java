/*
 * Facade over the DevicesStorage singleton. It registers devices found in incoming messages,
 * decodes FPGA register dumps, and forwards channel, blacklist, multicast, SIB, BS and SDR
 * parameter, schedule and run-mode calls to the storage. The synchronized methods exclude only one
 * another on this controller instance, not the unsynchronized ones.
 */
package bratatix.wp.controller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageDeviceStatus;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.sdr.SDRParameter;

public class DevicesController {
    private DevicesStorage devicesStorage;

    public DevicesController() {
        devicesStorage = DevicesStorage.getInstance();
    }

    /**
     * Takes the target from an uplink, or the device id from a device status meant for an end
     * device; any other message leaves target null and adds nothing.
     */
    public void lookForNewDeviceInMessage(PSMessage message) {
        byte[] target = null;
        if (message instanceof PSUplink) {
            PSUplink uplink = (PSUplink) message;
            target = uplink.getTarget();
        } else if (message instanceof PSMessageDeviceStatus) {
            PSMessageDeviceStatus deviceStatus = (PSMessageDeviceStatus) message;
            if (deviceStatus.isForEndDevice()) {
                target = deviceStatus.getDeviceId();
            }
        }

        if(target != null) {
            // Adds the device only when the storage does not already know it, so repeated messages
            // from one device register it once.
            if(!devicesStorage.deviceExists(target)) {
                devicesStorage.addDevice(target);
            }
        }
    }

    public ArrayList<FPGARegister> getFpgaRegisters() {
        return devicesStorage.getBaseStation().getRegisters();
    }

    /**
     * Expects exactly four bytes per register: with 10 registers, 40 bytes are read as ten
     * big-endian ints (ByteBuffer's default) in list order. Any other length changes nothing,
     * prints to stderr and returns false.
     */
    public boolean setAllFPGARegisters(byte[] data) {
        boolean success = false;

        if(data.length == Integer.BYTES*getFpgaRegisters().size()) {
            ByteBuffer buff = ByteBuffer.wrap(data);
            ArrayList<FPGARegister> registers = getFpgaRegisters();
            for(int i = 0; i < registers.size(); i++) {
                registers.get(i).setFrom32Bit(buff.getInt());
            }
            success = true;
        }
        else {
            System.err.println("Discard command response. Received " + data.length + " bytes instead of " + Integer.BYTES*getFpgaRegisters().size());
        }

        return success;
    }

    public synchronized void restart() {
        devicesStorage.restart();
    }

    public int getLastChannelSet() {
        return devicesStorage.getBaseStation().getChannel();
    }

    /**
     * Stores the value as the base station's channel, which getLastChannelSet reads back.
     */
    public void setBaseFrequency(int channel) {
        devicesStorage.getBaseStation().setChannel(channel);
    }

    /**
     * The blacklist methods all act on the base station object held by the storage, and the add
     * result comes from it.
     */
    public List<Integer> getBlacklistedChannels() {
        return devicesStorage.getBaseStation().getBlacklistedChannels();
    }

    public boolean addBlacklistedChannel(int channel) {
        return devicesStorage.getBaseStation().addBlacklistedChannel(channel);
    }

    public void removeBlacklistedChannel(int channel) {
        devicesStorage.getBaseStation().removeBlacklistedChannel(channel);
    }

    public void clearBlacklistedChannels() {
        devicesStorage.getBaseStation().clearBlacklistedChannels();
    }

    public boolean isChannelBlacklisted(int channel) {
        return devicesStorage.getBaseStation().isChannelBlacklisted(channel);
    }

    /**
     * Changes to multicast groups go through the storage; the synchronized wrappers keep these
     * calls from interleaving through this controller.
     */
    public synchronized void addDevicesToMulticastGroup(int groupId, List<byte[]> devices) {
        devicesStorage.addDevicesToMulticastGroup(groupId, devices);
    }

    public synchronized void removeDevicesFromMulticastGrouo(int groupId, List<byte[]> devices) {
        devicesStorage.removeDevicesFromMulticastGrouo(groupId, devices);
    }

    public synchronized HashMap<Integer, Set<UUEndDevice>> getMulticastGroups(){
        return devicesStorage.getMulticastGroups();
    }

    public UUSIB0 getSIB() {
        return devicesStorage.getSib();
    }

    public void setSIB(UUSIB0 sib) {
        devicesStorage.setSib(sib);
    }

    /**
     * Forwards to the storage's BS parameter setter.
     */
    public void setBSParameterValue(int paramIdx, Long value) {
        devicesStorage.setBSParameterValue(paramIdx, value);
    }

    public ArrayList<BSParameter> getBSParameters() {
        return devicesStorage.getBSParameters();
    }

    public BSParameter getBSParameterForIdx(int paramIdx) {
        return devicesStorage.getBSParameterForIdx(paramIdx);
    }

    /**
     * SDR parameters are addressed by id and set from a string, unlike the numeric BS parameters,
     * which are addressed by index.
     */
    public void setSDRParameterValue(int sdrParaId, String value) {
        devicesStorage.setSDRParameterValue(sdrParaId, value);
    }

    public Collection<SDRParameter> getSDRParameters() {
        return devicesStorage.getSDRParameters();
    }

    public SDRParameter getSDRParameterForId(int paramId) {
        return devicesStorage.getSDRParameterForId(paramId);
    }

    public byte[] getBaseStationId() {
        return devicesStorage.getBsid();
    }
    
    public void setMulticastGroups(HashMap<Integer, ArrayList<byte[]>> multicastGroups) {
    	devicesStorage.setMulticastGroups(multicastGroups);
    }

	/**
	 * Returns the storage's result for the device with this UUID, together with the flag, window
	 * and interval.
	 */
	public synchronized boolean setScheduleTransferForDevice(byte[] uuid, byte flag, int window, int interval) {
		return devicesStorage.setScheduleTransferForDevice(uuid, flag, window, interval);
	}

	public void setRunMode(Integer runMode) {
		devicesStorage.setRunMode(runMode);
	}

	public Integer getRunMode() {
		return devicesStorage.getRunMode();
	}

	/**
	 * MessageController.sendMessage calls this to mark whether the target of a UUID-addressed
	 * downlink is a known device; null means unknown.
	 */
	public synchronized UUEndDevice getDeviceForId(byte [] uuid){
		return devicesStorage.getDeviceForId(uuid);
	}
}
