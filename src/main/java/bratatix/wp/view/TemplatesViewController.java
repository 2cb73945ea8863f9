/*
 * Shows the templates of one template type as a grid of item panes, three per row, each loaded
 * from FXML with its own TemplateListItemController. The templates are fetched from
 * UUTemplatesManager by the type's tag type when FXMLLoader calls initialize. onShow is forwarded
 * to every item controller that loaded, and the load button asks the navigation controller to open
 * the send view for this same type.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.GridPane;

import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class TemplatesViewController extends ViewControllerWithNavController {

	private final int ELEMENTS_PER_ROW = 3;
	private UUTemplatesManager templatesManager;
	private UUTemplateType templateType;
	@FXML
	private GridPane gridPane;
	private List<TemplateListItemController> itemControllers;
	
	public TemplatesViewController(NavigationController nav, MessageController mc, DevicesController dc, UUTemplatesManager templatesManager, UUTemplateType templateType) {
		super(nav);
		this.templatesManager = templatesManager;
		this.templateType = templateType;
		itemControllers = new ArrayList<>();
	}
	
	public void initialize() {
		
		// Only templates whose tag type matches this controller's template type are listed.
		ArrayList<UUTemplate> templates = templatesManager.getTemplates(templateType.getTagType());
		
		for (int i = 0; i < templates.size(); i++) {
			try {
				UUTemplate t = templates.get(i);
				// Row and column come from the list index, for example index 4 gives row 1, column
				// 1, and index 3 gives row 1, column 0.
				int row = i / ELEMENTS_PER_ROW;
				int col = i % ELEMENTS_PER_ROW;
				TemplateListItemController itemController = new TemplateListItemController(getNavController(), t);
				// getClass() resolves the path against this class's package, so the item FXML sits
				// in a templates subfolder beside it.
				FXMLLoader loader = new FXMLLoader(getClass().getResource("templates/TemplateListItem.fxml"));
				loader.setController(itemController);
				Parent newPane = loader.load();
				gridPane.add(newPane, col, row);
				// Reached only after a successful load, so a failing item leaves its grid cell
				// empty and gets no onShow calls.
				itemControllers.add(itemController);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void doReloadView() {
	}
	
	/**
	 * Passes this view's template type, so the send view works on the same kind of templates shown
	 * here.
	 */
	public void btnLoadTemplatesPressed() {
		getNavController().showSelectEDandSendTemplatesView(templateType);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		for (TemplateListItemController vc : itemControllers) {
			vc.onShow();
		}
	}
}
