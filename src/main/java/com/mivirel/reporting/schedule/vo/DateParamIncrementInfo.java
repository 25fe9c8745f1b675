/*
 * Pairs a RepeatType unit with an integer amount that sets how a date parameter is incremented.
 * The Jackson annotations make reading skip unknown JSON fields and make writing omit null ones.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.RepeatType;

import java.io.Serializable;

@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )
public class DateParamIncrementInfo implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private RepeatType incrementType;
  
  /**
   * Primitive int, so NON_NULL never drops it from JSON output, even when it is 0.
   */
  private int incrementValue;
  
  public DateParamIncrementInfo( RepeatType incrementType, int incrementValue ) {
    
    this.incrementType = incrementType;
    this.incrementValue = incrementValue;
    
  }
  
  public RepeatType getIncrementType() {
    
    return incrementType;
    
  }
  
  public void setIncrementType( RepeatType incrementType ) {
    
    this.incrementType = incrementType;
    
  }
  
  public int getIncrementValue() {
    
    return incrementValue;
    
  }
  
  public void setIncrementValue( int incrementValue ) {
    
    this.incrementValue = incrementValue;
    
  }
  
  /**
   * Prints the amount before the unit in brackets; with a null type and a 0 amount it gives "[0
   * null]".
   */
  @Override public String toString() {
    
    return "[" + incrementValue + " " + incrementType + "]";
  }
}
