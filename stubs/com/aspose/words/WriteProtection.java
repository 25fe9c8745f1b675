/*
 * Stand-in for com.aspose.words.WriteProtection of Aspose.Words for Java (commercial; not served
 * by any public registry). Setting a password marks the stand-in Document read-only; the password
 * (as a SHA-512 hash, through docx4j) is then needed to edit it.
 */
package com.aspose.words;

public class WriteProtection {

	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	String getPassword() {
		return password;
	}
}
