/*
 * Keeps one process-wide map from base station UUID strings to names, filled from a CSV file
 * through OpenCSV beans. The holder class creates the instance on the first getInstance call.
 * Lookups return null for unknown UUIDs, and a later row with the same UUID overwrites an earlier
 * one.
 */
package bratatix.wp.controller;

import com.opencsv.bean.CsvToBeanBuilder;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bratatix.wp.util.ApplicationLogger;

public class BaseStationNameManager {
	
	private Map<String, String> bsNames;
	
	private BaseStationNameManager(){
		bsNames = new HashMap<>();
	}
	
	private static class Holder{
        static final BaseStationNameManager INSTANCE = new BaseStationNameManager();
	}
	
	public static BaseStationNameManager getInstance(){
        return Holder.INSTANCE;
	}
	
	public void loadNamesFromPath(String path){
		try {
			// Clearing first means a failed load leaves the map empty or partly filled, with only
			// a debug log entry.
			bsNames.clear();
			
			try (FileReader reader = new FileReader(path)) {
				List<CSVBaseStation> beans = new CsvToBeanBuilder<CSVBaseStation>(reader)
						.withType(CSVBaseStation.class)
						.build().parse();

				for(CSVBaseStation bs : beans){
					bsNames.put(bs.getUuid(), bs.getName());
				}
			}
			
		} catch (Exception e) {
			ApplicationLogger.debug("Failed to load Base Station names");
		}
	}
	
	public String getNameForUUID(String uuid){
		return bsNames.get(uuid);
	}
}
