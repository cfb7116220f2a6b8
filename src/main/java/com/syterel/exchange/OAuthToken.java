/*
 * Holds an OAuth token's fields together with the credentials used to request one. One constructor
 * stores the client id, username and password and leaves the token fields empty until the
 * package-private parseJson fills them from a JSON response. The other wraps an existing access
 * token string and gives it a fixed far-future expiry. The getters return the stored values
 * unchanged.
 */
package com.syterel.exchange;

import com.syterel.json.parser.JsonObject;

import java.util.Calendar;
import java.util.Date;

public class OAuthToken {

	private String type;
	private String scope;
	private String resource;
	private String accessToken;
	private String refreshToken;

	/**
	 * Lifetime parsed from expires_in; it stays 0 when the response omits that field or leaves it
	 * empty.
	 */
	private int  expiresIn;
	
	private Date notBefore;
	private Date expiresOn;
	
	private String clientId;
	private String username;
	private String password;

	public OAuthToken(String clientId, String username, String password) {
		this.clientId = clientId;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Wraps a ready access token; the refresh token, type and notBefore stay null.
	 */
	public OAuthToken(String accessToken) {
		this.accessToken = accessToken;

		Calendar c = Calendar.getInstance();
		// Calendar months count from zero, so month index 1 is February; hour, minute and second
		// keep the current time of day.
		c.set(2099, 1, 1);
		expiresOn = c.getTime();
	}

	/**
	 * When a numeric field is absent or empty, expiresIn, expiresOn or notBefore keeps its earlier
	 * value, while the string fields are reassigned on every call; a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	final void parseJson(JsonObject jsonObject) {
		this.type = jsonObject.getStringValue("token_type");

		String expiresInValue = jsonObject.getStringValue("expires_in");

		if (expiresInValue != null && expiresInValue.length() > 0) {
			this.expiresIn = Integer.parseInt(expiresInValue);
		}

		this.scope = jsonObject.getStringValue("scope");
		this.resource = jsonObject.getStringValue("resource");

		String expiresOnValue = jsonObject.getStringValue("expires_on");
		
		// "expires_on" and "not_before" hold seconds since the Unix epoch
		if(expiresOnValue != null && expiresOnValue.length() > 0 ) {
			int expiresOnSeconds = Integer.parseInt(expiresOnValue);
			Calendar expiresOnCalendar = Calendar.getInstance();
			// Resetting to the epoch before adding means a value of 3600 gives one hour past the
			// epoch rather than one hour after now.
			expiresOnCalendar.setTimeInMillis(0L);
			expiresOnCalendar.add(Calendar.SECOND, expiresOnSeconds);
			this.expiresOn = expiresOnCalendar.getTime();
		}
		
		String notBeforeValue = jsonObject.getStringValue("not_before");
        
        if(notBeforeValue != null && notBeforeValue.length() > 0 ) {
    		int notBeforeSeconds = Integer.parseInt(notBeforeValue);
    		Calendar notBeforeCalendar = Calendar.getInstance();
    		notBeforeCalendar.setTimeInMillis(0L);
    		notBeforeCalendar.add(Calendar.SECOND, notBeforeSeconds);
    		this.notBefore = notBeforeCalendar.getTime();
        }
		
		this.accessToken = jsonObject.getStringValue("access_token");
		this.refreshToken = jsonObject.getStringValue("refresh_token");
	}

	public String getType() {
		return type;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public String getScope() {
		return scope;
	}

	public Date getExpiresOn() {
		return expiresOn;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public String getResource() {
		return resource;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
}
