/*
 * Finds a user by login name and returns it as a UserDTO.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.dto.UserDTO;

public interface IUserService {
	public UserDTO findUserByLogin(String login);
}
