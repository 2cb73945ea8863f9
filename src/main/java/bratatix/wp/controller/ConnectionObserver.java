/*
 * Callbacks for a failed connection, with its error code, and for the authentication outcome.
 */
package bratatix.wp.controller;

import bratatix.wp.psconnection.PSConnectionErrorCode;

/**
 * Hears connection results from MessageController.
 */
public interface ConnectionObserver {

	void connectionFailed(PSConnectionErrorCode errorCode);

	void authenticationFinished(boolean autheticated);
}
