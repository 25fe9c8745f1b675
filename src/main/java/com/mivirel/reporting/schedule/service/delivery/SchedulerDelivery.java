package com.mivirel.reporting.schedule.service.delivery;

import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;

/**
 * Defines Scheduler Delivery methods. Delivery methods are Email, FTP, SFTP or Print
 */
public interface SchedulerDelivery {

  /**
   * Tests DeliveryOption.
   * 
   * @param deliveryOptionContext the DeliveryOption
   * @return true if the test was successful else false
   * @throws TestDeliveryException TestDeliveryException
   */
  public boolean testDelivery(DeliveryOptionContext deliveryOptionContext) throws TestDeliveryException;

  /**
   * Delivers a file depending on delivery option.
   * 
   * @param deliveryOptionContext the DeliveyOption
   * @return true if successful else false
   * @throws DeliveryException DeliveryException
   */
  public boolean deliverFile(DeliveryOptionContext deliveryOptionContext) throws DeliveryException;
  
  /**
   * DeliveryImplFactroy selects an implementation by this value. If two implementations return the
   * same type, only the first match is ever used.
   */
  public DeliveryType getType();
}
