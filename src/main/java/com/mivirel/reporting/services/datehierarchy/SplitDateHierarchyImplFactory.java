/*
 * Picks an ISplitDateHierarchy strategy by type from every bean Spring injects as an
 * implementation. The first bean in list order whose getImplType equals the requested type wins.
 * When none matches, including a null request, the injected DateHierarchy bean is returned, which
 * must itself be an ISplitDateHierarchy for orElse to accept it.
 */
package com.mivirel.reporting.services.datehierarchy;

import com.mivirel.reporting.services.DateHierarchy;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SplitDateHierarchyImplFactory {

    @Autowired
    private DateHierarchy dateHierarchy;

    @Autowired
    private List<ISplitDateHierarchy> datehierarchyImpls;

    public ISplitDateHierarchy getDateHierarchyImplementation(SplitDateHierarchyImplType implType){
        ISplitDateHierarchy splitHierarchyImpl  = null;

        splitHierarchyImpl = datehierarchyImpls.stream().filter(impl -> impl.getImplType().equals(implType))
                .findFirst().orElse(dateHierarchy);
        return splitHierarchyImpl;
    }
}
