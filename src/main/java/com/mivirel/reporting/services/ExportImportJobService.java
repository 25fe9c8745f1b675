/*
 * Converts ConcurrentJob entities to TransJob transfer objects and back. Relations to other meta
 * objects travel as object keys. convertToTransJob copies the job fields and reduces relations to
 * those keys. convertToJob finds the job by object key or creates a new one, copies fields and
 * properties back, and saves it. Relation keys are not turned back into objects there, because no
 * lookup map is passed.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransJob;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExportImportJobService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    /**
     * Needs no transaction: it reads only the given job and builds a detached transfer object.
     */
    public TransJob convertToTransJob(ConcurrentJob job) {

        TransJob tJob = new TransJob();

        tJob.setObjType(job.getObjType());
        tJob.setJobClass(job.getJobClass());
        tJob.setHidden(job.getHidden());
        tJob.setJobType(job.getJobType());
        tJob.setJobXtype((job.getJobXtype()));

        // After this call the TransJob carries the object key, child properties and the keys of
        // the inherited, parent and physical objects.
        setMetaObjectProperties(tJob, job);
        return tJob;

    }

    @Transactional
    public MetaObject convertToJob(TransJob tJob) {

        // An upsert keyed on the object key. The cast assumes any object found under that key is a
        // ConcurrentJob.
        ConcurrentJob job =  (ConcurrentJob) metaObjectRepository.findByObjectKey(tJob.getObjectKey());

        // A new job receives the transfer object's key here, and again in setMetaObjectProperties
        // below.
        if(job == null){
            logger.debug("In convertToJob method, creating new job");
            job = new ConcurrentJob();
            job.setObjectKey(tJob.getObjectKey());
        }


        job.setJobClass(tJob.getJobClass());
        job.setHidden(tJob.getHidden());
        job.setJobType(tJob.getJobType());
        job.setJobXtype( tJob.getJobXtype());

        // The null map skips the relation step, so only the object key and child properties are
        // copied onto the job.
        setMetaObjectProperties(job, tJob, null);

        job = metaObjectRepository.save(job);

        return  job;
    }

    /**
     * A null transfer object is ignored. Each relation below becomes its object key, or null when
     * the relation is absent.
     */
    private void setMetaObjectProperties(TransMetaObject tMetaObject, MetaObject metaObject) {

        if(tMetaObject == null) return;

        tMetaObject.setObjectKey(metaObject.getObjectKey());
        tMetaObject.setProperties(metaObject.getChildProperties());

        tMetaObject.setInheritedMetaObjectKey((metaObject.getInheritedMetaObject() != null) ? metaObject.getInheritedMetaObject().getObjectKey() : null);
        tMetaObject.setParentMetaObjectKey((metaObject.getParentMetaObject() != null) ? metaObject.getParentMetaObject().getObjectKey() : null);
        tMetaObject.setPhysicalMetaObjectKey((metaObject.getPhysicalMetaObject() != null) ? metaObject.getPhysicalMetaObject().getObjectKey() : null);
    }

    /**
     * With a map, the object is registered under its key before relations are resolved by key. A
     * key not yet in the map resolves to null, so objects must be processed after the objects they
     * refer to.
     */
    private void setMetaObjectProperties(MetaObject metaObject, TransMetaObject tMetaObject,  Map<String, IMetaObject> metaObjectMap) {


        metaObject.setObjectKey(tMetaObject.getObjectKey());
        metaObject.setChildProperties(tMetaObject.getProperties());

        if(metaObjectMap != null) {

            metaObjectMap.put(metaObject.getObjectKey(), metaObject);

            //set relations
            metaObject.setInheritedMetaObject((tMetaObject.getInheritedMetaObjectKey() != null) ? metaObjectMap.get(tMetaObject.getInheritedMetaObjectKey()) : null);
            metaObject.setParentMetaObject((tMetaObject.getParentMetaObjectKey() != null) ? metaObjectMap.get(tMetaObject.getParentMetaObjectKey()) : null);
            metaObject.setPhysicalMetaObject((tMetaObject.getPhysicalMetaObjectKey() != null) ? metaObjectMap.get(tMetaObject.getPhysicalMetaObjectKey()) : null);
        }
    }
}
