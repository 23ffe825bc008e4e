package kd.bos.exception;

/** Stand-in for the platform library's unchecked exception. */
public class KDException extends RuntimeException {
  public KDException(Throwable cause, BosErrorCode code, String message) {
    super(message, cause);
  }
}
