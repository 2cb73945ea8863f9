package bratatix.utils.communication;

/**
 * Told how a transfer goes: progress of total, then once the end, with the error or null.
 */
public interface ProgressDelegate {

	void updateProgress(int progress, int total);

	void progressFinished(Exception error);
}
