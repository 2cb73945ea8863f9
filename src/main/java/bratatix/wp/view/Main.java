/*
 * Application entry point. launch starts JavaFX, and doSetUpMainController prepares the main
 * window's FXML loader with a MainViewController bound to the shared message and device
 * controllers.
 */
package bratatix.wp.view;

import javafx.fxml.FXMLLoader;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

public class Main extends BaseApplication {
	public static void main(String[] args) {
		Main.launch(args);
	}

	@Override
	protected void doSetUpMainController(DevicesController dController, MessageController msgController) {
		mainLoader = new FXMLLoader(this.getClass().getResource("templates/mainViewController.fxml"));
		mainController = new MainViewController(msgController, dController);
		mainLoader.setController(mainController);
	}

}
