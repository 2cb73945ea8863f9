package bratatix.utils.view;

import java.util.Optional;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Static input checks and dialogs for views that do not extend BaseViewController. Fields are
 * marked through the "error" and "success" pseudo-classes of the stylesheet.
 */
public class ValidationView {

	private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");
	private static final PseudoClass SUCCESS = PseudoClass.getPseudoClass("success");

	public static void setTextFieldHasError(TextField textField, boolean hasError) {
		textField.pseudoClassStateChanged(ERROR, hasError);
	}

	public static void setTextFieldIsSuccessful(TextField textField, boolean successful) {
		textField.pseudoClassStateChanged(SUCCESS, successful);
	}

	/**
	 * Removes both marks.
	 */
	public static void setTextFieldClean(TextField textField) {
		setTextFieldHasError(textField, false);
		setTextFieldIsSuccessful(textField, false);
	}

	/**
	 * min and max are both allowed. Other or non-numeric text returns null and marks the field.
	 */
	public static Integer validateAndGetIntegerTextFieldMinMax(TextField textField, int min, int max) {
		Integer value = null;
		try {
			int v = Integer.parseInt(textField.getText());
			if (v >= min && v <= max) {
				value = v;
			}
		} catch (NumberFormatException e) {
		}
		setTextFieldHasError(textField, value == null);
		return value;
	}

	/**
	 * Shows an error alert later on the FX thread, so it can be called from any thread.
	 */
	public static void displayErrorMessage(final String title, final String error) {
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(title);
			alert.setContentText(error);
			alert.showAndWait();
		});
	}

	/**
	 * Asks for confirmation (on the FX thread) and returns true only if the user pressed OK.
	 */
	public static boolean displayConfirmationDialogAndGetResult(String title, String header, String content) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		Optional<ButtonType> result = alert.showAndWait();
		return result.isPresent() && result.get() == ButtonType.OK;
	}

	public static void updateLabelTextUIThread(final Label label, final String text) {
		Platform.runLater(() -> label.setText(text));
	}
}
