package com.mivirel.reporting.exportfwk.model;

/**
 * One cell value of a data row. Row.rowAsStringArray writes it through toString.
 */
public class Column<T> {

	private T value;

	public Column(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
