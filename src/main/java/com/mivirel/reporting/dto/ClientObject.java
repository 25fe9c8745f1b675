/*
 * Per-user bundle of data handed to the client: the user, permission flags, settings, running
 * jobs, preferences and UI paths. Several fields start with defaults, so a freshly built instance
 * already has icon paths and a logout target. The collections start empty rather than null, except
 * preferences, which stays null until set.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private User user;
	/**
	 * Default profile icon path, used until setProfilePicPath replaces it.
	 */
	private String profilePicPath = "resources/images/Profile-icon.svg";	
	/**
	 * Starts as an empty mutable map, so callers can add entries without a null check unless a
	 * setter has replaced it. Keys are permission names mapped to granted or not.
	 */
	private Map<String, Boolean> permissions = new HashMap<String, Boolean>();
	/**
	 * Unlike profilePicPath, this has no default and stays null until set.
	 */
	private String profilePicExistPath;
	private String contextPath;
	private Map<String, Object> settings = new HashMap<String, Object>();
	/**
	 * Starts empty; setJobs swaps in the caller's list itself rather than copying it.
	 */
	private List<ConcurrentJobDTO> jobs = new ArrayList<ConcurrentJobDTO>();
	private String bannerText;
	/**
	 * Primitive, so it reads 0 until set; no unit is fixed here.
	 */
	private int sessionTimeInterval;
	/**
	 * No default, so it is null until setPreferences is called, unlike settings and permissions.
	 */
	private Map<String,String> preferences;
	/**
	 * Default logout target, a relative path.
	 */
	private String logoutUrl = "applogout";
	/**
	 * Default application logo path, replaceable through setApplogo.
	 */
	private String applogo = "resources/images/orbit-icon.svg";

	/**
	 * Both schedule preference flags are primitives and read false until set.
	 */
	private boolean preferenceScheduleNotify;
	private boolean preferenceScheduleRunImmediately;
	public String getApplogo() {
		return applogo;
	}
	public void setApplogo(String applogo) {
		this.applogo = applogo;
	}
	public String getBannerText() {
		return bannerText;
	}
	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Map<String, Boolean> getPermissions() {
		return permissions;
	}
	public void setPermissions(Map<String, Boolean> permissions) {
		this.permissions = permissions;
	}
	public String getProfilePicPath() {
		return profilePicPath;
	}
	public void setProfilePicPath(String profilePicPath) {
		this.profilePicPath = profilePicPath;
	}
	public String getProfilePicExistPath() {
		return profilePicExistPath;
	}
	public Map<String, Object> getSettings() {
		return settings;
	}
	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
	public void setProfilePicExistPath(String profilePicExistPath) {
		this.profilePicExistPath = profilePicExistPath;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	public List<ConcurrentJobDTO> getJobs() {
		return jobs;
	}
	public void setJobs(List<ConcurrentJobDTO> jobs) {
		this.jobs = jobs;
	}
	public int getSessionTimeInterval() {
		return sessionTimeInterval;
	}
	public void setSessionTimeInterval(int sessionTimeInterval) {
		this.sessionTimeInterval = sessionTimeInterval;
	}
	public Map<String, String> getPreferences() {
		return preferences;
	}
	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}
	public String getLogoutUrl() {
		return logoutUrl;
	}
	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}
	public boolean isPreferenceScheduleNotify() {
		return preferenceScheduleNotify;
	}
	public void setPreferenceScheduleNotify(boolean preferenceScheduleNotify) {
		this.preferenceScheduleNotify = preferenceScheduleNotify;
	}
	public boolean isPreferenceScheduleRunImmediately() {
		return preferenceScheduleRunImmediately;
	}
	public void setPreferenceScheduleRunImmediately(boolean preferenceScheduleRunImmediately) {
		this.preferenceScheduleRunImmediately = preferenceScheduleRunImmediately;
	}
}
