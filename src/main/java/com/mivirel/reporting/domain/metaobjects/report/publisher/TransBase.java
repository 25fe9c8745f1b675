/*
 * Empty common base class through which report metaobjects implement ITransBase.
 */
package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.mivirel.reporting.domain.metaobjects.business.thin.ITransBase;

public class TransBase implements ITransBase  {
    private static final long serialVersionUID = 1L;
}
