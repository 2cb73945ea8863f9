/*
 * Runs the downlink screen. It builds the downlink history table, fills the target picker with end
 * device UUIDs or multicast group IDs, and turns the form into downlink messages for the message
 * controller. Three checkboxes (multicast, all devices, list of devices) choose the target mode,
 * and each one's change handler clears the other two when it is ticked. Both the send button and
 * the firmware button go through validateAndSendDownlink, passing either nothing (so the hex text
 * field is used) or the file's bytes. doReloadView rebuilds the table from message storage while
 * holding a lock on the shared data list, and copyDownlinksToClipboard holds the same lock while
 * reading it.
 */
package bratatix.wp.view;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import javax.xml.bind.DatatypeConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

import bratatix.utils.view.ColumnFormatter;
import bratatix.utils.view.TableUtils;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.DownlinkAcknowledgement;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.model.messages.PSMulticastDownlink;
import bratatix.wp.psconnection.PSConstants;

public class DownlinksViewController extends BaseViewController {
  /**
   * Upper bound on how many downlinks doReloadView asks message storage for on each refresh.
   */
  private static final int DOWNLINKS_IN_LIST = 500;

  @FXML
  protected CheckBox checkboxMulticast;

  @FXML
  protected CheckBox checkboxAck;

  @FXML
  private TextField inputEDUUIDs;

  @FXML
  protected TextField inputDownlinkData;

  @FXML
  protected Pane downlinkActionsContainer;

  @FXML
  protected Pane containerDownlinkExtraAction;

  @FXML
  protected ComboBox<String> comboEUUID;

  /**
   * Together with checkboxMulticast these pick the target mode read by validateAndSendDownlink;
   * when none is ticked, the single entry in comboEUUID is the target.
   */
  @FXML
  protected CheckBox checkboxAllDevices, checkboxListDevices;

  @FXML
  protected Label labelFileSelected;

  @FXML
  protected TableView<PSDownlink> tableView;

  /**
   * Set only by selectFirmwareFilePressed after the size check passes; while it is null,
   * sendFirmwarePressed shows an error instead of sending.
   */
  private File currentFirmwareFile = null;

  /**
   * Backing list of the table, and also the lock object for doReloadView and
   * copyDownlinksToClipboard, so a copy never reads a list that is half rebuilt.
   */
  private final ObservableList<PSDownlink> data = FXCollections.observableArrayList();
  /**
   * Autocompletion bound to the combo editor, kept so that setupIdInput can dispose of it before
   * binding a new one.
   */
  private AutoCompletionBinding<String> autoCompletion;

  /**
   * When false, initialize removes containerDownlinkExtraAction from its parent pane.
   */
  private boolean enableExtraAction;

  public DownlinksViewController(DevicesController devicesController,
    MessageController messageController, CommandStatusReceiver commandStatusReceiver,
    boolean enableExtraAction) {
    super(devicesController, messageController, commandStatusReceiver);
    this.enableExtraAction = enableExtraAction;
  }

  /**
   * Runs after FXML injection. It defines seven columns whose widths are fractions of the table
   * width (0.07+0.25+0.25+0.10+0.10+0.08+0.15 = 1.0), wires up cell formatting, starts in unicast
   * mode and loads the first data.
   */
  public void initialize() {
    tableView.getColumns().clear();
    TableColumn<PSDownlink, String> idCol = new TableColumn<>("ID");
    TableColumn<PSDownlink, String> deviceCol = new TableColumn<>("Device / Group");
    TableColumn<PSDownlink, String> dataCol = new TableColumn<>("Data");
    TableColumn<PSDownlink, Integer> dataSizeCol = new TableColumn<>("Bytes");
    TableColumn<PSDownlink, Integer> modeCol = new TableColumn<>("Mode");
    TableColumn<PSDownlink, Integer> statusCol = new TableColumn<>("Status");
    TableColumn<PSDownlink, Date> datelCol = new TableColumn<>("Date");

    idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.07));
    deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
    dataCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
    dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.10));
    modeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.10));
    statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.08));
    datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));

    idCol.setSortable(true);
    deviceCol.setSortable(true);
    dataCol.setSortable(false);
    dataSizeCol.setSortable(false);
    modeCol.setSortable(true);
    statusCol.setSortable(true);
    datelCol.setSortable(true);

    // PropertyValueFactory finds each value through the getter that matches the property name,
    // e.g. "applicationId" reads getApplicationId().
    idCol.setCellValueFactory(new PropertyValueFactory<PSDownlink, String>("applicationId"));
    deviceCol.setCellValueFactory(new PropertyValueFactory<PSDownlink, String>("targetString"));
    dataCol.setCellValueFactory(
        new PropertyValueFactory<PSDownlink, String>("applicationDataString")
    );
    dataSizeCol.setCellValueFactory(
        new PropertyValueFactory<PSDownlink, Integer>("applicationDataSize")
    );
    modeCol.setCellValueFactory(new PropertyValueFactory<PSDownlink, Integer>("endpointStr"));
    datelCol.setCellValueFactory(new PropertyValueFactory<PSDownlink, Date>("timestamp"));
    datelCol.setCellFactory(
        new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE)
    );
    statusCol.setCellValueFactory(new PropertyValueFactory<PSDownlink, Integer>("ackStatus"));

    // Status cells show the acknowledgement name for the code, with a green background for 0 and a
    // red one for any other code. Empty or null cells clear both text and style, because cells are
    // reused and would otherwise keep an earlier row's colour.
    statusCol.setCellFactory(column -> new TableCell<PSDownlink, Integer>() {
      @Override
      protected void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
          String intHex = Integer.toHexString(item);
          setText("0x" + (intHex.length() % 2 == 0 ? intHex : "0" + intHex));
          setText(DownlinkAcknowledgement.getNameForStatus(item));
          if (item == 0) {
            setStyle("-fx-background-color: #90EE90");
          } else {
            setStyle("-fx-background-color: tomato");
          }
        } else {
          setText(null);
          setStyle("");
        }
      }
    });

    tableView.getColumns().addAll(idCol, deviceCol, dataCol, dataSizeCol, modeCol, statusCol,
        datelCol);
    // Rows whose target is known not to exist get a red background. A null from getTargetExists
    // means unknown and keeps the default style, and that style is reset on reuse for the same
    // reason as the status cells.
    tableView.setRowFactory(tv -> new TableRow<PSDownlink>() {
      @Override
      public void updateItem(PSDownlink item, boolean empty) {
        super.updateItem(item, empty);
        if (item == null) {
          setStyle("");
        } else if (item.getTargetExists() != null && !item.getTargetExists()) {
          setStyle("-fx-background-color: tomato;");
        } else {
          setStyle("");
        }
      }
    });
    tableView.setItems(data);
    checkboxMulticast.setSelected(false);

    // Unticking multicast above goes with filling the picker with end device UUIDs rather than
    // group IDs.
    setupIdInput(false);

    // The pane is removed from the layout rather than hidden, so it takes no space.
    if (!enableExtraAction) {
      downlinkActionsContainer.getChildren().remove(containerDownlinkExtraAction);
    }

    // Tabs and line breaks become spaces, so pasted UUEIDs stay space separated
    inputEDUUIDs.setTextFormatter(new TextFormatter<String>(c -> {
      String text = c.getText();
      int oldAnchor = c.getAnchor();
      int oldCaretPos = c.getCaretPosition();
      int initialLength = text.length();
      text = text.replaceAll("\t", " ");
      text = text.replaceAll("\n", " ");
      text = text.replaceAll("\r", " ");
      c.setText(text);
      // Anchor and caret shift by the change in length. Each replacement swaps one character for
      // one, so the shift is zero, e.g. a pasted "a\tb" stays 3 characters as "a b".
      c.setAnchor(oldAnchor + text.length() - initialLength);
      c.setCaretPosition(oldCaretPos + text.length() - initialLength);
      return c;
    }));

    reloadView();

    // Lets users copy selected table rows with the usual shortcut.
    TableUtils.installCopyHandler(tableView);
  }

  /**
   * Refills the target picker with the multicast group keys as strings, or with the UUID strings
   * of stored devices, then rebinds autocompletion and selects the first entry if there is one.
   */
  private void setupIdInput(boolean isMulticast) {
    // Deferred to the FX application thread, so the refill happens after the caller returns and
    // callers need not be on that thread.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        comboEUUID.getItems().clear();
        if (isMulticast) {
          comboEUUID.getItems()
              .addAll(devicesController.getMulticastGroups().keySet().stream()
                  .map(s -> s.toString()).collect(Collectors.toList()));
        } else {
          Collection<UUEndDevice> devices = DevicesStorage.getInstance().getDevices();
          comboEUUID.getItems()
              .addAll(devices.stream().map(d -> d.getUUIDString()).collect(Collectors.toList()));
        }
        comboEUUID.setEditable(true);
        // One binding at a time: the one from the previous refill is taken off the editor.
        if (autoCompletion != null) {
          autoCompletion.dispose();
        }
        // Binds to the combo's current items list, so the suggestions match what was just loaded.
        autoCompletion = TextFields.bindAutoCompletion(comboEUUID.getEditor(), comboEUUID.getItems());
        if (comboEUUID.getItems().size() > 0) {
          comboEUUID.getSelectionModel().select(0);
        }
      }
    });
  }

  /**
   * Called only after a successful send, so the user's data stays in the field when validation
   * fails.
   */
  private void setupDataInput() {
    inputDownlinkData.setText("");
  }

  @FXML
  public void checkboxMulticastChanged() {
    setupIdInput(checkboxMulticast.isSelected());
    if (checkboxMulticast.isSelected()) {
      checkboxListDevices.setSelected(false);
      checkboxAllDevices.setSelected(false);
    }
  }

  @FXML
  public void checkboxListDevicesChanged() {
    if (checkboxListDevices.isSelected()) {
      checkboxMulticast.setSelected(false);
      checkboxAllDevices.setSelected(false);
    }
  }

  @FXML
  public void checkboxAllDevicesChanged() {
    if (checkboxAllDevices.isSelected()) {
      checkboxMulticast.setSelected(false);
      checkboxListDevices.setSelected(false);
    }
  }

  /**
   * Builds and sends downlinks for the current target mode. A null dataToSend means the hex text
   * field is parsed instead. All error messages are collected into one alert, and nothing is sent
   * unless every check passes. Returns whether the downlinks were sent.
   */
  protected boolean validateAndSendDownlink(byte[] dataToSend, int endpoint) {
    byte[] target = null, data = dataToSend;
    List<byte[]> devices = new LinkedList<>();
    List<PSDownlink> downlinks = new LinkedList<>();
    boolean valid = true;
    String error = "";
    boolean isMulticast = checkboxMulticast.isSelected();
    boolean sendToAllEDs = checkboxAllDevices.isSelected();
    boolean sendToListOfEDs = checkboxListDevices.isSelected();

    // Modes are checked in order: multicast, then all devices, then a typed list, and otherwise
    // the single device in the combo.
    if (isMulticast) {
      try {
        // A non-numeric or null combo value throws here and is reported as no group being
        // selected.
        int groupId = Integer.parseInt(comboEUUID.getValue());
        if (groupId >= PSConstants.MULTICAST_GROUP_ID_MIN_VALUE && groupId <= PSConstants.MULTICAST_GROUP_ID_MAX_VALUE) {
          // Packs the group ID as a little-endian short, e.g. 258 becomes bytes 02 01. The cast
          // keeps the low 16 bits, so values up to 65535 fit.
          target =
              ByteBuffer.allocate(PSConstants.BYTES_FOR_MULTICAST_GROUP_ID).order(ByteOrder.LITTLE_ENDIAN).putShort((short) groupId)
                  .array();
        } else {
          valid = false;
          error = "Multicast group must be a value between 1 and 65535";
        }
      } catch (Exception e) {
        valid = false;
        error = "Please Select a Multicast group";
      }
    } else if (sendToAllEDs) {
      // Only devices whose status is STATUS_CONNECTED receive the downlink; the others are left
      // out without any message.
      devices = DevicesStorage.getInstance().getDevices().stream()
          .filter(ed -> ed.getStatus() == UUEndDevice.STATUS_CONNECTED)
          .map(UUEndDevice::getUuid).collect(Collectors.toList());
    } else if (sendToListOfEDs) {
      // Dashes are stripped and any run of whitespace splits the entries, so "aa-bb  cc" gives
      // "aabb" and "cc".
      String[] uueds = inputEDUUIDs.getText().replaceAll("-", "").split("\\s+");
      try {
        devices = Arrays.stream(uueds).map(uueid -> DatatypeConverter.parseHexBinary(uueid))
            .collect(Collectors.toList());
        // Stops at the first entry whose decoded length is not BYTES_FOR_UUID. Text with an odd
        // length or non-hex characters throws during parsing instead and lands in the catch below.
        for (byte[] uueid : devices) {
          if (uueid.length != PSConstants.BYTES_FOR_UUID) {
            error +=
                "Invalid UUEID format. End Devices must include 32 Hexadecimal characters\n";
            valid = false;
            break;
          }
        }
      } catch (Exception e) {
        error += "Invalid UUEID format. End Devices must include 32 Hexadecimal characters\n";
        valid = false;
      }
    } else {
      try {
        // A selection that is not hex throws here and is reported as no device being selected; the
        // length is checked later.
        target = DatatypeConverter.parseHexBinary(comboEUUID.getValue());
      } catch (Exception e) {
        error += "Please Select an End Device\n";
        valid = false;
      }
    }

    try {
      // The text field is parsed only when no bytes were passed in, so firmware bytes skip both
      // the hex check and the empty check.
      if (data == null) {
        data = DatatypeConverter.parseHexBinary(inputDownlinkData.getText());
        if (data.length == 0) {
          error += "Please type your data\n";
          valid = false;
        }
      }
    } catch (Exception e) {
      error += "Invalid format.HEX Data must include only Hexadecimal characters\n";
      valid = false;
    }

    // A target is set only in multicast and single-device modes, and in both cases exactly one
    // downlink is built after the byte length matches that mode.
    if (target != null) {
      if (isMulticast) {
        if (target.length == PSConstants.BYTES_FOR_MULTICAST_GROUP_ID) {
          downlinks.add(new PSMulticastDownlink(data, target, endpoint));
        } else {
          error += "Multicast group ID must be 2 bytes\n";
          valid = false;
        }
      } else {
        if (target.length == PSConstants.BYTES_FOR_UUID) {
          downlinks.add(new PSDownlink(data, target, endpoint));
        } else {
          error += "Please Select an End Device\n";
          valid = false;
        }
      }
    } else {
      // In the all-devices and list modes, one downlink per device is built with the same data. If
      // neither mode applies, target parsing failed earlier and its error is already recorded.
      if (sendToAllEDs || sendToListOfEDs) {
        if (devices.size() > 0) {
          for (byte[] uueid : devices) {
            downlinks.add(new PSDownlink(data, uueid, endpoint));
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              ie.printStackTrace();
            }
          }
        } else {
          error += "No End Devices Found";
          valid = false;
        }
      } 
    }

    // Downlinks go to the message controller in list order. The alert uses showAndWait, so the
    // user must dismiss it before the handler returns.
    if (valid) {
      for (PSDownlink downlink : downlinks) {
        messageController.sendMessage(downlink);
      }
      setupDataInput();
      commandStatusReceiver.setLastStatus("Downlink Sent");
    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle("Couldn't create downlink");
      alert.setContentText(error);
      alert.showAndWait();
    }
    return valid;
  }

  @FXML
  public void btnSendDownLinkPressed() {
    // Endpoint 1 is used when an acknowledgement is requested and 0 otherwise; the table's Mode
    // column shows this endpoint.
    int endpoint = checkboxAck.isSelected() ? 1 : 0;
    validateAndSendDownlink(null, endpoint);
  }

  @FXML
  public void btnExtraDownlinkActionPressed() {}

  @FXML
  public void selectFirmwareFilePressed() {
    // Returns null on cancel, which leaves any earlier selection unchanged.
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Open Firmware File");
    File file = fileChooser.showOpenDialog(tableView.getScene().getWindow());
    if (file != null) {
      // Compares the size on disk at selection time; the file is read again only when it is sent.
      if (file.length() <= PSConstants.MAX_FIRMWARE_FILE_SIZE) {
        currentFirmwareFile = file;
        labelFileSelected.setText(file.getName());
      } else {
        displayErrorMessage("File is too large", "Max file size allowed is 256KB");
      }
    }
  }

  @FXML
  public void sendFirmwarePressed() {
    if (currentFirmwareFile != null) {
      try {
        byte[] content = Files.readAllBytes(currentFirmwareFile.toPath());
        // Firmware is sent on endpoint 0xFF to whatever targets the form currently selects.
        validateAndSendDownlink(content, 0xFF);
      } catch (IOException e) {
        displayErrorMessage("Error opening file", "Couldn't open file");
      }
    } else {
      displayErrorMessage("Select file", "Please select a file first");
    }
  }

  /**
   * Rebuilds the table from up to DOWNLINKS_IN_LIST stored downlinks in reversed storage order,
   * reapplies the user's column sort and restores the previous selection. It then refills the
   * picker if its item count differs from the current group or device count.
   */
  @Override
  public void doReloadView() {
    synchronized (data) {
      // The selected item is read before the list is cleared, because clearing would drop the
      // selection.
      PSDownlink selectedDL = tableView.getSelectionModel().getSelectedItem();
      List<PSDownlink> downlinks = PSMessageStorage.getInstance().getDownlinks(DOWNLINKS_IN_LIST);
      data.clear();
      data.addAll(downlinks);
      Collections.reverse(data);
      tableView.sort();
      tableView.getSelectionModel().select(selectedDL);
      Collection<?> collection = null;
      boolean isMulticast = checkboxMulticast.isSelected();
      if (isMulticast) {
        collection = devicesController.getMulticastGroups().keySet();
      } else {
        collection = DevicesStorage.getInstance().getDevices();
      }
      // Only the sizes are compared, which avoids rebuilding the picker and autocompletion on
      // every reload.
      if (comboEUUID.getItems().size() != collection.size()) {
        setupIdInput(isMulticast);
      }
    }
  }

  /**
   * Empties the downlink store and redraws at once, so the table doesn't wait for the next reload.
   */
  public void btnClearPressed() {
    PSMessageStorage.getInstance().clearDownlinks();
    doReloadView();
  }

  public void btnRefreshPressed() {
    doReloadView();
  }

  /**
   * Builds one line per downlink in the table's current order, using toString. With onlyFailed
   * set, only rows with a non-null, nonzero ack status are kept, so rows with no acknowledgement
   * yet are skipped.
   */
  public void copyDownlinksToClipboard(boolean onlyFailed) {
    ClipboardContent clipboardContent = new ClipboardContent();
    synchronized (data) {
      String clipStr = "";
      boolean copyItem = false;
      for (PSDownlink dl : data) {
        copyItem = false;
        if (onlyFailed) {
          Integer ackStatus = dl.getAckStatus();
          if (ackStatus != null && ackStatus.intValue() != 0) {
            copyItem = true;
          }
        } else {
          copyItem = true;
        }
        if (copyItem) {
          clipStr += dl.toString() + "\n";
        }
      }
      clipboardContent.putString(clipStr);
    }
    // The clipboard is set after the lock is released, since only building the string reads the
    // shared list.
    Clipboard.getSystemClipboard().setContent(clipboardContent);
  }

  public void btnCopyFailedPressed() {
    copyDownlinksToClipboard(true);
  }

  public void btnCopyAllPressed() {
    copyDownlinksToClipboard(false);
  }
}
