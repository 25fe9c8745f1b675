/*
 * Ext Direct methods that call an external marketplace server for the logged-in user. Each call
 * creates a fresh access token for that user and sends it, with the current request URL, inside a
 * SecurityToken. A finally block deletes the token whether or not the call succeeded.
 * getAllWidgets lists the marketplace widgets and flags those already installed locally by
 * matching widget keys. installWidget fetches one widget's encoded source, decodes and
 * deserializes it into a CustomWidgetDTO, and saves it under the marketplace name, description and
 * key.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.CustomWidget;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.marketplaceintegration.SecurityToken;
import com.mivirel.reporting.marketplaceintegration.WidgetInfo;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.CustomWidgetService;
import com.mivirel.reporting.services.OrbitSerializationService;
import com.mivirel.reporting.services.UserService;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.RestTemplate;

/**
 * The Class OrbitMarketPlaceController.
 */
@Controller
public class OrbitMarketPlaceController {
	private static final Logger logger = LoggerFactory.getLogger(OrbitMarketPlaceController.class);

	/**
	 * Base URL of the marketplace server; the endpoint paths below are appended to it without a
	 * separator.
	 */
	@Value("${orbit.marketplace.url}")
	private String marketplaceUrl;

	private final String ALL_WIDGETS_URL = "/api/getAllWidgets";

	private final String WIDGET_SOURCE_URL = "/api/getWidgetSource";

	@Autowired
	private UserService userService;

	@Autowired
	private CustomWidgetRepository customWidgetRepository;

	@Autowired
	private CustomWidgetService customWidgetService;

	@Autowired
	private OrbitSerializationService orbitSerializationService;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private ObjectMapper objectMapper;

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<WidgetInfo> getAllWidgets(HttpServletRequest request) {
		// Declared outside the try so the finally block can delete the token even when a later
		// step fails.
		AccessToken token = null;
		try {
			final User user = SecurityUtils.loggedInUser();
			token = userService.createAccessToken(user);

			final SecurityToken secToken = new SecurityToken();
			secToken.setToken(token.getToken());
			// Tells the marketplace the full URL, including query string, of the request that
			// triggered this call.
			secToken.setOrbitRequestURL(getOrbitRequestURL(request));
			final String allWidgetsRestUrl = marketplaceUrl + ALL_WIDGETS_URL;
			// The response is read as a raw List of generic objects, then converted by
			// ObjectMapper into typed WidgetInfo elements.
			final List<WidgetInfo> listOfWidgets = objectMapper.convertValue(restTemplate.postForObject(allWidgetsRestUrl, secToken, List.class), new TypeReference<List<WidgetInfo>>() {
			});

			// Used only as a set of installed keys; each value repeats its key.
			final Map<String, String> marketWidgetsMap = new HashMap<>();

			// Local widgets with a marketplace key are the ones installed from the marketplace,
			// because installWidget sets that key.
			final List<CustomWidget> customMarketPlaceWidgets = customWidgetRepository.findByMarketPlaceWidgetkeyIsNotNull();
			for (CustomWidget customWidget : customMarketPlaceWidgets) {
				marketWidgetsMap.put(customWidget.getMarketPlaceWidgetkey(), customWidget.getMarketPlaceWidgetkey());
			}
			if (CollectionUtils.isNotEmpty(customMarketPlaceWidgets)) {
				// A widget counts as installed when its key matches a local widget's key, e.g.
				// local key k1 marks only the remote entry with key k1.
				for (WidgetInfo widgetInfo : listOfWidgets) {
					if (marketWidgetsMap.containsKey(widgetInfo.getWidgetKey())) {
						widgetInfo.setWidgetInstalled(true);
					}
				}
			}
			return new ExtDirectStoreResult<>(listOfWidgets);
		} catch (Exception ex) {
			logger.error("Error during getting all widgets : {}", ex);
			logger.error(ex.toString());
			throw new RuntimeException("Marketplace server is not running");
		} finally {
			// Token deletion runs after both success and failure, and any error while deleting is
			// ignored so it does not replace the method's own result or exception.
			try {
				if (token != null) {
					userService.deleteAccessToken(token.getToken());
				}
			} catch (Exception e) {
			}
		}
	}

	@ExtDirectMethod
	public void installWidget(final Long widgetId, HttpServletRequest request) throws Exception {
		AccessToken token = null;
		try {
			final User user = SecurityUtils.loggedInUser();
			token = userService.createAccessToken(user);

			final SecurityToken secToken = new SecurityToken();
			secToken.setToken(token.getToken());
			secToken.setOrbitRequestURL(getOrbitRequestURL(request));
			// The widget id selects which widget's source the marketplace returns.
			secToken.setWidgetId(widgetId);
			final String widgetSourceUrl = marketplaceUrl + WIDGET_SOURCE_URL;
			WidgetInfo widgetInfo = restTemplate.postForObject(widgetSourceUrl, secToken, WidgetInfo.class);
			if (widgetInfo == null) {
				logger.error("Error while installing widget.");
				throw new Exception("Error while installing widget.");
			}
			// The source arrives Base64-encoded. Its decoded bytes go to the serialization
			// service, and the result is cast to CustomWidgetDTO, so any other object type fails
			// here.
			final byte[] decoded = Base64.getDecoder().decode(widgetInfo.getWidgetSource());
			final CustomWidgetDTO customWidgetDTO = (CustomWidgetDTO) orbitSerializationService.decryptObject(new ByteArrayInputStream(decoded));
			customWidgetDTO.setName(widgetInfo.getName());
			customWidgetDTO.setDescription(widgetInfo.getDescription());
			// Storing the marketplace key is what lets getAllWidgets later mark this widget as
			// installed.
			customWidgetDTO.setMarketPlaceWidgetkey(widgetInfo.getWidgetKey());
			customWidgetService.saveCustomWidget(customWidgetDTO);
		} catch (Exception ex) {
			logger.error("Error during widget installation : {}", ex);
			logger.error(ex.toString());
			// Unlike getAllWidgets, the original exception is rethrown unchanged after logging.
			throw ex;
		} finally {
			try {
				if (token != null) {
					userService.deleteAccessToken(token.getToken());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * getRequestURL omits the query string, so it is added back after '?'. A query a=1 yields the
	 * URL followed by ?a=1; with no query the plain URL is returned.
	 */
	private String getOrbitRequestURL(HttpServletRequest request) {
		final StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
		final String queryString = request.getQueryString();
		if (queryString == null) {
			return requestURL.toString();
		}
		else {
			return requestURL.append('?').append(queryString).toString();
		}
	}
}
