/*
 * Drives the connection panel: it checks the host and port fields, then either starts a background
 * thread that asks the message controller to connect or runs a timed local search for base
 * stations and lets the user pick one in a choice dialog. The outcome comes back through the
 * ConnectionObserver callbacks, which update labels, the connect button and field editability on
 * the FX thread with Platform.runLater. The controller remembers the host of the last successful
 * connection and, when a later one lands on a different host, restarts the message storage and the
 * device list. Subclasses decide through disableMenuAndActions what else is locked while
 * disconnected.
 */
package bratatix.wp.view;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.xml.bind.DatatypeConverter;

import bratatix.wp.controller.BaseStationNameManager;
import bratatix.wp.controller.ConnectionObserver;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.controller.UserManager;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.PSConstants;
import bratatix.wp.psconnection.UUBaseFinder;
import bratatix.wp.psconnection.auth.PSAuth;

public abstract class ConnectionManagerViewController extends BaseViewController implements ConnectionObserver {

    /**
     * Placed between the base ID and the host name in each dialog choice; on selection only its
     * first character, a space, is used to cut the ID back out, so an ID containing a space would
     * be cut short.
     */
    private static final String BASE_ID_IP_SEPARATOR = " | ";
    /**
     * Passed to findBaseStations as its wait argument; the discovery thread sits in that call
     * before any results are shown.
     */
    private static final int FIND_WAIT_TIME = 5000;
    protected @FXML BorderPane rootPane;
    protected @FXML Label labelConnectionStatus;
    protected @FXML Button connectionButton;
    protected @FXML TextField labelBaseStationId;
    protected @FXML TextField inputHost;
    protected @FXML TextField inputPort;
    protected @FXML Label labelStatus;

    protected PSAuth user = UserManager.getInstance().getPsAuth();
    /**
     * Read by initialize and setConnectionParamsVisible, so a subclass must set it before
     * initialize runs for the port field to appear at start.
     */
    protected boolean displayInputPort = false;

    /**
     * Null until the first successful authentication, so the first connection never restarts the
     * storages.
     */
    private String currentHost = null;

    public ConnectionManagerViewController(MessageController mc, DevicesController dc) {
        super(dc, mc, null);
    }

    public void initialize() {

        inputHost.setText(PSConstants.DEFAULT_BS_URL);
        inputPort.setText(Integer.toString(PSConstants.DEFAULT_BS_PORT));

        // Binding managed to visible makes a hidden port field give up its layout space instead of
        // leaving a gap.
        inputPort.managedProperty().bind(inputPort.visibleProperty());
        inputPort.setVisible(displayInputPort);

        // Registering here is what routes authenticationFinished and connectionFailed to this
        // controller.
        messageController.addConnectionObserver(this);
    }

    /**
     * A failure is treated as an unsuccessful authentication, so it gets the same error dialog,
     * status text and button reset.
     */
    @Override
    public void connectionFailed(PSConnectionErrorCode errorCode) {
        authenticationFinished(false);
    }

    private void restartStorages() {
        messageController.restartMessageStorage();
        devicesController.restart();
    }

    /**
     * Posts to the FX thread, so callers on the connection or discovery threads may use it.
     */
    public void updateConnectionStatus(String status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelConnectionStatus.setText(status);
            }
        });
    }

    /**
     * Also re-enables the connect button and flips field editability, undoing what
     * connectionButtonPressed set while waiting.
     */
    public void updateConnectionStatus(boolean connected) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    labelConnectionStatus.setText("Connected");
                    connectionButton.setText("Disconnect");

                    // Display baseStation name in GUI
                    final byte[] bsid = devicesController.getBaseStationId();
                    // printHexBinary gives uppercase hex, e.g. bytes 0x0A 0xFF become "0AFF"; that
                    // string is the key for the name lookup below.
                    String bsidStr = DatatypeConverter.printHexBinary(bsid);
                    String bsName = BaseStationNameManager.getInstance().getNameForUUID(bsidStr);
                    if (bsName != null) {
                        bsidStr = bsName;
                    }
                    labelBaseStationId.setText("Base Station " + bsidStr);
                } else {
                    labelConnectionStatus.setText("Disconnected");
                    connectionButton.setText("Connect");

                    labelBaseStationId.setText("");
                }

                setConnectionParamsEditable(!connected);
                connectionButton.setDisable(false);
            }
        });
    }

    private void setConnectionParamsEditable(boolean editable) {
        inputHost.setEditable(editable);
        inputPort.setEditable(editable);
    }

    private void setConnectionParamsVisible(boolean visible) {
        // bind replaces any earlier binding, so calling this repeatedly is harmless.
        inputHost.managedProperty().bind(inputHost.visibleProperty());
        inputHost.setVisible(visible);

        inputPort.managedProperty().bind(inputPort.visibleProperty());
        // The port only shows when both flags are true; the non-short-circuit & gives the same
        // result as && for two booleans.
        inputPort.setVisible(visible & displayInputPort);
    }

    /**
     * Handles both outcomes: on failure it shows the error and status texts, and on success it
     * records the host and restarts the storages if the host changed.
     */
    @Override
    public void authenticationFinished(boolean autheticated) {
        // Called from the connection threads too, so the panes change on the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Re-enables the root pane disabled during connect or discovery, while menus stay
                // locked unless authenticated.
                disableUI(false);
                disableMenuAndActions(!autheticated);
            }
        });

        updateConnectionStatus(autheticated);

        if (!autheticated) {
            displayErrorMessage("Connection Failed", "Connection failed. Please check your connection parameters "
                    + "and make sure the Base Station is connected.");
            setLastStatusLabel("Connection Failed");
        } else {
            setLastStatusLabel("Connected to base station");

            // currentHost is set the first time that we connect to a Base Station
            // so we need to check if currentHost is null
            if (currentHost != null) {
                // A different host means a different base station, so the stored messages and
                // devices from the previous one are dropped.
                if (currentHost.compareTo(messageController.getCurrentHost()) != 0) {

                    // Restarts all data related with an specific base station
                    // Those data are the message storage and the devices.
                    this.restartStorages();
                }
            }

            // Recorded after the comparison so the next authentication is compared against this
            // host.
            currentHost = messageController.getCurrentHost();
        }

        updateConnectionStatus(autheticated);
    }

    public void setLastStatusLabel(String lastStatus) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelStatus.setText(lastStatus);
            }
        });
    }

    // GUI actions
    @FXML
    public void discoverBSPressed() {
        // Start thread that will search for Base Stations
        final UUBaseFinder baseFinder = new UUBaseFinder();
        // Only the port is checked here because the search needs no host.
        boolean portValid = validatePort();

        if (portValid) {
            final int port = Integer.parseInt(inputPort.getText());

            // Kept so finishedBSDiscovery can put the label back after the temporary "Searching"
            // text.
            final String connectioStatus = labelConnectionStatus.getText();
            labelConnectionStatus.setText("Searching");

            setLastStatusLabel("Searching for base stations in local network");

            // The pane stays disabled until finishedBSDiscovery re-enables it.
            disableUI(true);

            // findBaseStations blocks, so it runs off the FX thread; the results go back through
            // runLater because the dialog must be shown on the FX thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    baseFinder.findBaseStations(port, FIND_WAIT_TIME);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            finishedBSDiscovery(baseFinder, connectioStatus);
                        }
                    });

                }
            });
            t.start();
        }
    }

    public void disableUI(boolean disable) {
        rootPane.setDisable(disable);
    }

    public abstract void disableMenuAndActions(boolean disabled);

    /**
     * Does nothing when not connected; connectionButtonPressed calls it for the disconnect half of
     * the toggle.
     */
    public void disconnect() {
        if (messageController.isConnected().get()) {
            messageController.disconnect();
            updateConnectionStatus(false);
            disableMenuAndActions(true);
            setLastStatusLabel("Disconnected from Base Station");
        }
    }

    @FXML
    public void connectionButtonPressed() {

        if (messageController.isConnected().get()) {
            disconnect();
        } else {
            if (validateHostAndPort()) {
                final String host = inputHost.getText();
                final int port = Integer.parseInt(inputPort.getText());

                labelConnectionStatus.setText("Connecting");
                setLastStatusLabel("Connecting to " + host);

                // Only updateConnectionStatus, reached through the observer callbacks, enables the
                // button again.
                connectionButton.setDisable(true); // As long as there is no
                                                   // response from connection.
                disableUI(true);
                // The outcome arrives asynchronously through authenticationFinished or
                // connectionFailed, not through this thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        messageController.connect(host, port);
                    }
                });
                t.start();
            }
        }

    }

    /**
     * Valid means it parses as an int above zero: "8080" passes, while "0", "-1", "", "abc" and
     * values beyond int range fail.
     */
    private boolean validatePort() {
        boolean portValid = true;
        try {
            final int port = Integer.parseInt(inputPort.getText());
            portValid = (port > 0 ? true : false);
        } catch (Exception e) {
            portValid = false;
        }

        setTextFieldHasError(inputPort, !portValid);
        return portValid;
    }

    private boolean validateHostAndPort() {
        boolean hostValid = true;
        // The port is checked before the host so both fields get their error marking in the same
        // press.
        boolean portValid = validatePort();

        // The host is only required to be non-empty; no format check is made.
        hostValid = (inputHost.getText().length() > 0);
        setTextFieldHasError(inputHost, !hostValid);

        if (hostValid && portValid) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the FX thread; the choice order follows the HashMap key order, so the preselected
     * first entry is not predictable.
     */
    public void finishedBSDiscovery(UUBaseFinder baseFinder, String prevConnectioStatus) {

        updateConnectionStatus(prevConnectioStatus);

        HashMap<String, InetAddress> baseIps = baseFinder.getResults();
        int totalBs = baseIps.size();
        if (totalBs > 0) {
            List<String> choices = new ArrayList<String>();

            for (String baseId : baseIps.keySet()) {
                // getCanonicalHostName may do a reverse lookup and gives back the IP text when
                // none resolves.
                choices.add(baseId + BASE_ID_IP_SEPARATOR + baseIps.get(baseId).getCanonicalHostName());
            }
            ChoiceDialog<String> dialog = new ChoiceDialog<String>(choices.get(0), choices);
            Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            okButton.setText("Connect");

            dialog.setTitle("Choose a Base Station");
            String pl = (totalBs == 1 ? "" : "s");
            dialog.setHeaderText("Found " + totalBs + " Base Station" + pl
                    + ". Please select the one you would like to connect to");

            setLastStatusLabel("Finished searching for base stations.Found " + totalBs);

            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                String strResult = result.get();
                // Cuts at the first space: "A1B2 | host.local" has indexOf(' ') = 4, giving
                // "A1B2", which is then looked up again in the map.
                String baseId = strResult.substring(0, strResult.indexOf(BASE_ID_IP_SEPARATOR.charAt(0)));
                inputHost.setText((baseIps.get(baseId).getCanonicalHostName()));
                // Reuses the normal connect path, so the host is validated and a connection thread
                // is started.
                this.connectionButtonPressed(); // This will launch connection
                                                // thread

            }
        } else {
            displayErrorMessage("No Base Station Found", "No Base Station found in your local network");
            setLastStatusLabel("Finished searching for base stations. No Base Station Found.");
        }

        // Runs in every branch, including a cancelled dialog or no results.
        disableUI(false);

    }

}
