/*
 * Builds one sub-view per SDR parameter and refreshes them together. initialize asks the devices
 * controller for the parameters, creates a SDRParameterViewController for each, loads
 * SDRParameterView.fxml with that controller and adds the loaded pane to the container for the
 * parameter's category. doReloadView then calls updateInput on every stored controller.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.sdr.SDRParameter;

public class SDRViewController extends BaseViewController {
	@FXML private Pane txContainer;
	@FXML private Pane rxIinContainer;
	@FXML private Pane rxOutContainer;
	
	/**
	 * Keyed by parameter id, so a second parameter with the same id replaces the earlier
	 * controller here, and only the last one is refreshed, while both panes stay on screen.
	 */
	private HashMap<Integer, SDRParameterViewController> parameterVCs = new HashMap<>();
	
	public SDRViewController(
			DevicesController devicesController,
			MessageController messageController,
			CommandStatusReceiver commandStatusReceiver
			) {
		super(devicesController, messageController, commandStatusReceiver);
	}

	public void initialize() {
		synchronized (this) {
			Collection<SDRParameter> parameters = devicesController.getSDRParameters();
			for (SDRParameter sdrParameter : parameters) {
				SDRParameterViewController vc = 
						new SDRParameterViewController(
							devicesController, 
							messageController, 
							commandStatusReceiver,
							sdrParameter.getId());
				parameterVCs.put(sdrParameter.getId(), vc);
				FXMLLoader loader = new FXMLLoader(getClass().getResource("SDRParameterView.fxml"));
				loader.setController(vc);
				try {
					Pane newPane = loader.load();
					Pane parent = null;
					// An unknown category, for example "foo", falls to the default and lands in
					// the tx container, so parent is never null at the add below.
					switch(sdrParameter.getCategory()) {
					case "tx": {
						parent = txContainer;
						break;
					}
					case "rx_in": {
						parent = rxIinContainer;
						break;
					}
					case "rx_out": {
						parent = rxOutContainer;
						break;
					}
					default:
						parent = txContainer;
					}
					parent.getChildren().add(newPane);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
	
	@Override
	public void doReloadView() {
		for (SDRParameterViewController vc : parameterVCs.values()) {
			vc.updateInput();
		}
		
	}

	
}
