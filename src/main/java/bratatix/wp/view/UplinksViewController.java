/*
 * Shows the most recent uplink messages from PSMessageStorage in a table whose columns are bound
 * to PSUplink properties by name and sized as fixed fractions of the table width. doReloadView
 * replaces the table's backing list with up to UPLINKS_IN_LIST uplinks, reverses them, re-applies
 * the sort and restores the previous selection. The buttons clear the storage, refresh, or copy
 * every row to the system clipboard. Rows can be multi-selected and copied with the handler from
 * TableUtils.
 */
package bratatix.wp.view;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import bratatix.utils.view.ColumnFormatter;
import bratatix.utils.view.TableUtils;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.model.messages.PSUplink;

public class UplinksViewController extends RefreshableViewController {

	/**
	 * Largest number of uplinks fetched from storage on each reload.
	 */
	private static final int UPLINKS_IN_LIST = 500;
	@FXML
    private TableView<PSUplink> tableView;
    
	/**
	 * The table's only item list, set once in initialize and then refilled in place on each
	 * reload.
	 */
	private final ObservableList<PSUplink> data =
            FXCollections.observableArrayList();
	
	public void initialize() {
		//
		//  Create Columns
		//
		tableView.getColumns().clear();
        TableColumn<PSUplink, String> idCol = new TableColumn<>("ID");
        TableColumn<PSUplink, String> deviceCol = new TableColumn<>("Device");
        TableColumn<PSUplink, String> dataCol = new TableColumn<>("Data");
        TableColumn<PSUplink, Integer> dataSizeCol = new TableColumn<>("Bytes");
        TableColumn<PSUplink, Integer> rssiCol = new TableColumn<>("RSSI");
        TableColumn<PSUplink, String> modeCol = new TableColumn<>("Mode");
        TableColumn<PSUplink, Date> datelCol = new TableColumn<>("Date");
		//
        //  Set Column Widths
        //
        idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.07));
        deviceCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.29));
        dataCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.29));
        dataSizeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));
        rssiCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.05));
        modeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
        datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
        //
        //  Set Sortable
        //
        idCol.setSortable(true);
        deviceCol.setSortable(true);
        dataCol.setSortable(false);
        dataSizeCol.setSortable(false);
        rssiCol.setSortable(true);
        modeCol.setSortable(true);
        datelCol.setSortable(true);
        //
        //  Set Cell Value Factory
        //
        idCol.setCellValueFactory(
                new PropertyValueFactory<PSUplink,String>("applicationId"));

        deviceCol.setCellValueFactory(
        		new PropertyValueFactory<PSUplink, String>("targetString"));
        
        dataCol.setCellValueFactory(
        		new PropertyValueFactory<PSUplink, String>("applicationDataString"));
        
        dataSizeCol.setCellValueFactory(
    			new PropertyValueFactory<PSUplink, Integer>("applicationDataSize"));
        
        rssiCol.setCellValueFactory(
    			new PropertyValueFactory<PSUplink, Integer>("rssi"));
        
        modeCol.setCellValueFactory(
				new PropertyValueFactory<PSUplink, String>("endpointStr"));
        
        datelCol.setCellValueFactory(
				new PropertyValueFactory<PSUplink, Date>("timestamp"));
        
        // Set date formatter
        datelCol.setCellFactory(new ColumnFormatter<PSUplink, Date>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

        tableView.getColumns().addAll(idCol, deviceCol, dataCol, dataSizeCol, rssiCol, modeCol, datelCol);
        // The list is bound once; later reloads change data in place and the table follows those
        // changes.
        tableView.setItems(data);
        
        // Fills the table now that the columns and items are set up.
        reloadView();
        
        // Multiple selection
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Copy/paste handler
        TableUtils.installCopyHandler(tableView);
	}

	
	
	@Override
	public void doReloadView() {
		// The selection is read before data is cleared, because clearing drops it. With multiple
		// selection only this one item is restored, and only if an equal item is in the new list.
		PSUplink selectedUplink = tableView.getSelectionModel().getSelectedItem();
		// Get uplinks
        PSMessageStorage ms = PSMessageStorage.getInstance();
        List<PSUplink> uplinks = ms.getUplinks(UPLINKS_IN_LIST);
        data.clear();
        data.addAll(uplinks);
        // Reverses the order storage returned; tableView.sort then re-applies any column sort the
        // user chose, so the reversed order only shows when no sort column is active.
        Collections.reverse(data);
        tableView.sort();
        tableView.getSelectionModel().select(selectedUplink);
	}
	
	public void btnClearPressed() {
		// The stored uplinks are removed first, so the reload that follows shows an empty table.
		PSMessageStorage.getInstance().clearUplinks(); 
		doReloadView();
	}
	
	public void btnRefreshPressed() {
		doReloadView();
	}
	
	public void btnCopyAllPressed() {
		ClipboardContent clipboardContent = new ClipboardContent();
		// Writes every row currently in the table, in display order, one toString per line, for
		// example three rows give three lines each ending with a newline.
		synchronized (data) {
			String clipStr = "";
			for (PSUplink ul : data) {
				clipStr += ul.toString()+"\n";
			}
			clipboardContent.putString(clipStr);
		}
		// The system clipboard is set after the lock on data is released.
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}
	

}
