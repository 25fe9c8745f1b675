package com.mivirel.reporting.externalplugin.service;

import com.mivirel.reporting.externalplugin.controller.request.BaseExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.CreateExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.GetExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.response.ExternalPluginResponseDTO;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;
import com.mivirel.reporting.externalplugin.exception.ExternalPluginException;

import java.util.List;

public interface IExternalPluginService {

	/**
     * Save the external Plugin
     *
     * @param externalPluginRequestDTO the external Plugin request dto
     * @return the ID of the saved Plugin or exception
     */
	public Long saveExternalPlugin(CreateExternalPluginRequestDTO externalPluginRequestDTO) throws ExternalPluginException;
	
	/**
     * Update the external Plugin
     *
     * @param externalPluginRequestDTO the external Plugin request dto
     * @return whether the Plugin was updated
     */
	public boolean updateExternalPlugin(BaseExternalPluginRequestDTO externalPluginRequestDTO) throws ExternalPluginException;
	
	/**
	 * Get all External Plugin
	 * 
	 * @param exportPluginRequestDTO
	 * @return all the external plugins
	 * @throws ExternalPluginException
	 */
	public List<ExternalPluginResponseDTO> findAllExternalPlugin(GetExternalPluginRequestDTO exportPluginRequestDTO) throws ExternalPluginException;

	public BaseExternalPluginRequestDTO convertPluginToCustomObject(ExternalPlugin plugin);

}
