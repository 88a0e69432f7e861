/*
 * A failure whose message is meant for the user as it stands.
 */
package unnamed;

public class UserMessageException extends Exception {

    public UserMessageException(String message) {
        super(message);
    }
}
