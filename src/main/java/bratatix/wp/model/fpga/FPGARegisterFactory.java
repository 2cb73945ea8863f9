package bratatix.wp.model.fpga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads register definitions from fpga_registers.csv shipped beside this class: one field per
 * line (index,name,msb,lsb,default hex,R or RW,description); lines with the same index form one
 * register, in order of first appearance. Lines starting with # are comments.
 */
public class FPGARegisterFactory {

	/**
	 * New registers, each field at its default value.
	 */
	public ArrayList<FPGARegister> loadRegisters() {
		Map<Integer, ArrayList<FPGARegisterField>> fields = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("fpga_registers.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] v = line.split(",", 7);
				fields.computeIfAbsent(Integer.parseInt(v[0].trim()), k -> new ArrayList<>())
						.add(new FPGARegisterField(v[1].trim(), Integer.parseInt(v[2].trim()),
								Integer.parseInt(v[3].trim()), Integer.parseUnsignedInt(v[4].trim(), 16),
								v[5].trim().equalsIgnoreCase("RW"), v[6].trim()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ArrayList<FPGARegister> registers = new ArrayList<>();
		fields.forEach((index, list) -> registers.add(new FPGARegister(index, list)));
		return registers;
	}
}
