package bratatix.wp.controller;

import bratatix.wp.model.bsparameters.BSParameterFactory;
import bratatix.wp.model.fpga.FPGARegisterFactory;
import bratatix.wp.model.sdr.SDRParameterFactory;
import bratatix.wp.psconnection.auth.PSAuth;

/**
 * The user's key file (system property wp.keyFile, default user.key) and the factories of the
 * base station's registers and parameters.
 */
public class UserManager {

	private UserManager() {
	}

	private static class Holder {
		static final UserManager INSTANCE = new UserManager();
	}

	public static UserManager getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Reads the key file on each call.
	 */
	public PSAuth getPsAuth() {
		return new PSAuth(System.getProperty("wp.keyFile", "user.key"));
	}

	public FPGARegisterFactory getFpgaRegisterFactory() {
		return new FPGARegisterFactory();
	}

	public BSParameterFactory getBsParamFactory() {
		return new BSParameterFactory();
	}

	public SDRParameterFactory getSdrParameterFactory() {
		return new SDRParameterFactory();
	}
}
