/*
 * Holds base station state: FPGA registers, BS parameters, bsid, channel, run mode and a channel
 * blacklist, plus a static check of base channel values. Registers, parameters and blacklist each
 * guard access with their own lock object. Channel, run mode and the parameter methods also lock
 * the instance itself. restart resets everything except bsid, which keeps its value until setBsid.
 */
package bratatix.wp.model.devices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import bratatix.wp.model.bsparameters.BSParameter;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.psconnection.PSConstants;

public class UUBaseStation {
	
	public static final String PARAM_KEY_UT = "UT";
	public static final String PARAM_KEY_BS = "BS";
	
	private ArrayList<FPGARegister> registers;
	private ArrayList<BSParameter> bsParameters;
	/**
	 * Both lock objects are replaced on every restart.
	 */
	private Object registersLock;
	private Object paramsLock;
	private byte[] bsid = new byte[]{};
	private int channel;
	private Integer runMode;
	public static final int DEFAULT_SUB_MODE = 0;
	
	private List<Integer> blackListedChannels;

	
	public UUBaseStation () {
		restart();
	}
	
	public void restart () {
		registers = null;
		registersLock = new Object();
		paramsLock = new Object();
		// channel reads -1 after each restart until setChannel is called.
		channel = -1;
		blackListedChannels = new LinkedList<Integer> ();
		bsParameters = null;
		runMode = null;
	}

	public void setRegisters(ArrayList<FPGARegister> reg) {
		synchronized (registersLock) {
			this.registers = reg;	
		}

	}
	
	public synchronized void setBsParameters(ArrayList<BSParameter> bsParameters) {
		synchronized (paramsLock) {
			this.bsParameters = bsParameters;		
		}
	}
	
	public synchronized ArrayList<BSParameter> getBsParameters() {
		synchronized (paramsLock) {
			return new ArrayList<BSParameter>(bsParameters);
		}
	}
	/**
	 * Keeps only parameters whose category equals the given string exactly, in list order, as a
	 * new list.
	 */
	public synchronized ArrayList<BSParameter> getBsParameters(String category) {
		synchronized (paramsLock) {
			
			return new ArrayList<BSParameter> (bsParameters.stream().filter(elem -> elem.getCategory().compareTo(category) == 0).collect(Collectors.toList()));
		}
		
	}
	/**
	 * Returns the stored object itself; an idx out of range throws from ArrayList.get.
	 */
	public synchronized BSParameter getBsParameterAtIdx(int idx) {
		synchronized (paramsLock) {
			return bsParameters.get(idx);
		}
	}

	public byte[] getBsid() {
		return bsid;
	}

	public void setBsid(byte[] bsid) {
		this.bsid = bsid;
	}

	/**
	 * setRegisters must have run before this, since the list is copied.
	 */
	public ArrayList<FPGARegister> getRegisters () {
		return new ArrayList<FPGARegister> (registers);
	}

	/**
	 * Returns false and leaves the list alone when the channel is already listed, so each channel
	 * appears at most once.
	 */
	public boolean addBlacklistedChannel(int channel) {
		boolean success = true;
		synchronized (blackListedChannels) {
			if (blackListedChannels.indexOf(channel) < 0) {
				blackListedChannels.add(channel);
			} else {
				success = false;
			}
		}
		return success;
	}
	
	public void removeBlacklistedChannel(int channel) {
		synchronized (blackListedChannels) {
			// Integer.valueOf makes this call remove(Object). With a plain int it would remove by
			// position, so removing channel 2 would drop the third entry instead.
			blackListedChannels.remove(Integer.valueOf(channel));
		}
	}

	public void clearBlacklistedChannels() {
		synchronized (blackListedChannels) {
			blackListedChannels.clear();
		}
	
	}
	
	public List<Integer> getBlacklistedChannels() {
		synchronized (blackListedChannels) {
			return new LinkedList<Integer> (blackListedChannels);
		}
	}

	public synchronized int getChannel() {
		return channel;
	}

	public synchronized void setChannel(int channel) {
		this.channel = channel;
	}
	
	public boolean isChannelBlacklisted (int channel) {
		synchronized (blackListedChannels) {
			if (blackListedChannels.indexOf(channel) >= 0) {
				return true;
			}
		}
		return false;
		
	}

	public synchronized Integer getRunMode() {
		return runMode;
	}

	public synchronized void setRunMode(Integer runMode) {
		this.runMode = runMode;
	}
	
	/**
	 * Builds a fresh list on each call, holding two inclusive ranges under the keys min and max.
	 */
	private static List<Map<String, Integer>> getBaseChannelValidRanges() {
		
		List<Map<String, Integer>> validChannels = new ArrayList<>();
			
		HashMap<String, Integer> range1 = new HashMap<>();
		range1.put("min", 	4000);
		range1.put("max", 	5100);
		
		HashMap<String, Integer> range2 = new HashMap<>();
		range2.put("min", 	8000);
		range2.put("max", 	10200);
		
		validChannels.add (range1);
		validChannels.add (range2);
		
		return validChannels;
	}
	
	
	
	/**
	 * Checks the masked value against each range in turn and stops at the first match; for
	 * example, 5100 and 8000 pass while 5101 and 7999 fail.
	 */
	public static boolean validateBaseChannel (short channel) {
		boolean valid = false;

		int chn = (channel & PSConstants.MASK_SHORT);
		List<Map<String, Integer>> validValues = getBaseChannelValidRanges ();
		for (Map<String, Integer> ranges : validValues) {
			Integer min = ranges.get("min"); 
			Integer max = ranges.get("max"); 

			if (chn >= min && chn <= max) {
				valid = true;
				break;
			}
		}


		return valid;
	}


}
