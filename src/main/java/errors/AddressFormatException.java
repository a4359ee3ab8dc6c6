/*
 * Checked exception for address text that cannot be parsed.
 */
package errors;

public class AddressFormatException extends Exception {
    public AddressFormatException(String message) {
        super(message);
    }
}
