/*
 * Runs a Google OAuth installed-app flow from a GET endpoint and returns the resulting access and
 * refresh tokens as a JSON string. The flow requests read-only Drive and Sheets scopes with
 * offline access. It stores credentials in a local "tokens" directory, keyed by the clientId
 * passed as the user id. The request thread blocks while AuthorizationCodeInstalledApp waits for
 * the redirect on a local receiver.
 */
package com.mivirel.reporting.dataset.nodes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This class simple authorize the google sheets account using given clientID , secretKey
 *
 */
@Controller("GoogleSheetsController")
public class GoogleSheetsController {

	private final static Logger logger = LoggerFactory.getLogger(GoogleSheetsController.class);
	/**
	 * Shared JSON factory for every flow this controller builds.
	 */
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();


	// simple authorization with the google account with given clientId, secret key and return with access token and refresh token
	@GetMapping(value = "/web/secure/authorize-google-connection", produces = "application/javascript;charset=UTF-8")
	public @ResponseBody  String AuthorizeGoogleConnection(@RequestParam("clientId") String clientId,
			@RequestParam("clientSecret") String clientSecret, HttpServletResponse response)
					throws Exception {
		
		Map<String, String> values = new HashMap<>();
		// A new HTTP transport is created for each request.
		NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();

		GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
		clientSecrets.set("ClientId", clientId);
		clientSecrets.set("ClientSecret", clientSecret);
		ArrayList<String> scopess = new ArrayList<>();
		scopess.add("https://www.googleapis.com/auth/drive.readonly");
		scopess.add("https://www.googleapis.com/auth/spreadsheets.readonly");
		// Offline access asks Google for a refresh token. The file data store keeps the
		// credential, so a later call with the same clientId can get the stored credential back.
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, clientId,
				clientSecret, scopess).setDataStoreFactory(new FileDataStoreFactory(new File("tokens")))
				.setAccessType("offline").build();
		// Listens on port 8888 of the machine running this code for the OAuth redirect that
		// carries the authorization code.
		LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();

		Credential credentails = new AuthorizationCodeInstalledApp(flow, receiver).authorize(clientId);
		// String concatenation turns a missing token into the text "null" rather than a JSON null.
		values.put("accessToken", "" + credentails.getAccessToken());
		values.put("refreshAccessToken", "" + credentails.getRefreshToken());
		// Only the key names are logged, not the token values.
		logger.debug("Token : {}", values.keySet());
		ObjectMapper mapper = new ObjectMapper(); 
		
		String json = "";
		// If serialization fails, the response body is an empty string.
		try {
			json = mapper.writeValueAsString(values);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
