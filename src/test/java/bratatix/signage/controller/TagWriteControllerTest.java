/*
 * Sends a template and then a tag update through TagWriteController against StandInFixture. It
 * then waits until every downlink is acknowledged with status 0, and until the fixture has counted
 * one good tag frame per downlink and no bad ones.
 */
package bratatix.signage.controller;

import static bratatix.testutil.StandInFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

import bratatix.testutil.FxTestSupport;
import bratatix.testutil.StandInFixture;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.persistence.UUTemplateFilesManager;
import bratatix.wp.model.messages.PSDownlink;

public class TagWriteControllerTest {

	private static final String ED = "00112233445566778899AABBCCDDEEFF";

	@Test
	public void templateAndUpdateReachTheTagAcknowledgedWithGoodFrames() throws Exception {
		UUTemplate t = UUTemplateFilesManager.loadUUTemplateFromFile(new File("tag_templates/270_template_0.xml"), 0);
		try (StandInFixture f = new StandInFixture()) {
			// The fixture is told that end device ED joins before any downlink is addressed to it.
			f.standIn.handleLine("join " + ED);
			TagWriteController twc = new TagWriteController(null, f.messages);
			twc.setM_Uii(DatatypeConverter.parseHexBinary(ED));
			List<PSDownlink> sent = new ArrayList<>();
			// the template image is drawn on the FX thread, as the send screen does
			assertTrue(FxTestSupport.onFx(() -> twc.sendTemplate(t, 160, true, true)));
			// Downlinks are collected after each call, so the checks below cover both the template
			// and the update.
			sent.addAll(twc.getDowlinksSent());
			assertTrue(sent.size() > 1);
			assertTrue(twc.updateTag(t, 160, true));
			sent.addAll(twc.getDowlinksSent());
			// Acks arrive asynchronously, so the test waits for all of them to be set before
			// checking that each one is 0.
			await(() -> sent.stream().allMatch(dl -> dl.getAckStatus() != null), StandInFixture.TIMEOUT);
			assertTrue(sent.stream().allMatch(dl -> dl.getAckStatus() == 0));
			await(() -> f.standIn.getGoodTagFrames() == sent.size(), StandInFixture.TIMEOUT);
			assertEquals(0, f.standIn.getBadTagFrames());
		}
	}
}
