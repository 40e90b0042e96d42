// Stand-in for the form platform (kd.bos): a business error whose message the platform shows.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
