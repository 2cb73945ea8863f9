/*
 * Adds a copy-to-clipboard shortcut to JavaFX tables. A key-pressed handler matches the C
 * combination and, when the event comes from a TableView, puts the selected row's text on the
 * system clipboard.
 */
package bratatix.utils.view;

import javafx.event.EventHandler;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class TableUtils {
	public static class TableKeyEventHandler implements EventHandler<KeyEvent>{
		KeyCodeCombination copyKeyCodeCompination = new KeyCodeCombination(KeyCode.C,KeyCombination.CONTROL_ANY);
		@Override
		public void handle(final KeyEvent keyEvent) {
			// Consuming the event stops it from reaching other handlers once the copy is done.
			if(copyKeyCodeCompination.match(keyEvent) && keyEvent.getSource() instanceof TableView<?>){
				TableUtils.copySelectionToClipboard((TableView<?>) keyEvent.getSource());
				keyEvent.consume();
			}
		}

	}

	public static void installCopyHandler(TableView<?> table) {
		// install copy keyboard handler
		table.setOnKeyPressed(new TableKeyEventHandler());
	}
	
	public static void copySelectionToClipboard(TableView<?> table) {
		StringBuilder clipboardString = new StringBuilder();
		Object obj=table.getSelectionModel().getSelectedItem();
		// With nothing selected the clipboard is left unchanged; otherwise only the single
		// selected item's toString text is copied.
		if (obj == null) {
			return;
		}
		clipboardString.append(obj.toString());
		// create clipboard content
		final ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(clipboardString.toString());

		// set clipboard content
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}

}
