package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.LocaleConfig;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for locale settings keyed by a String id, listed by locale name or found by locale
 * code.
 */
public interface LocaleConfigRepository extends JpaRepository<LocaleConfig, String> {
    List<LocaleConfig> findAllByOrderByLocaleNameAsc();

    LocaleConfig findByLocaleCode(String localeCode);
}
