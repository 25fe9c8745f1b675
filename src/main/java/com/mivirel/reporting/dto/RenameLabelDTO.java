package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One rule of Util.renameLabel: type 0 cleans special characters, 1 replaces the regular expression
 * from with to, 2 title case, 3 capitalises, 4 upper case, 5 lower case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenameLabelDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String from;
	private String to;
	private boolean wholeWord;
	private boolean caseSensitive;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}

	public void setWholeWord(boolean wholeWord) {
		this.wholeWord = wholeWord;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
