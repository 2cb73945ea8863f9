/*
 * Binds one FPGA register field to a row of labels and a hex input. initialize fills the labels,
 * shows the current and default values as hex trimmed to the field's bit width, and disables input
 * for read-only fields. When the input loses focus, validateInput parses the hex and writes it
 * into the field model only if the model accepts it. setFrom32Bit lets the owner push a whole
 * register value into writable fields and redisplay it.
 */
package bratatix.wp.view;

import java.nio.ByteBuffer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.model.fpga.FPGARegisterField;

public class FPGARegisterFieldController {

  @FXML
  private Label labelName;

  @FXML
  private Label labelMsb;

  @FXML
  private Label labelLsb;

  @FXML
  private TextField inputValue;

  @FXML
  private Label labelDefault;

  @FXML
  private Label labelWrite;

  @FXML
  private Label labelDescription;

  /**
   * The model object given by the caller; accepted edits are written straight into it.
   */
  private FPGARegisterField registerField;

  public FPGARegisterFieldController(FPGARegisterField registerField) {
    super();
    this.registerField = registerField;
  }

  public void initialize() {
    labelName.setText(registerField.getName());
    labelLsb.setText(Integer.toString(registerField.getLsb()));
    labelMsb.setText(Integer.toString(registerField.getMsb()));
    inputValue.setText(getTextForValue(registerField.getValue()));
    inputValue.setEditable(registerField.isWritable());
    inputValue.setDisable(!registerField.isWritable());
    labelDefault.setText(getTextForValue(registerField.getDefaultValue()));
    String writeMode = registerField.isWritable() ? "R/W" : "R";
    labelWrite.setText(writeMode);
    labelDescription.setText(registerField.getDescription());

    inputValue.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
        Boolean newPropertyValue) {
        if (!newPropertyValue) {
          validateInput(true);
        }
      }
    });
  }

  /**
   * Writes the value big-endian into a register-sized buffer, prints it as hex and keeps the last
   * ceil(width/4) digits, where width = msb - lsb + 1. For example, msb 9 and lsb 2 give width 8
   * and (8+3)>>2 = 2 digits, so 0x5A shows as "5A".
   */
  private String getTextForValue(int value) {
    ByteBuffer buffer = ByteBuffer.allocate(FPGARegisterViewController.BYTES_PER_REGISTER);
    buffer.putInt(value);
    String hex = DatatypeConverter.printHexBinary(buffer.array());
    int charForBytes = (((registerField.getMsb() - registerField.getLsb()) + 1) + 3) >> 2;
    return hex.substring(hex.length() - charForBytes, hex.length());
  }

  /**
   * Accepts 1 to 8 hex digits, padded on the left with zeros to 8 so that parseUnsignedInt also
   * takes full 32-bit values such as FFFFFFFF. The field model then decides whether the value
   * fits. Empty or overlong text counts as invalid.
   */
  public boolean validateInput(boolean save) {
    boolean valid = false;
    int intValue = 0;
    String valueStr = inputValue.getText();
    if (valueStr.length() > 0 && valueStr.length() <= 8) {
      if (valueStr.length() < 8) {
        // new char[n] holds n NUL characters, each replaced by '0', so "A" becomes "0000000A".
        valueStr = new String(new char[8 - valueStr.length()]).replace("\0", "0") + valueStr;
      }
      try {
        intValue = Integer.parseUnsignedInt(valueStr, 16);
        valid = registerField.validateValue(intValue);
        if (valid) {
          registerField.setValue(intValue);
        }
      } catch (Exception ignore) {
        valid = false;
      }
    }
    setFieldWithError(!valid);
    return valid;
  }

  /**
   * Toggles the "error" CSS pseudo-class so that the stylesheet can highlight a rejected value.
   */
  private void setFieldWithError(boolean error) {
    PseudoClass errorClass = PseudoClass.getPseudoClass("error");
    inputValue.pseudoClassStateChanged(errorClass, error);
  }

  /**
   * Read-only fields keep their model value, but the error mark is still cleared and the input is
   * redrawn from the model.
   */
  public void setFrom32Bit(int value) {
    if (registerField.isWritable()) {
      registerField.setFrom32Bit(value);
    }
    setFieldWithError(false);
    inputValue.setText(getTextForValue(registerField.getValue()));
  }
}
