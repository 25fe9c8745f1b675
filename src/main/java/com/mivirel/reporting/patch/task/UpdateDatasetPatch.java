/*
 * Patch number 2, which completes dataset-type Domain metaobjects. For each one it assigns a
 * generated table name and the key of its first logical model when those properties are missing.
 * It then appends (Live) to the default name of every category in that logical model. Any failure
 * is wrapped in a patch exception that names the patch number.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateDatasetPatch implements IOrbitPatch {

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Override
	public void execute() throws OrbitPatchExecutionException {

		try {
			List<Class> classes = new ArrayList<Class>();
			classes.add(Domain.class);
			List<MetaObject> domains = metaObjectRepository.findAllMetaObjectsByType(classes);

			for (MetaObject mo : domains) {
				Domain dom = (Domain) mo;
				if (dom.getDomainType().equals(DomainType.DATASET)) {
					// The first logical model is treated as the main one; a dataset with none
					// makes get(0) throw, which ends the patch through the catch below.
					LogicalModel logicalModel = dom.getLogicalModels().get(0);
					if (!dom.getProperties().containsKey("DATASET_TABLE_NAME")) {
						// Produces DS_ followed by 17 uppercased random alphanumerics, a
						// 20-character name.
						String datasetTableName = String.format("%s%s", "DS_",
								RandomStringUtils.randomAlphanumeric(17).toUpperCase());
						dom.setProperty("DATASET_TABLE_NAME", datasetTableName);
						// The instance returned by save is kept, so later property checks and
						// saves work on it.
						dom = metaObjectRepository.save(dom);
					}
					if (!dom.getProperties().containsKey("MAIN_LOGICAL_MODEL_KEY")) {
						dom.setProperty("MAIN_LOGICAL_MODEL_KEY", logicalModel.getObjectKey());
						dom = metaObjectRepository.save(dom);
					}

					List<Category> categories = logicalModel.getCategories();
					for (Category category : categories) {
						category.setDefaultLocaleName(category.getDefaultLocaleName() + "(Live)");
						metaObjectRepository.save(category);
					}
				}
			}

		} catch (Exception exception) {
			throw new OrbitPatchExecutionException(
					"Error occured while executing orbit patch " + this.getPatchNumber(), exception);

		}

	}

	/**
	 * Unique patch number. Cannot change at later time.
	 *
	 * @return Unique patch number
	 */
	@Override
	public Long getPatchNumber() {
		return 2l;
	}

}
