package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.dto.VotingConfigDTO;
import com.mivirel.reporting.collaboration.exception.VotingConfigException;

import java.util.List;

/**
 * VotingConfig service for adding new voting config
 * and get all existing voting config
 */
public interface IVotingConfigService {

    /***
     * Adding a new voting range value.
     * @return boolean
     * @throws VotingConfigException
     */
    boolean createVotingConfig() throws VotingConfigException;

    /***
     * Get all the existing votingConfig for the specific stack
     * @return List<VotingConfigDTO>
     * @throws VotingConfigException
     */
    List<VotingConfigDTO> getVotingConfigs() throws VotingConfigException;

}
