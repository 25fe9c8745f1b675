package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.io.Serializable;

/**
 * Interface marker for all transfer objects 
 * 
 */
public interface ITransBase extends Serializable {

}
