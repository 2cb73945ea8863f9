/*
 * Controls one entry in a template list. It shows a preview image of the template and buttons that
 * open its edit or update view through the navigation controller.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import bratatix.uutemplates.controller.desktop.DesktopTemplatePreviewGenerator;
import bratatix.uutemplates.model.UUTemplate;

public class TemplateListItemController 
	extends ViewControllerWithNavController {
	private static final int ITEM_TEMPLATE_H = 176;
	private static final int ITEM_TEMPLATE_W = 264;
	
	private UUTemplate uTemplate;
	@FXML private Pane previewPane;
	@FXML private Button btnEditTemplate;
	@FXML private Pane btnsContainer;
	
	public TemplateListItemController(NavigationController nav, UUTemplate uTemplate) {
		super(nav);
		this.uTemplate = uTemplate;
	}
	
	public void initialize() {
		// Templates that are not customizable lose the edit button, so btnEditPressed can only
		// fire for customizable ones.
		if (!uTemplate.isCustomizable()) {
			btnsContainer.getChildren().remove(btnEditTemplate);
		}
		refresh();
	}
	
	public void btnEditPressed() {
		getNavController().showTemplateEditView(uTemplate);
	}
	
	public void btnUpdatePressed() {
		getNavController().showTemplateUdpdateView(uTemplate);
	}

	/**
	 * Regenerates the 264 by 176 preview on each call and clears the pane first, so repeated calls
	 * from initialize and every onShow leave exactly one image.
	 */
	public void refresh() {
		DesktopTemplatePreviewGenerator prevGenerator = new DesktopTemplatePreviewGenerator(1.0f);
		ImageView imgView = prevGenerator.getImageViewOfTemplate(
				uTemplate, 
				ITEM_TEMPLATE_W,
				ITEM_TEMPLATE_H,
				true, 
				true, 
				true
				);
		previewPane.getChildren().clear();
		previewPane.getChildren().add(imgView);
	}

	@Override
	public void doReloadView() {		
	}
	
	@Override
	public void onShow() {
		super.onShow();
		refresh();
	}

}
