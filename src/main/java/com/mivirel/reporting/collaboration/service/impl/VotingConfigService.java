/*
 * Seeds and lists voting configurations. Each configuration is a set of named vote options, and
 * each option pairs an int objType with a display name. createVotingConfig stores two such sets
 * only while no active configuration exists. getVotingConfigs returns every active one as a DTO
 * listing its option names.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.dto.VotingConfigDTO;
import com.mivirel.reporting.collaboration.entity.VotingConfig;
import com.mivirel.reporting.collaboration.repository.VotingConfigRepository;
import com.mivirel.reporting.collaboration.service.IVotingConfigService;
import com.mivirel.reporting.collaboration.voting.VotingConfigObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VotingConfigService extends AbstractCollaborationService implements IVotingConfigService {

	private static final Logger LOGGER = LoggerFactory.getLogger(VotingConfigService.class);

	@Autowired
	private VotingConfigRepository votingConfigRepository;
	
	@Override
	@Transactional
	public boolean createVotingConfig() {
		boolean result = false;
		// Seeding runs only when no active configuration exists. So after the first successful
		// call, later calls save nothing and return false.
		List<VotingConfig> votingConfigs = votingConfigRepository.findByActiveTrue();
		if(CollectionUtils.isEmpty(votingConfigs)) {
			// LinkedHashMap keeps the keys in insertion order (Yes, No, Neither) in the map handed
			// to the entity.
			Map<String, VotingConfigObject> yesProperties = new LinkedHashMap<>();
			yesProperties.put("Yes", createConfigObject(1, "Yes"));
			yesProperties.put("No", createConfigObject(-1, "No"));
			yesProperties.put("Neither", createConfigObject(0, "Neither"));
			VotingConfig votingConfigWithYes = new VotingConfig();
			votingConfigWithYes.setConfigProperties(yesProperties);
			votingConfigWithYes.setActive(true);
			// Only the Yes/No set is flagged as default; the Agree set never calls
			// setDefaultVoting.
			votingConfigWithYes.setDefaultVoting(true);
			Map<String, VotingConfigObject> agreeProperties = new LinkedHashMap<>();
			agreeProperties.put("Agree", createConfigObject(1, "Agree"));
			agreeProperties.put("Disagree", createConfigObject(-1, "Disagree"));
			agreeProperties.put("Maybe", createConfigObject(0, "Maybe"));
			VotingConfig votingConfigWithAgree = new VotingConfig();
			votingConfigWithAgree.setActive(true);
			votingConfigWithAgree.setConfigProperties(agreeProperties);
			List<VotingConfig> configs = Arrays.asList(votingConfigWithYes, votingConfigWithAgree);
			// Both sets are saved together inside this method's transaction.
			votingConfigRepository.saveAll(configs);
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds one option from its objType and display name. The seeded sets use 1, -1 and 0 in the
	 * same order in both sets.
	 */
	private VotingConfigObject createConfigObject(int objType, String votingName) {
		VotingConfigObject configObject = new VotingConfigObject();
		configObject.setObjType(objType);
		configObject.setVotingName(votingName);
		LOGGER.debug("Created voting configuration = [{}]", configObject);
		return configObject;
	}

	@Override
	@Transactional
	public List<VotingConfigDTO> getVotingConfigs() {
		List<VotingConfigDTO> configDTOs = null;
		List<VotingConfig> votingConfigs = votingConfigRepository.findByActiveTrue();
		// With no active configurations the result is an empty list, and the log reports size 0.
		configDTOs = votingConfigs.stream().map(voting -> {
			VotingConfigDTO configDTO = new VotingConfigDTO();
			configDTO.setId(voting.getId());
			configDTO.setDefaultVotingConfig(voting.isDefaultVoting());
			Map<String, VotingConfigObject> map = voting.getConfigProperties();
			// The DTO exposes only the option names, taken from the map's keys; objType is not
			// copied. For the Yes set this gives ["Yes", "No", "Neither"] when the map keeps
			// insertion order.
			configDTO.setVotingConfigValues(map.keySet().toArray(new String[0]));
			return configDTO;
		}).collect(Collectors.toList());
		LOGGER.info("Found voting configs with size = [{}]", configDTOs.size());
		return configDTOs;
	}

}
