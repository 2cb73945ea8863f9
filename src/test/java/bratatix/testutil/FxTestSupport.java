package bratatix.testutil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * JavaFX helpers for tests: one toolkit per JVM, calls on the FX thread, FXML loading and
 * closing of dialogs (alerts shown with showAndWait).
 */
public final class FxTestSupport {

	private static boolean started;

	private FxTestSupport() {
	}

	/** Starts the JavaFX toolkit once per JVM (a toolkit started elsewhere is kept). */
	public static synchronized void start() {
		if (!started) {
			try {
				Platform.startup(() -> {});
			} catch (IllegalStateException alreadyStarted) {
			}
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/** Runs the call on the FX thread and waits for it (at most 30 s); its exception is rethrown. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		start();
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** Waits until the condition, checked on the FX thread, holds (fails after StandInFixture.TIMEOUT). */
	public static void awaitFx(Callable<Boolean> cond) {
		StandInFixture.await(() -> {
			try {
				return onFx(cond);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, StandInFixture.TIMEOUT);
	}

	/** Loads an FXML resource (path relative to base) with the given controller; call on the FX thread. */
	public static Parent load(Class<?> base, String fxml, Object controller) throws Exception {
		FXMLLoader loader = new FXMLLoader(base.getResource(fxml));
		loader.setController(controller);
		return loader.load();
	}

	/**
	 * Waits up to ms for dialogs, answers all that are showing with OK (or closes them) and returns
	 * their header and content texts. Call it from the test thread, not the FX thread.
	 */
	public static List<String> closeDialogs(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		List<String> texts = new ArrayList<>();
		do {
			texts.addAll(onFx(() -> {
				List<String> found = new ArrayList<>();
				for (Window w : new ArrayList<>(Window.getWindows())) {
					if (w instanceof Stage && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
						DialogPane dp = (DialogPane) w.getScene().getRoot();
						found.add(dp.getHeaderText() + " " + dp.getContentText());
						Node ok = dp.lookupButton(ButtonType.OK);
						if (ok instanceof Button) {
							((Button) ok).fire();
						} else {
							((Stage) w).close();
						}
					}
				}
				return found;
			}));
			if (texts.isEmpty()) {
				Thread.sleep(50);
			}
		} while (texts.isEmpty() && System.currentTimeMillis() < end);
		return texts;
	}
}
