/*
 * A JavaFX controller for one FPGA register. It shows the register as an eight-digit hex text
 * field, with one sub-view per bit field below it. Set, or leaving the text field, parses the hex
 * text and hands the value to every field controller. Write validates every field first and then
 * sends a set-register command. Read sends a read command. A successful read or set response is
 * decoded into the register model. Because the controller observes the register, registerChanged
 * redraws the text and the fields.
 */
package bratatix.wp.view;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.fpga.FPGARegister;
import bratatix.wp.model.fpga.FPGARegisterField;
import bratatix.wp.model.fpga.FPGARegisterObserver;
import bratatix.wp.model.messages.pscommands.PSCommand;
import bratatix.wp.model.messages.pscommands.PSCommandDelegate;
import bratatix.wp.model.messages.pscommands.PSCommandFPGAReadRegisters;
import bratatix.wp.model.messages.pscommands.PSCommandFPGASetRegister;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseFPGAReadRegister;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseFPGASetRegister;
import bratatix.wp.util.ApplicationLogger;

public class FPGARegisterViewController extends BaseViewController implements FPGARegisterObserver, PSCommandDelegate{

	/**
	 * A register is 32 bits, so the text field must hold exactly twice this many hex digits, which
	 * is eight.
	 */
	public static final int BYTES_PER_REGISTER = 4;
	@FXML private TextField regValueTextField;
	@FXML private VBox fieldsVBOX;

	private FPGARegister register;
	private List<FPGARegisterFieldController> fieldControllers;


	public FPGARegisterViewController(FPGARegister register, MessageController messageController,
			DevicesController devicesController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController, commandStatusReceiver);
		this.register = register;
		this.fieldControllers = new ArrayList<FPGARegisterFieldController>();
		// The register keeps this controller as an observer, and registerChanged is called through
		// it.
		this.register.addObserver(this);
	}

	public void initialize(){

		setRegisterInputText();

		for (FPGARegisterField field : register.getFields()) {
			try {
				// A field whose view fails to load is never added to fieldControllers, so the
				// later set and validate loops skip it.
				FPGARegisterFieldController fieldVC = new FPGARegisterFieldController(field);
				FXMLLoader fpgaRegisterFieldLoader = new FXMLLoader(getClass().getResource("FPGARegisterFieldView.fxml"));
				fpgaRegisterFieldLoader.setController(fieldVC);
				Parent registerPane = fpgaRegisterFieldLoader.load();
				fieldsVBOX.getChildren().add(registerPane);
				fieldControllers.add(fieldVC);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Losing focus runs the same validate-and-set path as the Set button, so an edit is
		// applied even without pressing it.
		regValueTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldPropertyValue, Boolean newPropertyValue)
			{
				if (!newPropertyValue){ 
					validateInputAndSet();
				}
			}
		});

	}

	/**
	 * The parsed value goes to the field controllers first. The text is then re-rendered from
	 * register.getAs32Bit(), so it ends in canonical uppercase eight-digit form.
	 */
	private void validateInputAndSet() {
		boolean valid = validateInput(true);
		if(valid){
			setRegisterInputText();
		}
	}

	private void setRegisterInputText() {
		// The register is written big-endian into four bytes, so leading zeros are kept. For
		// example, 0x00A1B2C3 becomes "00A1B2C3" and -1 becomes "FFFFFFFF".
		ByteBuffer buffer = ByteBuffer.allocate(BYTES_PER_REGISTER);
		int int32val = register.getAs32Bit();
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(int32val);
		String hexString = DatatypeConverter.printHexBinary(buffer.array());
		regValueTextField.setText(hexString);
		for (FPGARegisterFieldController fpgaRegisterFieldController : fieldControllers) {
			fpgaRegisterFieldController.setFrom32Bit(int32val);
		}
	}

	/**
	 * Accepts only text of exactly eight characters. With save false it only checks the text and
	 * marks the field.
	 */
	public boolean validateInput(boolean save) {
		boolean valid = false;
		int intValue = 0;
		String str = regValueTextField.getText();
		if(str.length() == BYTES_PER_REGISTER*2){
			try{
				// An unsigned parse lets values above 7FFFFFFF fit into an int. For example,
				// "80000000" becomes Integer.MIN_VALUE, which keeps the same bits.
				intValue = Integer.parseUnsignedInt(str, 16);
				valid = true;
			}
			catch (Exception e){
				valid = false;
			}
		}
		else{
			ApplicationLogger.debug("FPGA validateInput: str length invalid");
		}
		
		if(valid && save){
			for (FPGARegisterFieldController fpgaRegisterFieldController : fieldControllers) {
				fpgaRegisterFieldController.setFrom32Bit(intValue);
			}
		}
		// This runs on every call, so valid input also clears an earlier error mark.
		setFieldWithError(!valid);
		return valid;
	}

	private void setFieldWithError(boolean error) {
		// Toggles the CSS pseudo-class :error on the text field.
		PseudoClass errorClass = PseudoClass.getPseudoClass("error");
		regValueTextField.pseudoClassStateChanged(errorClass, error);
	}

	@FXML
	public void setButtonPressed(){
		validateInputAndSet();
	}

	@FXML
	public void writeButtonPressed(){
		boolean valid = true;
		for (FPGARegisterFieldController fieldVC : fieldControllers) {
			// The && short-circuits. After the first field fails, later fields are neither
			// validated nor saved.
			valid = valid && fieldVC.validateInput(true);
		}
		if(valid){
			PSCommandFPGASetRegister cmd = new  PSCommandFPGASetRegister(register, this); 
			cmd.setDelegate(this);
			sendCommandAndUpdateStatusBar(cmd);
		}
		
		
	}
	
	/**
	 * Routes a read response by the register index it carries. The value -1 hands the whole
	 * payload to devicesController.
	 */
	private void setRegisterFromResponse(PSCommandResponseFPGAReadRegister response) {
		// index -1 means the response carries all registers
		if(response.getRegisterIdx() == -1){
			devicesController.setAllFPGARegisters(response.getRegisterContent());
		}
		else if(response.getRegisterIdx() == (byte) (0xff & register.getIndex())){
			if(response.getRegisterContent().length == BYTES_PER_REGISTER){
				// The device payload is little-endian, unlike the big-endian display. The bytes C3
				// B2 A1 00 decode to 0x00A1B2C3.
				ByteBuffer buff = ByteBuffer.wrap(response.getRegisterContent()).order(ByteOrder.LITTLE_ENDIAN);
				register.setFrom32Bit(buff.getInt());
			}
			else{
				System.err.println(new StringBuilder("Discard command response. Received ").append(response.getRegisterContent().length).append(" bytes instead of ").append(BYTES_PER_REGISTER).toString());
			}
		}
		else{
			System.err.println("Discard command response. Register indexes don't match");
		}
	}
	
	@FXML
	public void readButtonPressed(){
		// The result comes back asynchronously through commandandReceivedResponse.
		sendCommandAndUpdateStatusBar(new PSCommandFPGAReadRegisters(register, this));
	}

	@Override
	public void registerChanged() {
		setRegisterInputText();
		setFieldWithError(false);
	}

	@Override
	public void doReloadView() {
		
	}

	@Override
	public void commandandReceivedResponse(PSCommand command) {
		// A successful read or set response is applied to the register. Any other successful
		// response only updates the status bar.
		if(command.getResponse().isSuccess()){
			setStatusBarCommandSuccess(command);
			if ((command instanceof  PSCommandFPGAReadRegisters && 
					command.getResponse() instanceof PSCommandResponseFPGAReadRegister) ||
					(command instanceof PSCommandFPGASetRegister &&
							command.getResponse() instanceof PSCommandResponseFPGASetRegister)) {
				PSCommandResponseFPGAReadRegister resp = (PSCommandResponseFPGAReadRegister) command.getResponse();
				setRegisterFromResponse(resp);
			}
		}
		else{
			displayErrorMessage("Error", "The command failed");
			setStatusBarCommandFailed(command);
		}
	}

	/**
	 * Returns the model's value, not the text field contents, so unsaved typing is not included.
	 */
	public int getRegisterContent() {
		return register.getAs32Bit();
	}

}
