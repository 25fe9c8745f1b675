/*
 * Kinds of date-hierarchy split the factory selects an implementation by.
 */
package com.mivirel.reporting.services.datehierarchy;

public enum SplitDateHierarchyImplType {
    TABLEBASED,
    EXPRESSIONBASED
}
