/*
 * Single-method contract for nodes that expose a text value, used as LogicalModelDTO's list
 * element type.
 */
package com.mivirel.reporting.dto;

public interface INode {
    public String getText();
}
