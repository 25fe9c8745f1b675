/*
 * Declares the thread post contract: saving a post, counting the posts of a thread and listing its
 * post response DTOs, each able to throw CollaborationThreadException.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;

import java.util.List;
import java.util.Map;

public interface ICollaborationThreadPostService {
	/**
	 * Besides the request DTO, callers pass a map from post type to Long id, plus the author type
	 * and post type that apply to this post, and get a Long back.
	 */
	Long savePost(CreateCollaborationThreadPostDTO createCollabThreadPostDTO, Map<CollaborationThreadPostTypes, Long> threadPostTypeIds,
			CollaborationThreadPostAuthorTypes authorType, CollaborationThreadPostTypes postType) throws CollaborationThreadException;

	/**
	 * Returns a primitive long, so a count comes back unless the exception is thrown.
	 */
	long countThreadPostByThreadId(Long threadId) throws CollaborationThreadException;

	List<CollaborationThreadPostResponseDTO> findThreadPostsByThreadId(GetCollaborationThreadPostDTO gets) throws CollaborationThreadException;
}
