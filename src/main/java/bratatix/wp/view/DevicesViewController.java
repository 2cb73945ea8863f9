/*
 * Lists all end devices from the DevicesStorage singleton in a sortable table with summary counts
 * above it, and opens a device's detail view through mainViewController on a primary click.
 * initialize replaces the table's columns with nine built in code, each sized as a fixed share of
 * the table width, binds the table to the data list and loads it. doReloadView refreshes the
 * counts from PSMessageStorage and DevicesStorage, rebuilds the list from the storage, reapplies
 * the sort and restores the previous selection.
 */
package bratatix.wp.view;

import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;

import bratatix.utils.view.ColumnFormatter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSMessageStorage;

public class DevicesViewController extends BaseViewController {

    private PSMessageStorage messageStorage;
    private WPMainViewController mainViewController;
    // get all labels

    private @FXML Label labelEDCount;
    /**
     * Each count label is rewritten on every doReloadView.
     */
    private @FXML Label labelEDsRegistered;
    private @FXML Label labelEDsConnected;
    private @FXML Label labelUplinksCount;
    private @FXML Label labelDownlinksCount;
    private @FXML Label labelLastChannel;
    private @FXML TableView<UUEndDevice> tableView;
    /**
     * The table's backing list, emptied and refilled by doReloadView instead of being replaced.
     */
    private final ObservableList<UUEndDevice> data = FXCollections.observableArrayList();

    public DevicesViewController(DevicesController devicesController, MessageController messageController,
            CommandStatusReceiver commandStatusReceiver, WPMainViewController mainViewController) {
        super(devicesController, messageController, commandStatusReceiver);
        // Cached once; the uplink and downlink totals are read from it on each reload.
        messageStorage = PSMessageStorage.getInstance();
        this.mainViewController = mainViewController;
    }

    public void initialize() {

        // Drops any columns defined in FXML so only the nine built below are shown.
        tableView.getColumns().clear();

        // IDX
        TableColumn<UUEndDevice, Integer> idxCol = new TableColumn<UUEndDevice, Integer>("#");
        // The nine width shares add up to 1.0 (0.05 + 0.3 + 0.1 + three times 0.075 + two times
        // 0.125 + 0.075), so the columns together fill the table.
        idxCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));
        idxCol.setSortable(true);
        // PropertyValueFactory finds the getter by name through reflection; "idx" needs getIdx or
        // idxProperty, and "uUIDString" becomes getUUIDString.
        idxCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Integer>("idx"));

        TableColumn<UUEndDevice, String> deviceCol = new TableColumn<UUEndDevice, String>("Device");
        deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.3));
        deviceCol.setSortable(true);
        deviceCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, String>("uUIDString"));

        TableColumn<UUEndDevice, String> statusCol = new TableColumn<UUEndDevice, String>("Status");
        statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
        statusCol.setSortable(true);
        statusCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, String>("statusString"));
        // Colours rely on the exact status texts; cells are reused while scrolling, so the style
        // is reset on empty rows and unmatched texts to avoid stale colours.
        statusCol.setCellFactory(column -> { // Set the colors for the status
            return new TableCell<UUEndDevice, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(item);
                        if (item.equals("Registered")) {
                            setStyle("-fx-background-color: #FEDF00");
                        } else if (item.equals("Connected")) {
                            setStyle("-fx-background-color: #90EE90");
                        } else {
                            setStyle("");
                        }
                    }
                }
            };
        });

        TableColumn<UUEndDevice, Long> uplinksCol = new TableColumn<UUEndDevice, Long>("Uplinks");
        uplinksCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.075));
        uplinksCol.setSortable(true);
        uplinksCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Long>("uplinksCounter"));

        TableColumn<UUEndDevice, Long> downlinksCol = new TableColumn<UUEndDevice, Long>("Downlinks");
        downlinksCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.075));
        downlinksCol.setSortable(true);
        downlinksCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Long>("downlinksCounter"));

        TableColumn<UUEndDevice, Date> datelCol = new TableColumn<UUEndDevice, Date>("Date Connected");
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.125));
        datelCol.setSortable(true);
        datelCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Date>("dateAdded"));
        // Date cells use the shared display format instead of Date.toString.
        datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        TableColumn<UUEndDevice, Short> regRssiCol = new TableColumn<UUEndDevice, Short>("Reg RSSI");
        regRssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.075));
        regRssiCol.setSortable(true);
        regRssiCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Short>("registrationRssi"));

        TableColumn<UUEndDevice, Date> lastUplinklCol = new TableColumn<UUEndDevice, Date>("Last Uplink");
        lastUplinklCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.125));
        lastUplinklCol.setSortable(true);
        lastUplinklCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Date>("lastUplinkDate"));
        lastUplinklCol
                .setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        TableColumn<UUEndDevice, Short> ulRssiCol = new TableColumn<UUEndDevice, Short>("UL RSSI");
        ulRssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.075));
        ulRssiCol.setSortable(true);
        ulRssiCol.setCellValueFactory(new PropertyValueFactory<UUEndDevice, Short>("lastUplinkRssi"));

        // This list sets the column display order, which differs from the order the columns were
        // built in.
        tableView.getColumns().addAll(idxCol, deviceCol, statusCol, datelCol, regRssiCol, lastUplinklCol, ulRssiCol,
                uplinksCol, downlinksCol);
        tableView.setItems(data);

        // Acts on the current selection after the click, so a primary click anywhere in the table
        // opens whichever device is selected.
        tableView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                UUEndDevice uuED = tableView.getSelectionModel().getSelectedItem();
                if (uuED != null) {
                    showUuedDetailView(uuED);
                }
            }
        });

        reloadView();
    }

    public void showUuedDetailView(UUEndDevice uued) {
        mainViewController.displayEndDeviceView(uued);
    }

    @Override
    public void doReloadView() {
        // Read before the list is cleared, since clearing drops the selection.
        UUEndDevice selectedDevice = tableView.getSelectionModel().getSelectedItem();

        labelUplinksCount.setText(Long.toString(messageStorage.getUplinksCount()));
        labelDownlinksCount.setText(Long.toString(messageStorage.getDownlinksCount()));

        labelEDCount.setText(Long.toString(DevicesStorage.getInstance().getDevices().size()));

        // Each count filters the full device list again by status value.
        long connectedCount = DevicesStorage.getInstance().getDevices().stream().filter(ed -> ed.getStatus() == UUEndDevice.STATUS_CONNECTED)
                .count();
        labelEDsConnected.setText(Long.toString(connectedCount));

        long registeredCount = DevicesStorage.getInstance().getDevices().stream().filter(ed -> ed.getStatus() == UUEndDevice.STATUS_REGISTERED)
                .count();
        labelEDsRegistered.setText(Long.toString(registeredCount));

        // Refilled from the storage on every reload, so devices removed from the storage disappear
        // from the table.
        data.clear();
        for (UUEndDevice uuEndDevice : DevicesStorage.getInstance().getDevices()) {
            data.add(uuEndDevice);
        }

        // sort reapplies the user's chosen column order to the new items, and refresh redraws
        // cells whose objects are unchanged but whose values moved.
        tableView.sort();
        tableView.refresh();

        // Restores the selected row, which can be lost while reloading the data
        tableView.getSelectionModel().select(selectedDevice);
    }

    /**
     * Reloads directly, without any connection check.
     */
    public void btnRefreshPressed() {
        doReloadView();
    }

}
