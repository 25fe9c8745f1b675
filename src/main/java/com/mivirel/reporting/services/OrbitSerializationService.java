package com.mivirel.reporting.services;

import com.mivirel.reporting.serialize.ISerializationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Writes an object (a custom widget) as encrypted XML for a widget file or the marketplace, and
 * reads it back: the XML of the project's XStream serializer (which only admits the project's own
 * types), encrypted with the application's string encryptor.
 */
@Service
public class OrbitSerializationService {

	@Autowired
	private ISerializationService serializationService;

	@Autowired
	@Qualifier("orbitStringPropertyEncryptor")
	private StringEncryptor stringEncryptor;

	public ByteArrayOutputStream encryptObject(Object object) throws IOException {
		String encrypted = stringEncryptor.encrypt(serializationService.getGenericXMLString(object));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(encrypted.getBytes(StandardCharsets.UTF_8));
		return outputStream;
	}

	public Object decryptObject(InputStream inputStream) throws IOException {
		String encrypted = IOUtils.toString(inputStream, StandardCharsets.UTF_8).trim();
		return serializationService.getGenericObject(stringEncryptor.decrypt(encrypted));
	}
}
