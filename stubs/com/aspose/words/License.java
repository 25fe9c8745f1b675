/*
 * Stand-in for com.aspose.words.License of Aspose.Words for Java (commercial; not served by any
 * public registry). Only the members Orbit calls. It loads nothing and unlocks nothing: the
 * stand-in Document has no evaluation limits to lift.
 */
package com.aspose.words;

import java.io.InputStream;

public class License {

	/**
	 * Does not read the stream.
	 */
	public void setLicense(InputStream stream) throws Exception {
		// nothing is loaded
	}
}
