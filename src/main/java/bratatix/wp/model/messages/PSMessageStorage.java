/*
 * Holds a single, process-wide store for incoming messages. addMessage sorts each message by its
 * runtime type: it keeps capped histories of uplinks, downlinks, commands and log messages, passes
 * device data on to DevicesStorage, and notifies observers after each call. Each collection is
 * guarded by locking on itself, and the getters return copies, so callers can iterate without
 * holding the lock. Acknowledgements and command responses are matched to stored entries by
 * application id, so they attach only while the original is still stored. JSON messages may write
 * received file fragments or CSV query results to relative paths, which resolve against the
 * working directory.
 */
package bratatix.wp.model.messages;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import bratatix.wp.controller.MessagesObserver;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.psconnection.PSConstants;
import bratatix.wp.util.ApplicationLogger;

/**
 * Class that acts as repository of messages.
 * New messages are stored here and can be retrieved.
 *
 */
public class PSMessageStorage {

	/**
	 * When an add pushes a history past its cap, exactly one oldest entry is dropped, so each
	 * history holds at most 1000 entries.
	 */
	private static final int MAX_STORED_UPLINKS = 1000;
	private static final int MAX_STORED_DOWNLINKS = 1000;
	private static final int MAX_STORED_COMMANDS = 1000;
	private static final int MAX_STORED_LOG_MESSAGES = 1000;
	private List<MessagesObserver> observers;
	private List<UplinksReceiver> uplinksReceivers;
	private List<PSUplink> uplinks;
	/**
	 * Counts every command ever added, while the commands map is trimmed; only restart resets it.
	 */
	private long commandsCount;
	/**
	 * Keyed by application id and kept in insertion order, so the first key is the oldest;
	 * re-putting an existing id replaces the value but keeps its original position.
	 */
	private LinkedHashMap<Long, PSDownlink> downlinks;
	private LinkedHashMap<Long, PSCommand> commands;
	private List<PSLogMessage> logMessages;

	private PSMessageStorage() {
		uplinks = new LinkedList<PSUplink>();
		downlinks = new LinkedHashMap<Long, PSDownlink>();
		commands = new LinkedHashMap<Long, PSCommand>();
		commandsCount = 0;
		observers = new LinkedList<MessagesObserver>();
		logMessages = new LinkedList<PSLogMessage>();
		uplinksReceivers = new LinkedList<UplinksReceiver>();
	}

	// Singleton
	private static class Holder {
		/**
		 * The nested holder class is initialised only on the first getInstance call, and JVM class
		 * initialisation runs it once even when threads race.
		 */
		static final PSMessageStorage INSTANCE = new PSMessageStorage();
	}

	public static PSMessageStorage getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Removes the stored uplinks, downlinks and commands, resets the
	 * commands counter and notifies the observers.
	 */
	public void restart() {
		// Log messages, observers and uplink receivers survive a restart.
		clearUplinks();
		clearDownlinks();
		synchronized (commands) {
			commands.clear();
			commandsCount = 0;
		}
		this.notifyObservers();
	}

	public void clearUplinks() {
		synchronized (uplinks) {
			uplinks.clear();
		}
	}

	public void clearDownlinks() {
		synchronized (downlinks) {
			downlinks.clear();
		}
	}

	/**
	 * The first matching type branch wins; a message of any other type changes nothing but still
	 * triggers the observer notification at the end.
	 */
	public void addMessage(final PSMessage message) {
		if (message instanceof PSUplink) {
			synchronized (uplinks) {
				PSUplink uplink = (PSUplink) message;
				uplinks.add(uplink);
				DevicesStorage.getInstance().addUplinkToDevice(uplink);
				// The 1001st uplink makes the size 1001, so remove(0) drops the oldest and the
				// size is back to 1000.
				if (uplinks.size() > MAX_STORED_UPLINKS) {
					uplinks.remove(0);
				}
				// Receivers run on the caller's thread while both the uplinks and receivers locks
				// are held, so a slow receiver holds up other threads adding uplinks.
				synchronized (uplinksReceivers) {
					for (UplinksReceiver receiver : uplinksReceivers)
						receiver.receiveUplink(uplink);
				}
			}
		} else if (message instanceof PSDownlink) {
			synchronized (downlinks) {
				PSDownlink downlink = (PSDownlink) message;
				// A downlink whose application id is already stored replaces the earlier one.
				downlinks.put(downlink.getApplicationId(), downlink);
				DevicesStorage.getInstance().addDownlinkToDevice(downlink);
				if (downlinks.size() > MAX_STORED_DOWNLINKS) {
					// drop the oldest entry
					downlinks.remove(downlinks.keySet().iterator().next());
				}
			}
		} else if (message instanceof DownlinkAcknowledgement) {
			addDownlinkAcknowledgement((DownlinkAcknowledgement) message);
		} else if (message instanceof PSCommandResponse) {
			this.addCommandResponse((PSCommandResponse) message);
		} else if (message instanceof PSCommand) {
			synchronized (commands) {
				PSCommand command = (PSCommand) message;
				commands.put(command.getApplicationId(), command);
				// The counter grows even when the put replaced an existing id, so it can exceed
				// the number of distinct commands.
				commandsCount++;
				if (commands.size() > MAX_STORED_COMMANDS) {
					// drop the oldest entry
					commands.remove(commands.keySet().iterator().next());
				}
			}
		} else if (message instanceof PSMessageDiscovery) {
			DevicesStorage.getInstance().setBsid(((PSMessageDiscovery) message).getDeviceId());
		} else if (message instanceof PSMessageDeviceStatus) {
			PSMessageDeviceStatus deviceStatusMessage = (PSMessageDeviceStatus) message;
			// Status messages not meant for an end device are ignored.
			if (deviceStatusMessage.isForEndDevice()) {
				DevicesStorage.getInstance().setEndDeviceStatus(
						deviceStatusMessage.getDeviceId(),
						deviceStatusMessage.getStatus(),
						deviceStatusMessage.getJoinTime(),
						deviceStatusMessage.getRssi());
			}
		} else if (message instanceof PSLogMessage) {
			synchronized (logMessages) {
				logMessages.add((PSLogMessage) message);
				if (logMessages.size() > MAX_STORED_LOG_MESSAGES) {
					logMessages.remove(0);
				}
			}
		} else if (message instanceof PSMessageJson) {
			addJsonMessage((PSMessageJson) message);
		}
		this.notifyObservers();

	}

	/**
	 * A response whose command was never stored, or has already been evicted, is dropped without
	 * notice.
	 */
	private void addCommandResponse(PSCommandResponse response) {

		synchronized (commands) {
			PSCommand cmd = commands.get(response.getApplicationId());
			if (cmd != null)
				cmd.setResponse(response);
		}

	}

	private void addDownlinkAcknowledgement(DownlinkAcknowledgement dlAck) {
		synchronized (downlinks) {
			PSDownlink dl = downlinks.get(dlAck.getApplicationId());
			if (dl != null)
				dl.setDowlinkAcknowledgement(dlAck);
		}

	}

	/**
	 * Observers are called on the thread that added the message, with the observers lock held.
	 */
	private void notifyObservers() {
		synchronized (observers) {
			for (MessagesObserver o : observers)
				o.update();
		}
	}

	public void addObdserver(MessagesObserver ovserver) {
		synchronized (observers) {
			observers.add(ovserver);
		}
	}

	public void removeObdserver(MessagesObserver ovserver) {
		synchronized (observers) {
			observers.remove(ovserver);
		}
	}

	public void addUplinksReceiver(UplinksReceiver receiver) {
		synchronized (uplinksReceivers) {
			uplinksReceivers.add(receiver);
		}

	}

	public void removeUplinksReceiver(UplinksReceiver receiver) {
		synchronized (uplinksReceivers) {
			uplinksReceivers.remove(receiver);
		}

	}

	public List<PSUplink> getUplinks() {
		synchronized (uplinks) {
			return new LinkedList<PSUplink>(uplinks);
		}
	}

	public List<PSUplink> getUplinks(int max) {
		synchronized (uplinks) {
			int toIndex = uplinks.size();
			// With 5 stored uplinks and max 3, fromIndex is 2 and the newest three are returned; a
			// max larger than the size returns the whole list.
			int fromIndex = ((toIndex - max) >= 0) ? (toIndex - max) : 0;
			return new LinkedList<PSUplink>(uplinks.subList(fromIndex, toIndex));
		}
	}

	public List<PSDownlink> getDownlinks() {
		synchronized (downlinks) {
			return new LinkedList<PSDownlink>(downlinks.values());
		}
	}

	public List<PSDownlink> getDownlinks(int max) {
		synchronized (downlinks) {
			int toIndex = downlinks.size();
			int fromIndex = ((toIndex - max) >= 0) ? (toIndex - max) : 0;
			// The subList is a view over a fresh copy, so later changes to the map do not affect
			// it.
			return new LinkedList<PSDownlink>(downlinks.values()).subList(
					fromIndex, toIndex);
		}
	}

	public List<PSCommand> getCommands(int max) {
		synchronized (commands) {
			int toIndex = commands.size();
			int fromIndex = ((toIndex - max) >= 0) ? (toIndex - max) : 0;
			return new LinkedList<PSCommand>(commands.values()).subList(
					fromIndex, toIndex);
		}
	}

	public List<PSCommand> getCommands() {
		synchronized (commands) {
			return new LinkedList<PSCommand>(commands.values());
		}
	}

	public List<PSLogMessage> getLogs() {
		synchronized (logMessages) {
			return new LinkedList<PSLogMessage>(logMessages);
		}
	}

	/**
	 * Summed from per-device counters rather than from the trimmed list, so the total can exceed
	 * MAX_STORED_UPLINKS.
	 */
	public long getUplinksCount() {
		long uplinksCount = 0;
		for (UUEndDevice uuEndDevice : DevicesStorage.getInstance().getDevices()) {
			uplinksCount = uplinksCount + uuEndDevice.getUplinksCounter();			
		}
		return uplinksCount;
	}

	public long getDownlinksCount() {
		long downlinksCount = 0;
		for (UUEndDevice uuEndDevice : DevicesStorage.getInstance().getDevices()) {
			downlinksCount = downlinksCount + uuEndDevice.getDownlinksCounter();			
		}
		return downlinksCount;
	}

	/**
	 * Read without taking the commands lock.
	 */
	public long getCommandsCount() {
		return commandsCount;
	}

	private void addJsonMessage(PSMessageJson message) {
		// A message can carry both a database and a file section, and each present section is
		// handled in turn.
		JSONObject root = message.getJsonObject();
		if (root == null) {
			return;
		}
		if (root.containsKey("database")) {
			handleSQLQueryMessage((JSONObject) root.get("database"));
		}
		if (root.containsKey("file")) {
			handleFileMessage((JSONObject) root.get("file"));
		}
	}

	private String getFileNameWithDate(String name) {
		Date startTime = Calendar.getInstance().getTime();
		// The result is the timestamp, an underscore, then the name; with an empty name it ends in
		// the underscore.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = dateFormat.format(startTime);
		fileName = fileName + "_" + name;
		return fileName;
	}

	/**
	 * Writes one fragment at fragment_offset, so fragments that arrive in any order fill one file;
	 * "rw" mode creates the file if needed and keeps bytes outside the written range.
	 */
	private void handleFileMessage(JSONObject jsonObj) {
		if (jsonObj.containsKey("error")) {
			return;
		}
		try {
			String filename;
			int offset = 0;
			if (jsonObj.containsKey("fragment_offset")) {
				// json-simple parses integral numbers as Long, and intValue narrows them to int.
				offset = ((Long) jsonObj.get("fragment_offset")).intValue();
			}
			if (jsonObj.containsKey("filename")) {
				String name = (String) jsonObj.get("filename");
				// keep only the last path component
				int lastPosDirUnix = name.lastIndexOf("/");
				int lastPosDirWin = name.lastIndexOf("\\");
				// For "a/b\\c.txt", the last "/" is at 1 and the last "\\" at 3, so pos becomes 4
				// and the name "c.txt"; with no separator, pos goes from -1 to 0 and the whole
				// name is kept.
				int pos = Math.max(lastPosDirUnix, lastPosDirWin);
				pos = (pos >= 0) ? (pos + 1) : 0;
				name = name.substring(pos);

				filename = name;
			} else {
				// Without a filename the name comes from the current second, so fragments handled
				// in different seconds go to different files.
				filename = getFileNameWithDate("");
			}
			if (jsonObj.containsKey("content")) {
				String contentb64 = (String) jsonObj.get("content");
				// Uses the URL-safe Base64 alphabet; content containing '+' or '/' makes decode
				// throw, and the catch below logs it.
				byte[] byteArray = Base64.getUrlDecoder().decode(contentb64);
				RandomAccessFile writer = new RandomAccessFile(filename, "rw");
				try {
					writer.seek(offset);
					writer.write(byteArray);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					writer.close();
				}
			}
		} catch (Exception e) {
			ApplicationLogger
					.debug("Error receiving file from JSON object");
			ApplicationLogger.debug(e.toString());
			e.printStackTrace();
		}

	}

	private void handleSQLQueryMessage(JSONObject jsonObj)  {
		if (jsonObj.containsKey("error")) {
			return;
		}
		CSVWriter csvWriter = null;
		try {
			String filename;
			if (jsonObj.containsKey("name")) {
				String name = (String) jsonObj.get("name");
				// Characters other than letters, digits, dot and hyphen become underscores, e.g.
				// "my report!.db" becomes "my_report_.db", before truncation to the length limit.
				name = name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
				if (name.length() > PSConstants.SQL_FILE_NAME_MAX_LENGTH) {
					name = name.substring(0, PSConstants.SQL_FILE_NAME_MAX_LENGTH);
				}
				filename = getFileNameWithDate(name);
			} else {
				filename = getFileNameWithDate("");
			}
			filename = filename + ".csv";
			File file = new File(filename);
			// FileWriter truncates any existing file with the same name.
			FileWriter fWriter = new FileWriter(file);
			
			 csvWriter = new CSVWriter(fWriter);
			if (jsonObj.containsKey("columns")) {
				JSONArray columnsJson = (JSONArray) jsonObj.get("columns");
				String header[] = new String[columnsJson.size()];
				for (int i = 0; i < columnsJson.size(); i++) {
					header[i] = columnsJson.get(i).toString();
				}
				csvWriter.writeNext(header);
			}
			if (jsonObj.containsKey("results")) {
				JSONArray resultsJson = (JSONArray) jsonObj.get("results");
				String line[] = null;
				for (int i = 0; i < resultsJson.size(); i++) {
					// The string form of each result row is split on every comma, and the pieces
					// become that CSV line's fields.
					line = resultsJson.get(i).toString().split(",");
					csvWriter.writeNext(line);
				}

			}
		} catch (Exception e) {
			ApplicationLogger
					.debug("Error receiving SQL response from JSON object");
			ApplicationLogger.debug(e.toString());
			e.printStackTrace();
		} finally {
			try {
				if(csvWriter!= null){
					// Flushing in finally keeps whatever rows were written before an exception.
					csvWriter.flush();
					csvWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

	}

}
