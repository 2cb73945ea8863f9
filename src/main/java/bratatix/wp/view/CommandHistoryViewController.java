/*
 * Shows up to 500 recent commands from the shared PSMessageStorage in a table. initialize builds
 * five columns whose widths are fixed shares of the table width and whose cells read PSCommand
 * properties by name, then triggers the first load. Each doReloadView refills the backing list
 * from storage while keeping the user's column sort and selected row.
 */
package bratatix.wp.view;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import bratatix.utils.view.ColumnFormatter;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;
import bratatix.wp.model.messages.PSMessageStorage;
import bratatix.wp.model.messages.pscommands.PSCommand;

public class CommandHistoryViewController extends BaseViewController {

	private static final int COMMANDS_IN_LIST = 500;
	@FXML private TableView<PSCommand> tableView;
	/**
	 * The table's backing list; reloads replace its contents, not the list itself.
	 */
	private final ObservableList<PSCommand> commands = FXCollections.observableArrayList();

	public CommandHistoryViewController(DevicesController devicesController, MessageController messageController, CommandStatusReceiver commandStatusReceiver) {
		super(devicesController, messageController,commandStatusReceiver);
	}

	public void initialize() {
		tableView.getColumns().clear();

		TableColumn<PSCommand, Integer> idCol = new TableColumn<>("ID");
		TableColumn<PSCommand, String> typeCol = new TableColumn<>("Command");
		TableColumn<PSCommand, String> contentCol = new TableColumn<>("Content");
		TableColumn<PSCommand, String> statusCol = new TableColumn<>("Status");
		TableColumn<PSCommand, Date> datelCol = new TableColumn<PSCommand, Date>("Date");

		// The shares add up to 1.0, so together the columns fill the table's width.
		idCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
		typeCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.25));
		contentCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.3));
		statusCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
		datelCol.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));

		idCol.setSortable(true);
		typeCol.setSortable(true);
		contentCol.setSortable(false);
		statusCol.setSortable(false);
		datelCol.setSortable(true);

		// PropertyValueFactory finds the getter by name; for example, "typeString" reads
		// getTypeString().
		idCol.setCellValueFactory(new PropertyValueFactory<>("applicationId"));
		typeCol.setCellValueFactory(new PropertyValueFactory<>("typeString"));
		contentCol.setCellValueFactory(new PropertyValueFactory<>("contentString"));
		statusCol.setCellValueFactory(new PropertyValueFactory<>("statusStr"));
		datelCol.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
		datelCol.setCellFactory(new ColumnFormatter<>(DisplayConstants.SIMPLE_DATE_FORMAT_TIME_DATE));

		tableView.getColumns().addAll(idCol, typeCol, contentCol, statusCol, datelCol);
		tableView.setItems(commands);
		
		reloadView();
	}

	@Override
	public void doReloadView() {
		// Locking on the list keeps two reloads from interleaving their clear and addAll steps.
		synchronized (commands) {
			PSCommand selectedCmd = tableView.getSelectionModel().getSelectedItem();

			List<PSCommand> cmds;
			cmds = PSMessageStorage.getInstance().getCommands(COMMANDS_IN_LIST);
			// replaces items with up to date ones.
			commands.clear();
			commands.addAll(cmds);
			Collections.reverse(commands);
			// Applies the user's chosen column sort again, because clear and addAll put the rows
			// back in list order.
			tableView.sort();
			// Restores the row that was selected before the refill, matched against the new items.
			tableView.getSelectionModel().select(selectedCmd);
		}
	}

}
