/*
 * The main window controller. At startup it builds the list of default template files, loads them
 * into one UUTemplatesManager, shows the template list, and then disables the menu. It also acts
 * as the NavigationController for child views. Each show method builds a view controller and swaps
 * the centre view through setCurrentView. The template-list controller and its pane are created
 * once and reused. Every other view gets a fresh controller on each call. The templates manager is
 * shared with the list view and the send-templates view. As a ProgressDelegate it only prints
 * transfer progress.
 */
package bratatix.wp.view;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import bratatix.utils.communication.ProgressDelegate;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class MainViewController extends WPMainViewController implements ProgressDelegate, NavigationController {

	/**
	 * A relative path, resolved by java.io.File against the working directory.
	 */
	public static final String DEFAULT_TEMPLATES_PATH = "tag_templates/";

	private TemplatesListViewController templatesListViewController;
	/**
	 * Holds the pane returned by setCurrentView for the template list, and is passed back on the
	 * next call. The other views pass null instead.
	 */
	private Parent templatesPane = null;

	@FXML
	private Button updateTagBtn;

	@FXML
	private VBox buttonsMenu;

	private UUTemplatesManager templatesManager ;

	public MainViewController(MessageController mc, DevicesController dc) {
		super(mc, dc);
		this.templatesListViewController = null;
		templatesManager = new UUTemplatesManager();
	}

	@Override
	public void disableMenuAndActions(boolean disable){
		buttonsMenu.setDisable(disable);
		// The null checks let this run before a centre view has been set.
		if(rootPane != null && rootPane.getCenter() != null){
			rootPane.getCenter().setDisable(disable);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		//load default templates
		List<File> files = new LinkedList<File>();
		// Builds one path for every template index and every template type, such as
		// tag_templates/<rootName>_template_0.xml. new File only forms the path and does not check
		// that the file exists.
		for(int i =0; i < UUTemplatesManager.MAX_TEMPLATES; i++){
			for (UUTemplateType templateType : UUTemplatesManager.TEMPLATE_TYPES.values()) {
				String fileName = new
						StringBuilder(DEFAULT_TEMPLATES_PATH)
						.append(templateType.getFileRootName())
						.append("_template_").append(Integer.toString(i))
						.append(".xml").toString();
				try {
					File file = new File(fileName);
					files.add(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		templatesManager.loadAllTemplatesFromFiles(files, true);

		showTemplatesView();
		// Runs the disable after the current event has been processed, so the menu starts out
		// disabled once the view is up.
		Platform.runLater(new Runnable() {//leave some time to complete view initialization 
			public void run() {
				disableMenuAndActions(true);
			}
		});
	}

	@Override
	public void updateProgress(int recWrittenBytes, int totalBytes) {

		// Prints the counts as given, for example "Progress 512/2048".
		System.out.println(new StringBuilder("Progress ").append(recWrittenBytes).append("/").append(totalBytes).toString());
	}

	@Override
	public void progressFinished(Exception e) {
		// Prints the same message whatever exception is passed in, then its stack trace.
		System.out.println("Transfer finished with error");
		e.printStackTrace();
	}

	@Override
	public void showTemplatesView() {
		// Created lazily once, so the list controller and its state survive navigation away and
		// back.
		if(templatesListViewController == null){
			templatesListViewController = new TemplatesListViewController(this, messageController, devicesController, templatesManager);
		}
		templatesPane = setCurrentView(templatesListViewController, templatesPane, MainViewController.class.getResource("templates/TemplatesListView.fxml"));



	}

	public void btnTemplatesPressed() {
		showTemplatesView();
	}

	@Override
	public void showTemplateUdpdateView(UUTemplate uTemplate) {
		TemplateUpdateViewController vc = new TemplateUpdateViewController(this, uTemplate);
		setCurrentView(vc, null, MainViewController.class.getResource("templates/TemplateUpdateView.fxml"));
	}

	@Override
	public void showTemplateEditView(UUTemplate uTemplate) {
		// The edit view reuses the update view's FXML with a different controller.
		EditTemplateViewController vc = new EditTemplateViewController(this, uTemplate);
		setCurrentView(vc, null, MainViewController.class.getResource("templates/TemplateUpdateView.fxml"));
	}

	@Override
	public void doReloadView() {

	}

	@Override
	public void showSelectEDAndUdpdateView(UUTemplate uTemplate) {
		SendUpdateTagViewController vc = new SendUpdateTagViewController(this, messageController, devicesController, uTemplate);
		setCurrentView(vc, null, MainViewController.class.getResource("templates/SelectEDandSend.fxml"));
	}

	@Override
	public void showSelectEDandSendTemplatesView(UUTemplateType templateType) {
		// Gets the shared templatesManager, so it sees the same loaded templates as the list view.
		SendTemplatesToTagViewController vc = new SendTemplatesToTagViewController(this, messageController, devicesController, templateType, templatesManager);
		setCurrentView(vc, null, MainViewController.class.getResource("templates/SelectEDandSend.fxml"));

	}

	@Override
	public void showSelectEDandSendTemplateView(UUTemplate uTemplate) {
		SendTemplateToTagViewController vc = new SendTemplateToTagViewController(this, messageController, devicesController, uTemplate);
		setCurrentView(vc, null, MainViewController.class.getResource("templates/SelectEDandSend.fxml"));

	}

	@Override
	public void blockUI(boolean block) {
	        // Delegates to the inherited disableUI.
	        disableUI(block);
		
	}

}
