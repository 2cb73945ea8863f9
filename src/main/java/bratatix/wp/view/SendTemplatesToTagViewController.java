/*
 * Sends, one after another, every template the templates manager holds for one tag type to the
 * chosen tag.
 */
package bratatix.wp.view;

import java.util.ArrayList;

import bratatix.rfid.model.UUCommand;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class SendTemplatesToTagViewController 
			extends SelectEndDeviceAndSendViewController  {

	private UUTemplateType templateType;
	private UUTemplatesManager templatesManager;
	
	public SendTemplatesToTagViewController(
			NavigationController navController,
			MessageController mc,
			DevicesController dc,
			UUTemplateType templateType,
			UUTemplatesManager templatesManager
			) {
		super(navController, mc, dc);
		this.templateType = templateType;
		this.templatesManager = templatesManager;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The refresh option is hidden because each template below is sent with refresh set to
		// false.
		this.checkboxRefreshTag.setVisible(false);
	}

	@Override
	protected boolean doSendDataToTarget(byte[] target) {
		tagWriteController.setM_Uii(target);	
		boolean rotate = true;
		boolean success = true;
		ArrayList<UUTemplate> templatesToSend = this.templatesManager.getTemplates(templateType.getTagType());
		for(UUTemplate utemplate : templatesToSend) {
			// The &= keeps looping after a failure, so every template is still attempted. The
			// result is false if any send returned false; an empty list returns true.
			success &= tagWriteController.sendTemplate(utemplate, UUCommand.BLOCK_SIZE, rotate, false);
		}
		return success;
	}

}
