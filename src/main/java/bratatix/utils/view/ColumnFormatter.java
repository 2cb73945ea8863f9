package bratatix.utils.view;

import java.text.Format;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell factory that shows a column's values (e.g. dates) through the given format. Empty cells and
 * null values show nothing.
 */
public class ColumnFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

	private final Format format;

	public ColumnFormatter(Format format) {
		this.format = format;
	}

	@Override
	public TableCell<S, T> call(TableColumn<S, T> column) {
		return new TableCell<S, T>() {
			@Override
			protected void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : format.format(item));
			}
		};
	}
}
