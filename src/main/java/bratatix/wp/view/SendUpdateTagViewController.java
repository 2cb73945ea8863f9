/*
 * Sends an update for one template to the chosen tag. The template given at construction goes to
 * updateTag with the block size and the refresh checkbox state.
 */
package bratatix.wp.view;

import bratatix.rfid.model.UUCommand;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class SendUpdateTagViewController
extends SelectEndDeviceAndSendViewController {
	
	private UUTemplate uTemplate;
	
	public SendUpdateTagViewController(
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
		return tagWriteController.updateTag(uTemplate, UUCommand.BLOCK_SIZE, checkboxRefreshTag.isSelected());
	}

}
