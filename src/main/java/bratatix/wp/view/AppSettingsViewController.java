/*
 * Lets the user change the shared refresh interval and switch view refreshing on or off; both are
 * static settings on RefreshableViewController.
 */
package bratatix.wp.view;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import bratatix.utils.view.ValidationView;

public class AppSettingsViewController extends RefreshableViewController {

	public static final int REFRESH_TIME_MIN = 50;
	public static final int REFRESH_TIME_MAX = 300000;
	
	@FXML private TextField inputRefreshFrequency;
	@FXML private Label labelRefreshFrequency;
	@FXML private CheckBox checkboxRefreshViews;
	
	public void initialize() {
		labelRefreshFrequency.setText(Integer.toString(RefreshableViewController.getRefreshFrequency()));
	}
	
	public void btnSetRefreshFrequencyPressed () {
		// Null means the text was not an integer from 50 to 300000 inclusive. The label changes
		// only after the new value is stored.
		Integer refreshValue = ValidationView.validateAndGetIntegerTextFieldMinMax(inputRefreshFrequency, REFRESH_TIME_MIN, REFRESH_TIME_MAX);
		if (refreshValue != null) {
			RefreshableViewController.setRefreshFrequency(refreshValue);
			labelRefreshFrequency.setText(Integer.toString(refreshValue));
		} else {
			ValidationView.displayErrorMessage("Invalid Refresh Time", "Refresh Time must be between " + REFRESH_TIME_MIN + " and " + REFRESH_TIME_MAX + " ms");
		}
	}
	
	public void checkboxEnableRefreshChanged() {
		RefreshableViewController.setRefreshEnabled(checkboxRefreshViews.isSelected());
	}

	@Override
	public void doReloadView() {}

	
}
