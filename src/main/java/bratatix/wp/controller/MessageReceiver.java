package bratatix.wp.controller;

import bratatix.wp.model.messages.PSMessage;

/**
 * Takes each message IncomingMessagesProcessor parses.
 */
public interface MessageReceiver {

	void receiveMessage(PSMessage message);
}
