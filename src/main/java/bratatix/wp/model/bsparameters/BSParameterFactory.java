package bratatix.wp.model.bsparameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads parameter definitions from a CSV data file shipped beside this class
 * (id,category,name,min,max,description; lines starting with # are comments).
 */
public class BSParameterFactory {

	/**
	 * Loads name + ".csv" from this package, e.g. "parameters" reads parameters.csv. All values
	 * start unknown.
	 */
	public ArrayList<BSParameter> loadBSParameters(String name) {
		ArrayList<BSParameter> parameters = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream(name + ".csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] v = line.split(",", 6);
				parameters.add(new BSParameter(Integer.parseInt(v[0].trim()), v[2].trim(), v[1].trim(),
						Long.parseLong(v[3].trim()), Long.parseLong(v[4].trim()), v[5].trim()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return parameters;
	}
}
