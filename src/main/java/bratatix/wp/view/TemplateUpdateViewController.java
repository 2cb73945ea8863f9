/*
 * Reuses the template view for updating a tag. It titles the screen "Update Tag", and its send
 * button opens the device selection view for an update with this template.
 */
package bratatix.wp.view;

import bratatix.uutemplates.model.UUTemplate;

public class TemplateUpdateViewController extends TemplateViewController {
	
	public TemplateUpdateViewController(
			NavigationController nav, 
			UUTemplate uTemplate) {
		super(nav, uTemplate, false);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		this.labelTitle.setText("Update Tag");
	}
	
	public void btnSendToTagPressed() {
		this.getNavController().showSelectEDAndUdpdateView(uTemplate);
	}

	@Override
	public void doReloadView() {
		
	}

}
