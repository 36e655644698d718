package de.velnevio.mpiwg.itgroup.digilib.digiImage.exceptions;

/**
 * This exception signals an undefined input type.
 *
 */
public class DigilibInputTypeException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible across builds; change it only when the
	 * serialized form changes.
	 */
	private static final long serialVersionUID = 4342441319100794309L;

}
