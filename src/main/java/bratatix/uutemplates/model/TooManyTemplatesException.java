/*
 * Unchecked exception with no added state, so callers need not declare it.
 */
package bratatix.uutemplates.model;

public class TooManyTemplatesException extends RuntimeException {

	private static final long serialVersionUID = 8091080479361098929L;

}
