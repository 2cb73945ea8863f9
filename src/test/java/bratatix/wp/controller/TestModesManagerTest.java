package bratatix.wp.controller;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

import bratatix.testutil.StandInFixture;
import bratatix.wp.model.messages.pscommands.PSCommandRunMode;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.testmode.TestModesListener;

public class TestModesManagerTest {

	@Test
	public void testModesOfTheBaseStationArrive() throws Exception {
		AtomicInteger updated = new AtomicInteger(), failed = new AtomicInteger();
		TestModesManager manager = TestModesManager.getInstance();
		manager.addListener(new TestModesListener() {
			public void updateTestModes() {
				updated.incrementAndGet();
			}

			public void updateTestModesFailed() {
				failed.incrementAndGet();
			}
		});
		try (StandInFixture f = new StandInFixture(Arrays.asList("Continuous TX", "PER"))) {
			manager.setMessageController(f.messages);
			manager.refreshTestModes();
			StandInFixture.await(() -> updated.get() == 1, StandInFixture.TIMEOUT);
		}
		// The list is read after the fixture has closed, so it lives in the singleton manager
		// rather than the connection.
		assertEquals("Continuous TX:2, PER:3", manager.getTestModes().stream()
				.map(m -> m + ":" + m.getRunMode()).collect(Collectors.joining(", ")));

		// a failed response keeps the list and tells the listeners
		new PSCommandRunMode(manager, (byte) 0, 0).setResponse(new PSCommandResponse(0, new byte[] {0, 0, 0x0b, 0, 1}));
		assertEquals(1, failed.get());
		assertEquals(2, manager.getTestModes().size());
	}
}
