package bratatix.wp.controller;

import com.opencsv.bean.CsvBindByName;

/**
 * One row of the base station names file (columns uuid,name), read by BaseStationNameManager.
 */
public class CSVBaseStation {

	@CsvBindByName(column = "uuid")
	private String uuid;

	@CsvBindByName(column = "name")
	private String name;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}
}
