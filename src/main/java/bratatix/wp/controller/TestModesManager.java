/*
 * A single shared instance caches the test mode list. refreshTestModes sends a RunMode get through
 * the message controller, which must be set first. The response returns through
 * commandandReceivedResponse, which replaces the cache on success and notifies every listener
 * either way.
 */
package bratatix.wp.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseRunMode;
import bratatix.wp.model.testmode.TestModesListener;
import bratatix.wp.model.testmode.UUTestMode;

/**
 * Holds the test modes the base station offers, read with a RunMode get.
 */
public class TestModesManager implements PSCommandDelegate {

	private static final TestModesManager INSTANCE = new TestModesManager();

	private List<UUTestMode> testModes = new ArrayList<>();
	/**
	 * Copy-on-write lets the listener loops run outside the lock while addListener adds listeners
	 * concurrently.
	 */
	private List<TestModesListener> listeners = new CopyOnWriteArrayList<>();
	private MessageController messageController;

	private TestModesManager() {
	}

	public static TestModesManager getInstance() {
		return INSTANCE;
	}

	public void addListener(TestModesListener listener) {
		listeners.add(listener);
	}

	public synchronized void setMessageController(MessageController messageController) {
		this.messageController = messageController;
	}

	public synchronized List<UUTestMode> getTestModes() {
		// Returns a copy, so callers cannot alter the cache and do not see later refreshes.
		return new ArrayList<>(testModes);
	}

	/**
	 * Sends a RunMode get; the listeners are told when its response arrives.
	 */
	public void refreshTestModes() {
		MessageController controller;
		// The controller is read under the lock but used outside it; if it was never set,
		// sendMessage throws NullPointerException.
		synchronized (this) {
			controller = messageController;
		}
		controller.sendMessage(new PSCommandRunMode(this, (byte) 0, 0));
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		PSCommandResponse response = command.getResponse();
		// A failed response, or one of another type, keeps the old list and reports failure.
		if (response.isSuccess() && response instanceof PSCommandResponseRunMode) {
			synchronized (this) {
				testModes = new ArrayList<>(((PSCommandResponseRunMode) response).getTestModes());
			}
			for (TestModesListener listener : listeners) {
				listener.updateTestModes();
			}
		} else {
			for (TestModesListener listener : listeners) {
				listener.updateTestModesFailed();
			}
		}
	}
}
