/*
 * Contract for an object that exposes a query string through getQuery.
 */
package com.mivirel.reporting.metadata.query.impl;

public interface SqlQuery
{

  public String getQuery();
}
