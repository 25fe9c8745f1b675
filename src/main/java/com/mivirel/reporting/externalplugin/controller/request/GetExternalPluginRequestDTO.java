/*
 * Adds no members, so it carries only what BaseExternalPluginRequestDTO defines.
 */
package com.mivirel.reporting.externalplugin.controller.request;

public class GetExternalPluginRequestDTO extends BaseExternalPluginRequestDTO{
	
}
