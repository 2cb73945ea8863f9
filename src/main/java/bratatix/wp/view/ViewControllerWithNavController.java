/*
 * Base for refreshable view controllers that need a NavigationController, fixed at construction
 * and read by subclasses through getNavController.
 */
package bratatix.wp.view;

public abstract class ViewControllerWithNavController extends RefreshableViewController {
	
	private NavigationController navController;
	
	public ViewControllerWithNavController(NavigationController navController) {
		this.navController = navController;
	}
	
	public NavigationController getNavController() {
		return this.navController;
	}

	
}
