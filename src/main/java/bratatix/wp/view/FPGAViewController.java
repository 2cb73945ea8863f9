/*
 * Builds a TabPane with one tab per FPGA register known to devicesController. Each tab's content
 * is loaded from FPGARegisterView.fxml with its own FPGARegisterViewController. Those controllers
 * are kept in registerControllers so other code can reach them after initialize. A register whose
 * view fails to load gets no tab, and the error is only printed.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.fpga.FPGARegister;

public class FPGAViewController extends BaseViewController {

	@FXML
	private TabPane tabPane;

	private ArrayList<FPGARegisterViewController> registerControllers;

	public FPGAViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
		registerControllers = new ArrayList<FPGARegisterViewController>();
	}

	public void initialize(){
		for (FPGARegister fpgaRegister : devicesController.getFpgaRegisters()) {
			FXMLLoader fpgaRegisterLoader = new FXMLLoader(getClass().getResource("FPGARegisterView.fxml"));
			try {


				// The controller is added to the list before load runs, so the list holds one
				// entry per register whether or not its FXML loads.
				FPGARegisterViewController registerController = new FPGARegisterViewController(fpgaRegister, messageController, devicesController, commandStatusReceiver);
				registerControllers.add(registerController);
				fpgaRegisterLoader.setController(registerController);
				Parent registerPane = fpgaRegisterLoader.load();
				Tab tab = new Tab();
				// The tab title is "Reg" plus the register index. For example, index 3 gives
				// "Reg3".
				tab.setText(new StringBuilder("Reg").append(fpgaRegister.getIndex()).toString());
				tab.setContent(registerPane);
				tabPane.getTabs().add(tab);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public ArrayList<FPGARegisterViewController> getRegisterControllers() {
		return registerControllers;
	}

	@Override
	public void doReloadView() {

	}

}
