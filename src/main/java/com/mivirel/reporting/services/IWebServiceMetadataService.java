package com.mivirel.reporting.services;

import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.services.exceptions.WebServiceMetaDataException;

public interface IWebServiceMetadataService {
	/**
	 * get {@link WebserviceMetadataDTO } by DataSet Id
	 * 
	 * @param dataSetId
	 * @return
	 * @throws WebServiceMetaDataException
	 */
	public WebserviceMetadataDTO getDataSetMetadata(Long dataSetId) throws WebServiceMetaDataException;
}
