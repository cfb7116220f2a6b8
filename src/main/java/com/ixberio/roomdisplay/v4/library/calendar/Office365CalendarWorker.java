/*
 * Reads and writes a room mailbox's calendar over the Microsoft Graph API with OkHttp and plain
 * JSON, and turns Graph events into CalendarEvent objects. Every Graph call goes through
 * doRequest, which takes its headers from getAccessHeaders and refreshes the token when it is
 * missing, has expired or gets a 401. refreshToken is synchronized because the setup, watcher and
 * UI threads share _accessToken and _token. Startup works as in the Google worker: doSetup runs a
 * one-day fetch on a background thread and posts MSG_OK or MSG_ERROR to WorkerHandler, and a
 * 60-second timer repeats it until success clears _isLoading. After that, clock ticks in update
 * renew the subscription once _watchRenew is reached.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.ConnectionChecker;
import com.ixberio.v4.library.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar worker for an Office 365 room mailbox, through the Microsoft Graph REST API. The
 * configured token is a refresh token: it is traded for access tokens at the tenant's token
 * endpoint, and the rotated refresh token is stored back under the same setting. The main
 * worker also keeps a Graph change subscription, so pushes trigger the syncs.
 */
public class Office365CalendarWorker implements ICalendarWorker, Observer {

	private final static String         TAG             = "Office365CalendarWorker";
	private final static int            MSG_OK          = 0;
	private final static int            MSG_ERROR       = 1;

	// Events, pins and push categories of this worker all carry this source name.
	private final static String         SOURCE          = "o365api";
	/**
	 * Extended-property id used both to expand the pin when reading and to write it in addEvent;
	 * the two uses must stay identical, or pins written here won't be read back.
	 */
	private final static String         PIN_ID          = "String {4e2f6a1c-8b3d-4c7e-9a05-6d1b2c3e4f50} Name pin";
	private final static String         GRAPH_URL       = "https://graph.microsoft.com/beta";
	private final static String         LOGIN_URL       = "https://login.microsoftonline.com";
	/**
	 * offline_access is the scope that makes the token endpoint return a refresh token along with
	 * the access token.
	 */
	private final static String         SCOPE           = "https://graph.microsoft.com/.default offline_access";
	private final static MediaType      JSON            = MediaType.get("application/json; charset=utf-8");
	// The watcher asks for 24 hours; renew an hour before that or before the expiry sent back.
	private final static long           WATCH_TIME      = 24 * 60 * 60 * 1000L;
	private final static long           RENEW_MARGIN    = 60 * 60 * 1000L;

	private final WorkerHandler         _workerHandler;
	/**
	 * One client per worker, shared by all Graph calls and token refreshes.
	 */
	private final OkHttpClient          _client         = new OkHttpClient();

	private Thread                      _thread;
	private Timer                       _timer;
	private Thread                      _watcherThread;

	private String                      _graphUrl;
	private String                      _loginUrl;
	private String                      _clientId;
	private String                      _resource;
	/**
	 * The current refresh token; it changes whenever the server rotates it.
	 */
	private String                      _token;
	private String                      _tenant;
	private String                      _licenseKey;
	private String                      _nodeId;
	/**
	 * Settings key the rotated token is written back to, prefixed per node in the same way as the
	 * direction key.
	 */
	private String                      _tokenKey;
	private int                         _direction;

	/**
	 * _accessToken is null until the first refresh and after a failed one; _accessExpire is the
	 * time in ms after which it is refreshed before use.
	 */
	private String                      _accessToken;
	private long                        _accessExpire;
	/**
	 * null while no subscription is held; isPush reads it.
	 */
	private Office365CalendarSubscription _subscription;
	/**
	 * Starts at 0, so the first tick after loading subscribes at once; stopWatch sets it to
	 * Long.MAX_VALUE so update never renews again.
	 */
	private long                        _watchRenew;

	private boolean                     _hasConnection  = true;
	private boolean                     _shouldWatch    = true;
	private boolean                     _disableToast   = false;
	private boolean                     _disableError;

	private GoGetActivity               _main;
	/**
	 * _isLoading stays true until the first MSG_OK; _isRestarting marks a setup in progress, so
	 * getEvents does not start another one.
	 */
	private boolean                     _isLoading;
	private boolean                     _isRestarting;
	private SharedPreferences           _prefs;
	private String                      _error          = "";
	private GenericObservable           _observer;

	public Office365CalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer) {
		this(main, context, prefs, observer,
				PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_resource), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_token), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_tenant), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.app_licensekey), ""), "");
	}

	/**
	 * prefKey is the per-node prefix "wf_" + nodeId + "_", or "" for the unit's own calendar,
	 * whose node id is its license key. Room workers (with a prefix) raise no warning, as the
	 * other room workers are built with disableError.
	 */
	public Office365CalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer, String resource,
			String token, String tenant, String licenseKey, String prefKey) {
		_main = main;
		_observer = observer;
		_prefs = prefs;
		_isLoading = true;
		_isRestarting = false;
		_resource = resource;
		_token = token;
		_tenant = tenant;
		_licenseKey = licenseKey;
		_disableError = !prefKey.equals("");
		// Example: prefKey "wf_ABC_" gives node id "ABC". A non-empty prefKey must have this
		// shape, since the first three characters and the last one are cut off without a check.
		_nodeId = prefKey.equals("") ? licenseKey : prefKey.substring(3, prefKey.length() - 1);
		// The rotated token is saved under the node's own key, so each room keeps its own refresh
		// token.
		_tokenKey = prefKey + context.getString(R.string.config_v4_o365_token);
		// Read under the node's prefix and only passed on to the watcher.
		_direction = PreferenceWrapper.getInt(prefs, prefKey + context.getString(R.string.rf_direction), 0);

		// The Graph and login URLs fall back to the public endpoints. The client id key has no
		// prefix, so all workers share it.
		_graphUrl = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_graph_url), GRAPH_URL);
		_loginUrl = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_login_url), LOGIN_URL);
		_clientId = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_o365_client_id), "");

		_main.addMessage("Office365CalendarWorker:\n" +
				"Graph: " + _graphUrl +
				"\nTenant: " + _tenant +
				"\nResource: " + _resource);

		_workerHandler = new WorkerHandler(this, main);
	}

	@Override
	public void doStartupLoad() {
		doSetup();
	}

	/**
	 * As in EWSCalendarWorker: a one-day fetch on a background thread is the connection test, and
	 * a 60-second timer runs setup again until the handler gets MSG_OK.
	 */
	private void doSetup() {
		_main.addMessage("Office365CalendarWorker: doSetup");
		_isRestarting = true;

		_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The thread gets a Looper of its own; its loop is never started, so the thread
				// still ends when run returns.
				Looper.prepare();

				try {
					// Unlike the Google worker, setup only tests the connection; the subscription
					// is left to update once loading has ended.
					getEvents(new Date(), 1);
					if (_hasConnection) {
						_workerHandler.sendEmptyMessage(MSG_OK);
					} else {
						_workerHandler.sendEmptyMessage(MSG_ERROR);
					}
				} catch (Exception e) {
					_error = e.toString();
					_hasConnection = false;
					_main.addLog(e);
					_workerHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		});

		// Only Errors reach this handler, since run catches every Exception.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				InformationHandler.logException(_main, TAG, "doSetup", ex);
			}
		});

		_thread.start();

		// Each call replaces the pending timer, so only one retry waits at a time.
		setupTimer();
	}

	private void setupTimer() {
		_main.addLog("Office365CalendarWorker: setupTimer");

		// A cancelled Timer cannot be scheduled again, so a new one is made each time.
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = new Timer();
		_timer.schedule(new O365TimerTask(), 60000);
	}

	/**
	 * Trades the refresh token for an access token. Never throws: the watcher calls it from its
	 * error handler. Returns false and sets _error on failure.
	 */
	public synchronized boolean refreshToken() {
		_main.addLog("Office365CalendarWorker: refreshToken");
		try {
			// Refresh-token grant with the client id, the current refresh token and the scope; no
			// client secret is sent.
			RequestBody form = new FormBody.Builder()
					.add("grant_type", "refresh_token")
					.add("client_id", _clientId)
					.add("refresh_token", _token)
					.add("scope", SCOPE)
					.build();
			// The endpoint is <loginUrl>/<tenant>/oauth2/v2.0/token, so the tenant setting decides
			// which directory issues the tokens.
			Request request = new Request.Builder()
					.url(_loginUrl + "/" + _tenant + "/oauth2/v2.0/token")
					.post(form)
					.build();

			// try-with-resources closes the response even when the status check throws.
			try (Response response = _client.newCall(request).execute()) {
				// The body is read before the status check, so the error text from a refusal ends
				// up in the exception.
				String body = response.body().string();
				if (!response.isSuccessful()) {
					throw new IOException("Token request failed: " + response.code() + " " + body);
				}
				JSONObject json = new JSONObject(body);
				_accessToken = json.getString("access_token");
				// Takes 300 s off the stated lifetime, so a token is never used in its last five
				// minutes; expires_in 3600 gives 3300 s, that is 55 minutes.
				_accessExpire = System.currentTimeMillis() + (json.getLong("expires_in") - 300) * 1000;

				// Refresh tokens rotate: keep the new one for the next start.
				String token = json.optString("refresh_token", _token);
				// Written only when the token changed; apply writes the settings in the
				// background.
				if (!token.equals(_token)) {
					_token = token;
					_prefs.edit().putString(_tokenKey, token).apply();
				}
			}
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "refreshToken", t);
			// Becomes the message that getAccessHeaders and doRequest throw, and later what
			// getError returns.
			_error = t.getMessage() != null ? t.getMessage() : t.toString();
			// Clearing the token makes the next call try a refresh again instead of reusing the
			// old one.
			_accessToken = null;
			return false;
		}
	}

	/**
	 * Headers for Graph calls; fetches an access token first when none is held or it has
	 * expired, and throws with the token endpoint's refusal when that fails.
	 */
	public Map<String, String> getAccessHeaders() throws IOException {
		// refreshToken runs only when the token is missing or has expired; if it returns false,
		// the stored error is thrown.
		if ((_accessToken == null || System.currentTimeMillis() > _accessExpire) && !refreshToken()) {
			throw new IOException(_error);
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + _accessToken);
		headers.put("Content-Type", "application/json");
		return headers;
	}

	public String getO365Resource() {
		return _resource;
	}

	public String getGraphUrl() {
		return _graphUrl;
	}

	/**
	 * Sends a Graph call and returns the body. A 401 refreshes the token once and sends it again;
	 * a refused refresh throws with its refusal, any other failure with the status and body.
	 */
	private String doRequest(Request.Builder request) throws IOException {
		Response response = _client.newCall(withHeaders(request).build()).execute();
		if (response.code() == 401) {
			// The 401 response is closed before the retry so its connection is released.
			response.close();
			// Refreshes even if the token has not yet expired locally, because the server has
			// rejected it.
			if (!refreshToken()) {
				throw new IOException(_error);
			}
			// The same builder is reused, and header() replaces the Authorization value, so the
			// retry carries only the new token. There is one retry only: a second 401 is thrown
			// below with its status and body.
			response = _client.newCall(withHeaders(request).build()).execute();
		}
		try {
			String body = response.body().string();
			if (!response.isSuccessful()) {
				throw new IOException(response.code() + " " + body);
			}
			return body;
		} finally {
			response.close();
		}
	}

	private Request.Builder withHeaders(Request.Builder request) throws IOException {
		for (Map.Entry<String, String> header : getAccessHeaders().entrySet()) {
			request.header(header.getKey(), header.getValue());
		}
		return request;
	}

	/**
	 * Returns the events in [beginDate, beginDate + days), without cancelled events, events the
	 * room declined and events ending at beginDate. On failure it returns an empty list, sets
	 * _error and _hasConnection = false, and restarts setup once the first load has finished.
	 */
	@Override
	public ArrayList<CalendarEvent> getEvents(Date beginDate, int days) {
		_main.addLog("Office365CalendarWorker: getEvents: start: " + beginDate.toString());

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		try {
			Date endDate = CalendarUtils.getNextDay(beginDate, days);

			// calendarView expands recurring meetings into single occurrences within the window,
			// sorted by start, 100 to a page, with only the pin extended property expanded.
			String url = HttpUrl.get(_graphUrl).newBuilder()
					.addPathSegments("users/" + _resource + "/calendarView")
					.addQueryParameter("startDateTime", formatUTC(beginDate) + "Z")
					.addQueryParameter("endDateTime", formatUTC(endDate) + "Z")
					.addQueryParameter("$orderby", "start/dateTime")
					.addQueryParameter("$top", "100")
					.addQueryParameter("$expand", "singleValueExtendedProperties($filter=id eq '" + PIN_ID + "')")
					.build().toString();

			// Times come back in UTC; a long day is paged through @odata.nextLink.
			while (url != null) {
				// The Prefer header is what makes Graph send times in UTC, which parseGraphTime
				// then reads as UTC.
				JSONObject page = new JSONObject(doRequest(new Request.Builder().url(url)
						.header("Prefer", "outlook.timezone=\"UTC\"")));
				JSONArray items = page.getJSONArray("value");

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					CalendarEvent calendarEvent = toCalendarEvent(item);

					// A meeting from 9:00 to 10:00 fetched with beginDate 10:00 has already ended
					// and is dropped.
					if (calendarEvent != null && !ClockUtil.isEqual(calendarEvent.getEnd(), beginDate)) {
						events.add(calendarEvent);
					}
				}
				// nextLink is a full URL that holds the paging state, so it is used as it stands;
				// when it is missing the loop ends.
				url = page.optString("@odata.nextLink", null);
			}
			// Set only after every page succeeded; a failure on a later page discards the whole
			// list.
			_hasConnection = true;
			_error = "";
		} catch (Exception e) {
			// The first load is retried by its timer and a running restart is not repeated, so
			// only failures in normal operation restart setup.
			if (!_isLoading && !_isRestarting) {
				doSetup();
			}
			_error = e.getMessage();
			_hasConnection = false;
		}
		_main.addLog("Office365CalendarWorker: getEvents: end: " + events.size());

		return events;
	}

	/**
	 * Returns null for cancelled events and events the room declined. Attendees are keyed by
	 * e-mail in Graph's order, the room itself left out, with the matching attendee data.
	 */
	private CalendarEvent toCalendarEvent(JSONObject item) throws Exception {
		if (item.optBoolean("isCancelled")) {
			return null;
		}

		Map<String, AttendeesStatus> attendees = new LinkedHashMap<String, AttendeesStatus>();
		ArrayList<JSONObject> attendeeData = new ArrayList<JSONObject>();
		JSONArray attendeeList = item.optJSONArray("attendees");

		// A missing attendees array yields an event with no attendees.
		for (int i = 0; attendeeList != null && i < attendeeList.length(); i++) {
			JSONObject attendee = attendeeList.getJSONObject(i);
			JSONObject address = attendee.optJSONObject("emailAddress");
			JSONObject status = attendee.optJSONObject("status");
			String email = address != null ? address.optString("address") : "";
			String response = status != null ? status.optString("response") : "";

			// The room is recognised only by its address matching _resource, ignoring case.
			if (email.equalsIgnoreCase(_resource)) {
				if (response.equals("declined")) {
					// One decline by the room drops the whole event.
					return null;
				}
				// The room itself is never listed among the attendees.
				continue;
			}

			// A repeated address overwrites the earlier status but keeps its first position, while
			// attendeeData gets a row for each.
			attendees.put(email, getAttendeesStatus(response));
			JSONObject data = new JSONObject();
			data.put("email", email);
			data.put("name", address != null ? address.optString("name") : "");
			attendeeData.add(data);
		}

		CalendarEvent calendarEvent = new CalendarEvent();
		// getString throws when the id is missing, and getEvents' catch then fails the whole
		// fetch.
		calendarEvent.setEventID(item.getString("id"));
		calendarEvent.setChangeKey(item.optString("changeKey"));

		// Private meetings show no title on the room screen.
		if (!item.optString("sensitivity").equals("private")) {
			// Only "private" hides the title; any other sensitivity value shows the subject.
			calendarEvent.setTitle(item.optString("subject"));
		} else {
			calendarEvent.setTitle("");
		}
		// bodyPreview is Graph's short plain-text preview of the body, not the full text.
		calendarEvent.setDescription(item.optString("bodyPreview"));

		boolean allDay = item.optBoolean("isAllDay");
		calendarEvent.setAllDay(allDay);
		// getJSONObject throws on a missing start or end, which fails the fetch.
		calendarEvent.setBegin(parseGraphTime(item.getJSONObject("start"), allDay));
		calendarEvent.setEnd(parseGraphTime(item.getJSONObject("end"), allDay));

		JSONObject organizer = item.optJSONObject("organizer");
		if (organizer != null && organizer.optJSONObject("emailAddress") != null) {
			JSONObject address = organizer.getJSONObject("emailAddress");
			calendarEvent.setOrganizerEmail(address.optString("address"));
			// An empty display name falls back to the address.
			calendarEvent.setOrganizer(address.optString("name").equals("") ? address.optString("address") : address.optString("name"));
		}

		calendarEvent.setiCalID(item.optString("iCalUId"));
		calendarEvent.setIsOnlineMeet(item.optBoolean("isOnlineMeeting"));
		calendarEvent.setSource(SOURCE);

		// Only the pin property is expanded, so the array holds one element when a pin exists.
		JSONArray properties = item.optJSONArray("singleValueExtendedProperties");
		if (properties != null && properties.length() == 1) {
			calendarEvent.setPin(properties.toString(), SOURCE);
		}

		calendarEvent.setAttendees(attendees);
		calendarEvent.set_attendeeData(attendeeData);

		return calendarEvent;
	}

	/**
	 * Maps a Graph response to the display status as EWSCalendarWorker does; tentative and no
	 * response become NONE.
	 */
	private AttendeesStatus getAttendeesStatus(String status) {
		// The value is lowercased first, so differences in case don't matter.
		switch (status.toLowerCase()) {

		case "accepted":
			return AttendeesStatus.CONFIRMED;

		case "declined":
			return AttendeesStatus.DECLINED;

		case "organizer":
			return AttendeesStatus.ORGANIZER;

		default:
			return AttendeesStatus.NONE;

		}
	}

	/**
	 * Graph sends "2025-01-01T10:00:00.0000000"; parsing stops after the seconds. All-day events
	 * run from midnight to midnight of their dates, taken as local days.
	 */
	private static Date parseGraphTime(JSONObject time, boolean allDay) throws Exception {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
		// this runs on several threads.
		SimpleDateFormat format;
		if (allDay) {
			// All-day dates are parsed in the device's zone, so each day starts at local midnight.
			format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		} else {
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			// Timed values are parsed as UTC, to match the Prefer header sent with every fetch.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.parse(time.getString("dateTime"));
	}

	private static String formatUTC(Date date) {
		// Writes UTC time with no zone suffix; getEvents appends "Z", and toGraphTime sends "UTC"
		// as the separate timeZone field.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static JSONObject toGraphTime(Date date) throws Exception {
		JSONObject time = new JSONObject();
		time.put("dateTime", formatUTC(date));
		time.put("timeZone", "UTC");
		return time;
	}

	/**
	 * Returns the new event id, or null if creation failed. Before the first load completes it
	 * returns "" and sends nothing.
	 */
	@Override
	public String addEvent(CalendarEvent event, String eventTitle, String noTitleText) {

		if (!_isLoading) {
			_main.addLog("Office365CalendarWorker: addEvent");
			try {
				// An untitled booking takes noTitleText; the event passed in is changed in place.
				if (event.getTitle().equals("")) {
					event.setTitle(noTitleText);
				}

				JSONObject body = new JSONObject();
				body.put("contentType", "text");
				// The body text depends on the userOnline preference.
				if (isUserOnline()) {
					body.put("content", _main.getString(R.string.rb_quickbook_description_text));
				} else {
					body.put("content", _main.getString(R.string.quickbook_descrption_Text));
				}

				JSONObject newEvent = new JSONObject();
				newEvent.put("subject", event.getTitle());
				newEvent.put("body", body);
				newEvent.put("start", toGraphTime(event.getBegin()));
				newEvent.put("end", toGraphTime(event.getEnd()));
				// Boolean.TRUE.equals treats a null online-meeting flag as false.
				newEvent.put("isOnlineMeeting", Boolean.TRUE.equals(event.getIsOnlineMeet()));

				// A pin is written only when present, into the same extended property that the
				// fetch expands.
				if (!event.getPin().equals("")) {
					JSONObject pin = new JSONObject();
					pin.put("id", PIN_ID);
					pin.put("value", event.getPin());
					newEvent.put("singleValueExtendedProperties", new JSONArray().put(pin));
				}

				event.setSource(SOURCE);

				String response = doRequest(new Request.Builder()
						.url(_graphUrl + "/users/" + _resource + "/events")
						.post(RequestBody.create(newEvent.toString(), JSON)));

				// The id from Graph's reply is stored on the event, so later delete and update
				// calls can address it.
				event.setEventID(new JSONObject(response).getString("id"));
				return event.getEventID();

			} catch (Throwable t) {
				InformationHandler.logException(_main, TAG, "addEvent", t);

				// null tells the caller that creation failed, unlike the "" returned while
				// loading.
				return null;
			}
		}
		return "";
	}

	@Override
	public boolean deleteEvent(CalendarEvent event) {
		_main.addLog("Office365CalendarWorker: deleteEvent");
		try {
			// The id comes from a fetch or from addEvent; any failure, including a refused token,
			// returns false.
			doRequest(new Request.Builder()
					.url(_graphUrl + "/users/" + _resource + "/events/" + event.getEventID())
					.delete());
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "deleteEvent", t);

			return false;
		}
	}

	/**
	 * Sends the event's begin and end, which the callers have already changed.
	 */
	@Override
	public boolean updateEvent(CalendarEvent event) {
		_main.addLog("Office365CalendarWorker: updateEvent");
		try {
			// A PATCH holding only start and end leaves the subject, attendees and other fields
			// unchanged on the server.
			JSONObject times = new JSONObject();
			times.put("start", toGraphTime(event.getBegin()));
			times.put("end", toGraphTime(event.getEnd()));

			doRequest(new Request.Builder()
					.url(_graphUrl + "/users/" + _resource + "/events/" + event.getEventID())
					.patch(RequestBody.create(times.toString(), JSON)));
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "updateEvent", t);

			return false;
		}
	}

	/**
	 * Resource, token and tenant must all be set.
	 */
	@Override
	public boolean checkSettings() {
		return _resource != null && _token != null && _tenant != null
				&& !_resource.equals("") && !_token.equals("") && !_tenant.equals("");
	}

	/**
	 * Runs a live one-day fetch and returns "" on success, otherwise the last error text. While
	 * the first load is still running it returns "" without contacting the server.
	 */
	@Override
	public String checkConnection() {
		if (!_isLoading) {
			if (checkSettings()) {
				getEvents(new Date(), 1);
				if (_hasConnection) {
					return "";
				} else {
					return _error;
				}
			} else {
				return "There is something wrong with your settings!";
			}
		}
		return "";
	}

	@Override
	public boolean hasErrors() {
		return !_hasConnection;
	}

	/**
	 * Renews the subscription on a background thread: the old one is removed, then a new one made.
	 * A failed start is tried again after RENEW_MARGIN.
	 */
	private void doWatch() {
		_watcherThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The old subscription is stopped first, so at most one is active at a time.
					if (_subscription != null) {
						Office365CalendarWatcher.stopWatching(_main, Office365CalendarWorker.this, _subscription.getSubscriptionId());
						_subscription = null;
					}
					// The requested expiry is noted before the call, so renewal never comes later
					// than the time that was asked for.
					long requested = System.currentTimeMillis() + WATCH_TIME;
					Office365CalendarSubscription subscription = Office365CalendarWatcher.startWatching(_main,
							Office365CalendarWorker.this, _resource, _licenseKey, _direction, SOURCE, _nodeId);

					if (subscription != null) {
						// Renews an hour before the earlier of the granted and requested expiry; a
						// grant 24 h from now gives renewal after 23 h.
						_watchRenew = Math.min(subscription.getExpire().getTime(), requested) - RENEW_MARGIN;
					} else {
						_watchRenew = System.currentTimeMillis() + RENEW_MARGIN;
					}
					// Assigned last, so isPush turns true only once the new subscription exists.
					_subscription = subscription;
				} catch (Throwable t) {
					// An exception before _watchRenew is moved leaves it in the past, so the next
					// tick tries again.
					InformationHandler.logException(_main, TAG, "doWatch", t);
				}
			}
		});
		_watcherThread.start();
	}

	/**
	 * Removes the subscription on a background thread; no renewal follows.
	 */
	private void stopWatch() {
		// Long.MAX_VALUE means the time check in update never passes again.
		_watchRenew = Long.MAX_VALUE;
		// Taken and cleared on the calling thread, so isPush is false at once; the network call
		// runs on its own thread.
		final Office365CalendarSubscription subscription = _subscription;
		_subscription = null;

		if (subscription != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Office365CalendarWatcher.stopWatching(_main, Office365CalendarWorker.this, subscription.getSubscriptionId());
				}
			}).start();
		}
	}

	@Override
	public boolean isPush() {
		return _shouldWatch && _subscription != null;
	}

	@Override
	public boolean isLoading() {
		return _isLoading;
	}

	@Override
	public boolean isRunning() {
		return _thread != null && _thread.isAlive();
	}

	@Override
	public String getError() {
		return _error;
	}

	@Override
	public void stopLoad() {
		if (_timer != null) {
			_timer.cancel();
		}
		// Unlike the Google worker, stopLoad also ends the subscription.
		stopWatch();
	}

	@Override
	public void killConnection() {
		stopWatch();
	}

	@Override
	public boolean isShouldWatch() {
		return _shouldWatch;
	}

	@Override
	public void setShouldWatch(boolean shouldWatch) {
		_shouldWatch = shouldWatch;
	}

	@Override
	public void setObserver(GenericObservable observer) {
		_observer = observer;
	}

	/**
	 * Clock tick on the UI thread: once loaded, (re)subscribes when the subscription is missing
	 * or near its expiry.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (_shouldWatch && !_isLoading && System.currentTimeMillis() >= _watchRenew
				&& (_watcherThread == null || !_watcherThread.isAlive())) {
			doWatch();
		}
	}

	@Override
	public void muteToast(boolean disable) {
		_disableToast = disable;
	}

	private boolean isUserOnline() {
		return _prefs.getBoolean("userOnline", false);
	}

	class O365TimerTask extends TimerTask {

		@Override
		public void run() {
			_main.addLog("O365TimerTask: timeout");
			// Runs on the Timer thread; doSetup then replaces this timer with a new one.
			doSetup();
		}
	}

	/**
	 * Runs on the main looper and holds both references weakly, as EWSCalendarWorker's handler.
	 */
	private static class WorkerHandler extends Handler {

		private final WeakReference<Office365CalendarWorker> _worker;
		private final WeakReference<GoGetActivity>           _main;

		public WorkerHandler(Office365CalendarWorker worker, GoGetActivity main) {
			super(Looper.getMainLooper());
			_worker = new WeakReference<Office365CalendarWorker>(worker);
			_main = new WeakReference<GoGetActivity>(main);
		}

		@Override
		public void handleMessage(Message msg) {

			final GoGetActivity main = _main.get();
			final Office365CalendarWorker worker = _worker.get();

			try {

				switch (msg.what) {

				case MSG_OK:
					// Warning 99 is cleared on success and raised on error, except for room
					// workers.
					if (!worker._disableError) {
						if (main instanceof IMainActivity) {
							((IMainActivity) main).triggerWarningObservable("99", true);
						}
						main.addLog("Office365CalendarWorker: handler: no error");
					}

					// Cancelling the retry timer ends the setup loop.
					if (worker._timer != null) {
						worker._timer.cancel();
					}
					// Clearing _isLoading enables addEvent, checkConnection and subscription
					// renewal in update.
					worker._isLoading = false;
					worker._isRestarting = false;
					// Tells the observer that the calendar has loaded.
					worker._observer.triggerChanged();

				break;

				case MSG_ERROR:
					if (!worker._disableError) {
						if (main instanceof IMainActivity) {
							((IMainActivity) main).triggerWarningObservable("99", false);
						}
						main.addLog("Office365CalendarWorker: handler: error");
					}

					// Only the initial load shows a toast, and only while the device itself is
					// online.
					if (worker._isLoading) {
						// The message is always logged; the toast below also depends on the mute
						// flags.
						main.addMessage("Office365CalendarWorker: Connection error with Office 365: " + worker.getError());
						if (!worker._disableError && !worker._disableToast) {
							main.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Any failure here, including the cast to MainV4Activity,
										// is only logged.
										ConnectionChecker connectionChecker = new ConnectionChecker((MainV4Activity) main, worker._prefs);
										connectionChecker.checkConnection();
										if (connectionChecker.hasConnection()) {
											Toast.makeText(main, "Connection error with Office 365: " + worker.getError(), Toast.LENGTH_LONG).show();
										}
									} catch (Throwable t) {
										Log.e(TAG, "handler.handleMessage", t);
									}
								}
							});
						}
					}

				}

			} catch (Throwable t) {
				InformationHandler.logException(main, TAG, "handler.handleMessage", t);
			}

		}

	}
}
