/*
 * Converts an uploaded multipart file into its raw bytes for Spring conversion, passing a null
 * file through as null.
 */
package com.mivirel.reporting.web.converters;

import org.springframework.core.convert.converter.Converter;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class MultiPartFileToByteArrayConverter implements Converter<CommonsMultipartFile, byte[]> {

	@Override
	public byte[] convert(CommonsMultipartFile source) {
		return source != null ? source.getBytes() : null;
	}
}
