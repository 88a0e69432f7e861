/*
 * A download is larger than FileSharePlugin allows.
 */
package unnamed;

public class FileTooLargeException extends Exception {
}
