/*
 * Builds a tab pane with one tab per template type in UUTemplatesManager.TEMPLATE_TYPES, each tab
 * holding a TemplatesView pane loaded from FXML with its own TemplatesViewController. The
 * constructor only stores the collaborators, and initialize, which FXMLLoader calls after
 * injecting tabPane, does the building. Every child controller is kept in a list so that onShow
 * can pass the show event on to each of them after the base handling.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class TemplatesListViewController extends ViewControllerWithNavController {

	private UUTemplatesManager templatesManager;
	@FXML
	private TabPane tabPane;
	private MessageController messageController;
	private DevicesController devicesController;
	private List<TemplatesViewController> templatesViewControllers;
	
	public TemplatesListViewController(NavigationController nav, MessageController mc, DevicesController dc, UUTemplatesManager templatesManager) {
		super(nav);
		this.templatesManager = templatesManager;
		messageController = mc;
		devicesController = dc;
		templatesViewControllers = new LinkedList<TemplatesViewController>();
	}
	
	public void initialize() {
		for (UUTemplateType templateType : UUTemplatesManager.TEMPLATE_TYPES.values()) {
			TemplatesViewController templatesViewController = new TemplatesViewController(getNavController(), messageController, devicesController, templatesManager, templateType);
			// The path is resolved against MainViewController's package, so the file is looked up
			// in a templates subfolder next to that class.
			FXMLLoader loader = new FXMLLoader(MainViewController.class.getResource("templates/TemplatesView.fxml"));
			Parent templatesPane;
			try {
				templatesViewController = new TemplatesViewController(getNavController(), messageController, devicesController, templatesManager, templateType);
				// The controller must be set before load so that the FXML fields and the child's
				// own initialize are bound to this instance.
				loader.setController(templatesViewController);
				templatesPane = loader.load();
				Tab tab = new Tab();
				tab.setText(templateType.getTitle());
				tab.setContent(templatesPane);
				tabPane.getTabs().add(tab);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This runs after the try block, so a controller whose FXML failed to load is still
			// kept and still gets onShow, even though no tab shows it.
			templatesViewControllers.add(templatesViewController);
		}
	}
	

	@Override
	public void doReloadView() {
	}
	
	@Override
	public void onShow() {
		// The base handling runs first, then every child tab's controller is told it is shown,
		// including tabs that are not selected.
		super.onShow();
		for (TemplatesViewController vc : templatesViewControllers) {
			vc.onShow();
		}
	}

}
