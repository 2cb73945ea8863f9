package bratatix.wp.model.messages;

/**
 * Gets each uplink PSMessageStorage stores.
 */
public interface UplinksReceiver {

	void receiveUplink(PSUplink uplink);
}
