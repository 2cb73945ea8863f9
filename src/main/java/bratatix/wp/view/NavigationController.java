/*
 * The navigation actions that template and device views use to ask the main window to switch views
 * or to block user input.
 */
package bratatix.wp.view;

import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateType;

public interface NavigationController {

	public void showSelectEDAndUdpdateView(UUTemplate template);
	public void showTemplateUdpdateView(UUTemplate template);
	public void showTemplateEditView(UUTemplate template);
	public void showTemplatesView();
	public void showSelectEDandSendTemplatesView(UUTemplateType templateType);
	public void showSelectEDandSendTemplateView(UUTemplate uTemplate);
	/**
	 * true blocks UI interaction and false restores it.
	 */
	public void blockUI(boolean block);

}
