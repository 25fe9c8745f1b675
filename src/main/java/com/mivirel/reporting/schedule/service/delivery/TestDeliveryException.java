/*
 * Checked exception that a SchedulerDelivery may throw from testDelivery; its constructors take a
 * message, a cause, or both.
 */
package com.mivirel.reporting.schedule.service.delivery;

public class TestDeliveryException extends Exception {

  private static final long serialVersionUID = 1L;

  public TestDeliveryException(String msg) {
    super(msg);
  }

  public TestDeliveryException(String msg, Throwable t) {
    super(msg, t);
  }

  public TestDeliveryException(Throwable t) {
    super(t);
  }
}
