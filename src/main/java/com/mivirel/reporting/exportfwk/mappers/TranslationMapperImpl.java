/*
 * An empty Spring component that inherits TranslationMapper's column mapping unchanged.
 */
package com.mivirel.reporting.exportfwk.mappers;

import org.springframework.stereotype.Component;

@Component
public class TranslationMapperImpl extends TranslationMapper{

}
