/*
 * Converts transfer objects and arbitrary objects to and from XML strings, with readers for both
 * strings and input streams.
 */
package com.mivirel.reporting.serialize;

import com.mivirel.reporting.domain.metaobjects.business.thin.ITransBase;

import java.io.InputStream;

public interface ISerializationService {
	public String getXMLString(ITransBase inObject);

	public ITransBase getObject(String xmlString);

	public Object getGenericObject(InputStream xmlStream);

	public String getGenericXMLString(Object inObject);

	public Object getGenericObject(String xmlString);
}
