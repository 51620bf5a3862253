// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift;

public class TException extends Exception {

  private static final long serialVersionUID = 1L;

  public TException() {
  }

  public TException(String message) {
    super(message);
  }

  public TException(String message, Throwable cause) {
    super(message, cause);
  }
}
