package bratatix.wp.view;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.util.ApplicationLogger;

/**
 * Subclasses must assign mainLoader in doSetUpMainController, because start loads it right
 * afterwards.
 */
public abstract class BaseApplication extends Application {

	protected static final int STAGE_MIN_W = 1024;
	protected static final int STAGE_MIN_H = 600;
	protected ConnectionManagerViewController mainController;
	protected FXMLLoader mainLoader;

	@Override
	public void start(Stage primaryStage) {
		try {


			DevicesController dc = new DevicesController();
			MessageController mc = new MessageController(dc);

			// If mainLoader is still null here, load throws. The catch below prints the trace
			// and ends the program, since no window is shown.
			doSetUpMainController (dc, mc);

			Parent root = mainLoader.load();

			Scene scene = new Scene(root,STAGE_MIN_W, STAGE_MIN_H);


			primaryStage.getIcons().add(new Image("res/bratatix_icon_152.png"));

			primaryStage.setScene(scene);
			primaryStage.show();
			// Minimum sizes are applied after show.
			primaryStage.setMinWidth(STAGE_MIN_W);
			primaryStage.setMinHeight(STAGE_MIN_H);


		} catch(Exception e) {
			e.printStackTrace();
			// Without its window the program has nothing to run.
			Platform.exit();
		}
	}

	protected abstract void doSetUpMainController(DevicesController dc, MessageController mc);

	@Override
	public void stop() throws Exception {
		super.stop();
		ApplicationLogger.debug("Application is closing");
		// mainController is null if the subclass never set it.
		if (mainController != null) {
			mainController.disconnect();
		}
	}

}
