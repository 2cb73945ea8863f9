/*
 * Lets the user write and read the SIB0/SIB1 settings on the device. btnWriteSIBPressed checks the
 * text fields, builds a UUSIB0 with an optional UUSIB1 and sends a PSCommandSetSIB0and1, while
 * btnReadSIBPressed sends a PSCommandReadSIB. Both pass this view as the command delegate, so
 * commandandReceivedResponse gets the result and stores the SIB0 in the devices controller.
 * doReloadView then shows the stored values in the labels.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.UUSIB0;
import bratatix.wp.model.devices.UUSIB1;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandReadSIB;
import bratatix.wp.model.messages.pscommands.PSCommandSetSIB0and1;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseReadSIB;

public class SIBViewController extends BaseViewController implements PSCommandDelegate {
	@FXML private TextField input_frame_duration;
	@FXML private Label label_frame_duration;
	@FXML private TextField input_even_ra_mcs;
	@FXML private Label label_even_ra_mcs;
	@FXML private TextField input_odd_ra_mcs;
	@FXML private Label label_odd_ra_mcs;
	@FXML private CheckBox checkboxIsSIB1;
	@FXML private Label label_include_sib1;
	@FXML private TextField input_hop_first_ch;
	@FXML private Label label_hop_first_ch;
	@FXML private TextField input_hop_last_ch;
	@FXML private Label label_hop_last_ch;
	@FXML private TextField input_hop_ch_nb;
	@FXML private Label label_hop_ch_nb;
	@FXML private TextField input_nb_ncell_hop_ch;
	@FXML private Label label_nb_ncell_hop_ch;
	@FXML private TextField input_ncell_ch;
	@FXML private Pane ncellHopChContainer;
	
	public SIBViewController(
			DevicesController devicesController,
			MessageController messageController,
			CommandStatusReceiver commandStatusReceiver
			) {
				super(devicesController, messageController, commandStatusReceiver);
	}
	
	public void initialize() {
		
	}
	
	@FXML
	public void input_nb_ncell_hop_chChanged() {
	}
	
	@FXML
	public void btnWriteSIBPressed() {
		synchronized(this) {
			try {

			UUSIB0 sib0 = null;
			UUSIB1 sib1 = null;
			// Frame duration must lie in 0 to 3 and the two RA MCS values in the sets declared on
			// UUSIB0. If any step up to the send throws, the catch below only prints the stack
			// trace and no command goes out.
			Integer i_frame_duration = validateAndGetIntegerTextFieldMinMax(input_frame_duration, 0, 3);
			Integer i_even_ra_mcs = validateAndGetIntegerTextFieldSetValues(input_even_ra_mcs, UUSIB0.EVEN_RA_MCS_VALID_VALUES);
			Integer i_odd_ra_mcs = validateAndGetIntegerTextFieldSetValues(input_odd_ra_mcs, UUSIB0.ODD_RA_MCS_VALID_VALUES);
			boolean includeSIB1 = this.checkboxIsSIB1.isSelected();
			// SIB1 is built only when the checkbox is ticked; otherwise sib1 stays null and is
			// passed as null into UUSIB0.
			if (includeSIB1) {
				Integer i_hop_first_ch = validateAndGetIntegerTextFieldMinMax(input_hop_first_ch, 0, 10000);
				Integer i_hop_last_ch = validateAndGetIntegerTextFieldMinMax(input_hop_last_ch, 0, 255);
				Integer i_hop_ch_nb = validateAndGetIntegerTextFieldMinMax(input_hop_ch_nb, 0, 63);
				// Values within the checked ranges, the largest being 10000, fit in a short (max
				// 32767), so shortValue keeps the number unchanged.
				short hop_first_ch = i_hop_first_ch.shortValue();
				short hop_last_ch = i_hop_last_ch.shortValue();
				short hop_ch_nb = i_hop_ch_nb.shortValue();
				// hop channel list is sent empty
				sib1 = new UUSIB1(hop_first_ch, hop_last_ch, hop_ch_nb, (short)0, new short[0]);
			}
			short frame_duration = i_frame_duration.shortValue();
			short even_ra_mcs = i_even_ra_mcs.shortValue();
			short odd_ra_mcs = i_odd_ra_mcs.shortValue();
			// sib1 is nested inside sib0, so one set command carries both blocks.
			sib0 = new UUSIB0(frame_duration, (short)-1, even_ra_mcs, odd_ra_mcs, sib1);
			PSCommandSetSIB0and1 cmd = new PSCommandSetSIB0and1(this, sib0);
			sendCommandAndUpdateStatusBar(cmd);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@FXML
	public void btnReadSIBPressed() {
		synchronized(this) {
			PSCommandReadSIB cmd = new PSCommandReadSIB(this);
			sendCommandAndUpdateStatusBar(cmd);
		}
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// On success the status bar is updated first. A set command stores the SIB0 it sent, and a
		// read stores the SIB0 parsed from its response. A read whose response is not a
		// PSCommandResponseReadSIB shows an error instead. Other command types only get the status
		// bar update.
		if(command.getResponse().isSuccess()) {
			setStatusBarCommandSuccess(command);
			if (command instanceof PSCommandSetSIB0and1) {
				devicesController.setSIB(((PSCommandSetSIB0and1) command).getSib0());
			} else if (command instanceof PSCommandReadSIB) {
				PSCommandResponse resp = command.getResponse();
				if (resp instanceof PSCommandResponseReadSIB) {
					devicesController.setSIB(((PSCommandResponseReadSIB) resp).getSib0());
				} else {
					displayErrorMessage("Error", "Error in command response format");
				}
			}
		} else {
			displayErrorMessage("Error", "Command failed");
			setStatusBarCommandFailed(command);
		}		
		
	}

	@Override
	public void doReloadView() {
		// Shows whatever SIB0 the devices controller holds, so it reflects the last successful
		// write or read. The hop labels are filled only when sib0 reports SIB1 present; otherwise
		// they show "-".
		UUSIB0 sib0 = devicesController.getSIB();
		UUSIB1 sib1 = sib0.getSib1();
		this.label_frame_duration.setText(Short.toString(sib0.getFrame_duration()));
		this.label_even_ra_mcs.setText(Short.toString(sib0.getEven_ra_mcs()));
		this.label_odd_ra_mcs.setText(Short.toString(sib0.getOdd_ra_mcs()));
		this.label_include_sib1.setText(Boolean.toString(sib0.isSib1_present()));
		if (sib0.isSib1_present()) {
			this.label_hop_first_ch.setText(Short.toString(sib1.getHop_first_ch()));
			this.label_hop_last_ch.setText(Short.toString(sib1.getHop_ch_spacing()));
			this.label_hop_ch_nb.setText(Short.toString(sib1.getHop_ch_nb()));
		} else {
			this.label_hop_first_ch.setText("-");
			this.label_hop_last_ch.setText("-");
			this.label_hop_ch_nb.setText("-");
		}
	}

	
}
