/*
 * Returns an IDataLoader chosen by the bean name passed to getDataLoader.
 */
package com.mivirel.reporting.dataset.loader;

public interface DataLoaderFactory {
    IDataLoader getDataLoader(String beanName);
 }
