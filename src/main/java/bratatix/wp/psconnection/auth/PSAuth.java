package bratatix.wp.psconnection.auth;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import bratatix.wp.util.ApplicationLogger;

/**
 * The user's key file: a properties file with {@code key=<32 hex digits>} (AES-128 key) and
 * {@code commands=*} or a comma list of command class simple names. A missing or unreadable file
 * gives no key and no commands.
 */
public class PSAuth {

    private byte[] key;
    private boolean allCommands;
    private Set<String> commands = new HashSet<>();

    public PSAuth(String keyFilePath) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(keyFilePath)) {
            properties.load(in);
            key = DatatypeConverter.parseHexBinary(properties.getProperty("key", "").trim());
        } catch (IOException | IllegalArgumentException e) {
            ApplicationLogger.debug("Cannot read key file " + keyFilePath + ": " + e);
        }
        for (String command : properties.getProperty("commands", "").split(",")) {
            command = command.trim();
            if (command.equals("*")) {
                allCommands = true;
            } else if (!command.isEmpty()) {
                commands.add(command);
            }
        }
    }

    /**
     * AES/ECB/NoPadding with the user's key. Without a usable key it returns an empty array, which
     * the base station refuses.
     */
    public byte[] encryptMessage(byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(message);
        } catch (Exception e) {
            ApplicationLogger.debug("Cannot encrypt with the user's key: " + e);
            return new byte[0];
        }
    }

    public boolean isCommandAvailable(Class<?> commandClass) {
        return allCommands || commands.contains(commandClass.getSimpleName());
    }
}
