package com.mivirel.reporting.collaboration.util;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 *
 * Static helpers for reading localized properties and building sorted page requests.
 *
 */
public abstract class CollaborationBeanUtils {

  private CollaborationBeanUtils() {}


  /**
   * Get property String value for given property name and locale.
   *
   */
  public static String getPropertyFromMap(Map<String, Object> properties, final String propName,
      final String locale) {
    String val = null;
    // A missing or null property yields null; a present value must be a LocalizedString or the
    // cast fails.
    if (properties.get(propName) != null) {
      // A null or blank locale falls back to the default locale string instead of a lookup.
      if (StringUtils.isNotBlank(locale))
        val = ((LocalizedString) properties.get(propName)).getLocalizedString(locale);
      else
        val = ((LocalizedString) properties.get(propName)).getDefaultLocaleString();
    }
    return val;
  }

  /**
   * Sort data by last updated
   * 
   * @param page
   * @param limit
   * @return Pageable
   */
  public static Pageable buildLastModifiedSort(int page, int limit) {
    page = page < 0 ? 0 : page;
    // A negative limit means unbounded; zero passes through, and PageRequest rejects page sizes
    // below one.
    limit = (limit < 0) ? limit = Integer.MAX_VALUE : limit;
    // Newest edits come first; createdDate breaks ties between equal modification dates.
    Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "lastModifiedDate"),
        new Sort.Order(Sort.Direction.DESC, "createdDate"));
    return PageRequest.of(page, limit, sort);
  }

  /**
   * Sort data by created date
   * 
   * @param page
   * @param limit
   * @return Pageable
   */
  public static Pageable buildCreatedDateSort(int page, int limit) {
    page = page < 0 ? 0 : page;
    limit = (limit < 0) ? limit = Integer.MAX_VALUE : limit;
    // Oldest first; lastModifiedDate only orders rows created at the same time.
    Sort sort = Sort.by(new Sort.Order(Sort.Direction.ASC, "createdDate"),
        new Sort.Order(Sort.Direction.ASC, "lastModifiedDate"));
    return PageRequest.of(page, limit, sort);
  }

}
