package kd.bos.exception;

/** Stand-in for the platform library's error codes. */
public enum BosErrorCode {
  bOS
}
