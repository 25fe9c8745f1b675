package com.mivirel.reporting.dto;

import java.io.Serializable;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * The new password must have 8 or more characters, an uppercase letter and a digit; UserService
 * validates it, so a weaker one ends in ConstraintViolationException.
 */
public class ChangePasswordDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oldPassword;

	@Size(min = 8, message = "Password must be 8 or more characters in length.")
	@Pattern(regexp = "(?s)(?=.*[A-Z])(?=.*[0-9]).*", message = "Password must contain 1 or more uppercase characters and 1 or more digit characters.")
	private String newPassword;

	public ChangePasswordDTO() {
	}

	public ChangePasswordDTO(String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
