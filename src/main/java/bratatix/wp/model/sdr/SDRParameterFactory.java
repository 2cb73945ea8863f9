package bratatix.wp.model.sdr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads SDR parameter definitions from sdr_parameters.csv shipped beside this class
 * (id,category,name,min,max,step,default,description; lines starting with # are comments).
 */
public class SDRParameterFactory {

	/**
	 * Loads the definitions in file order; each value starts at its default.
	 */
	public ArrayList<SDRParameter> loadSDRParameters() {
		ArrayList<SDRParameter> parameters = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("sdr_parameters.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] v = line.split(",", 8);
				parameters.add(new SDRParameter(Integer.parseInt(v[0].trim()), v[2].trim(), v[1].trim(),
						Integer.parseInt(v[3].trim()), Integer.parseInt(v[4].trim()), Integer.parseInt(v[5].trim()),
						Integer.parseInt(v[6].trim()), v[7].trim()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return parameters;
	}
}
