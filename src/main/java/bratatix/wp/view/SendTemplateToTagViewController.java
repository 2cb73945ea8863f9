/*
 * Sends a single template, given at construction, to the chosen tag through the tag write
 * controller.
 */
package bratatix.wp.view;

import bratatix.rfid.model.UUCommand;
import bratatix.uutemplates.model.UUTagType;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class SendTemplateToTagViewController 
		extends SelectEndDeviceAndSendViewController {
	
	private UUTemplate uTemplate;
	
	public SendTemplateToTagViewController(
			NavigationController navController,
			MessageController mc,
			DevicesController dc,
			UUTemplate uTemplate
			) {
		super(navController, mc, dc);
		this.uTemplate = uTemplate;
	}
	
	@Override
	protected boolean doSendDataToTarget(byte[] target) {
		tagWriteController.setM_Uii(target);
		// Rotation is on only for templates whose tag type is UUTag_UMA_270. The refresh checkbox
		// state is passed as the last argument.
		boolean rotate = this.uTemplate.getTemplateType().getTagType() == UUTagType.UUTag_UMA_270;
		return tagWriteController.sendTemplate(uTemplate, UUCommand.BLOCK_SIZE, rotate, checkboxRefreshTag.isSelected());
	}

}
