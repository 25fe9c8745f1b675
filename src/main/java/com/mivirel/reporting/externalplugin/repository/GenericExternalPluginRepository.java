/*
 * Shared base that combines JpaRepository CRUD with JpaSpecificationExecutor criteria queries;
 * @NoRepositoryBean stops Spring Data from creating a bean for this generic type.
 */
package com.mivirel.reporting.externalplugin.repository;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface GenericExternalPluginRepository<T, ID extends Serializable> extends JpaRepository<T, ID>, JpaSpecificationExecutor<T> {

}
