/*
 * Spring Data JPA repository for TranslatedLabel rows keyed by Long. It reads labels by locale
 * code, screen name and label key, and sorts each list ascending by label key. A JPQL query
 * returns the distinct screen names in ascending order.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.TranslatedLabel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TranslatedLabelRepository extends JpaRepository<TranslatedLabel, Long> {

	/**
	 * This method used for get Distinct Screen Name
	 * @return List<String>
	 */
	@Query("SELECT DISTINCT screen.screenName FROM TranslatedLabel screen ORDER BY screen.screenName ASC")
    public List<String> getAllScreenNames(); 

	public List<TranslatedLabel> findAllByLocaleCodeOrderByLabelKeyAsc(String localeCode);
	
	/**
	 * Returns null when no row matches all three values.
	 */
	public TranslatedLabel findByLocaleCodeAndScreenNameAndLabelKey(String localeCode, String screenName, String labelKey);

	public List<TranslatedLabel> findAllByScreenNameOrderByLabelKeyAsc(String screenName);
	
	public List<TranslatedLabel> findAllByLocaleCodeAndScreenNameOrderByLabelKeyAsc(String localeCode, String screenName);
}
