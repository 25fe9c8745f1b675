/*
 * Two empty marker interfaces; SummaryWithDetails extends Summary, so it also counts as Summary.
 */
package com.mivirel.reporting.config;

public class View {

    public interface Summary {
    }

    public interface SummaryWithDetails extends Summary {
    }
}
