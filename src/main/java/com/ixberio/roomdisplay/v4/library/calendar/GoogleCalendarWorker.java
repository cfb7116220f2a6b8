/*
 * Loads, creates, moves and deletes room events in a Google calendar through the Calendar API
 * client, and turns each API event into a CalendarEvent. doStartupLoad calls doSetup, which builds
 * the credential and client on a background thread, runs a one-day fetch as the connection test,
 * may open a push channel, and posts MSG_OK or MSG_ERROR to WorkerHandler on the main looper. A
 * 60-second timer repeats doSetup until MSG_OK cancels it and clears _isLoading; until then
 * addEvent and checkConnection do nothing. Later fetch failures start doSetup again, guarded by
 * _isRestarting, and clock ticks in update renew the push channel.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Channel;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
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

import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calendar worker for a room calendar in Google Calendar. The stored refresh token is traded at
 * the token server for access tokens; the credential refreshes them before they run out and once
 * more when the server answers 401. When watching, the push channel is renewed from the clock
 * shortly before it expires.
 */
public class GoogleCalendarWorker implements ICalendarWorker, Observer {

	private final static String         TAG             = "GoogleCalendarWorker";
	/**
	 * Tags every CalendarEvent built here and is handed to the watcher, so events and pushes from
	 * this worker carry the same source name.
	 */
	private final static String         SOURCE          = "gcalapi";
	private final static int            MSG_OK          = 0;
	private final static int            MSG_ERROR       = 1;
	// A watch channel lives an hour (GoogleCalendarWatcher asks for ttl 3600); it is renewed
	// this long before it expires.
	private final static long           RENEW_BEFORE    = 5 * 60 * 1000;

	/**
	 * Created last in the constructor; it carries setup results back to the main looper, where the
	 * loading flags are cleared.
	 */
	private final WorkerHandler         _workerHandler;

	/**
	 * _credential and _client are set by setupWorker on the setup thread, so the event calls
	 * depend on doStartupLoad having run first; each new setup replaces both.
	 */
	private Credential                  _credential;
	private Calendar                    _client;
	/**
	 * The registered push channel, or null. isPush, stopWatching and update all read it, and setup
	 * opens a new channel only while it is null.
	 */
	private Channel                     _channel;
	/**
	 * The latest setup thread; isRunning reports whether it is still alive.
	 */
	private Thread                      _thread;
	/**
	 * Kept so that update never starts a second renewal while one is still running.
	 */
	private Thread                      _watcherThread;
	private Timer                       _timer;

	private String                      _calendarId     = "";
	private String                      _refreshToken   = "";
	private String                      _licenseKey     = "";
	private String                      _nodeId         = "";
	/**
	 * Read from the node's rf_direction setting and only passed on to the watcher.
	 */
	private int                         _direction;
	private String                      _rootUrl;
	private String                      _tokenUrl;
	private String                      _clientId;
	private String                      _clientSecret;
	private String                      _appName;

	/**
	 * _hasConnection and _error describe the last fetch; hasErrors, checkConnection and the error
	 * toast all read them.
	 */
	private boolean                     _hasConnection  = true;
	private boolean                     _shouldWatch    = true;
	private boolean                     _disableToast   = false;
	/**
	 * When set, the handler neither clears nor raises warning 99 and shows no toast, so a room
	 * worker leaves the unit's own warning alone.
	 */
	private boolean                     _disableError;

	private GoGetActivity               _main;
	/**
	 * _isLoading stays true until the first MSG_OK. _isRestarting is true from each doSetup until
	 * MSG_OK and keeps getEvents from starting overlapping setups.
	 */
	private boolean                     _isLoading;
	private boolean                     _isRestarting;
	private SharedPreferences           _prefs;
	private String                      _error          = "";
	private GenericObservable           _observer;

	public GoogleCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer) {
		this(main, context, prefs, observer,
				PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_gcalapi_calendarid), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.config_v4_gcalapi_token), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.app_licensekey), ""),
				"", false);
	}

	/**
	 * prefKey is the node prefix "wf_<nodeId>_" of a room's settings, or "" for this unit's own.
	 */
	public GoogleCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer, String calendarId,
			String refreshToken, String licenseKey, String prefKey, boolean disableError) {
		_main = main;
		_observer = observer;
		_isLoading = true;
		_isRestarting = false;
		_prefs = prefs;
		_calendarId = calendarId;
		_refreshToken = refreshToken;
		_licenseKey = licenseKey;
		_disableError = disableError;

		// Nodes are stored under their license key (ConfigDataFactory), so this unit's own key is
		// its node id.
		if (prefKey.startsWith("wf_") && prefKey.endsWith("_")) {
			// Example: prefKey "wf_ABC_" gives node id "ABC" by dropping the three-character
			// prefix and the trailing underscore; prefKey "" falls to the license key.
			_nodeId = prefKey.substring(3, prefKey.length() - 1);
		} else {
			_nodeId = licenseKey;
		}
		// The direction is read under the prefixed key, so each room has its own. The URLs and
		// client credentials below use unprefixed keys that all workers share.
		_direction = PreferenceWrapper.getInt(prefs, prefKey + context.getString(R.string.rf_direction), 0);

		// Root and token URLs fall back to the client library's Google endpoints when they are not
		// configured.
		_rootUrl = PreferenceWrapper.getString(prefs,
				context.getString(R.string.config_v4_gcalapi_root_url), Calendar.DEFAULT_ROOT_URL);
		_tokenUrl = PreferenceWrapper.getString(prefs,
				context.getString(R.string.config_v4_gcalapi_token_url), GoogleOAuthConstants.TOKEN_SERVER_URL);
		_clientId = PreferenceWrapper.getString(prefs,
				context.getString(R.string.config_v4_gcalapi_client_id), "");
		_clientSecret = PreferenceWrapper.getString(prefs,
				context.getString(R.string.config_v4_gcalapi_client_secret), "");
		// The package name serves as the API application name.
		_appName = context.getPackageName();

		_main.addMessage("GoogleCalendarWorker:\n" +
				"Calendar: " + _calendarId +
				"\nNode: " + _nodeId +
				"\nRoot URL: " + _rootUrl +
				"\nToken URL: " + _tokenUrl);

		_workerHandler = new WorkerHandler(this, main);
	}

	@Override
	public void doStartupLoad() {
		doSetup();
	}

	/**
	 * Starts setup on a background thread and arms a 60-second timer, which runs setup again
	 * until a load succeeds, as EWSCalendarWorker does.
	 */
	private void doSetup() {
		_main.addMessage("GoogleCalendarWorker: doSetup");
		// Set before the thread starts, so a getEvents failure during this setup does not start
		// yet another doSetup.
		_isRestarting = true;

		_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A fresh credential and client are built on every setup, so a restart carries
					// nothing over from the previous client.
					setupWorker();
					// A one-day fetch acts as the connection test; the first call also fetches
					// the access token.
					getEvents(new Date(), 1);
					// getEvents catches its own exceptions and records the outcome in
					// _hasConnection, so this flag, not an exception, tells whether the test
					// worked.
					if (_hasConnection) {
						// A channel is opened only while none is held, so repeated setups don't
						// stack channels.
						if (_shouldWatch && _channel == null) {
							startWatching();
						}
						_workerHandler.sendEmptyMessage(MSG_OK);
					} else {
						_workerHandler.sendEmptyMessage(MSG_ERROR);
					}
				} catch (Exception e) {
					// Reached when building the client or opening the channel throws; the error
					// text is kept for getError and the toast.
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

		// Each call replaces the previous timer, so only one retry is ever pending.
		setupTimer();
	}

	private void setupTimer() {
		_main.addLog("GoogleCalendarWorker: setupTimer");

		// A cancelled Timer cannot be scheduled again, so it is replaced with a new one.
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = new Timer();
		// One shot after 60000 ms, that is 60 s. GCTimerTask calls doSetup, which arms the timer
		// again, until MSG_OK cancels it.
		_timer.schedule(new GCTimerTask(), 60000);
	}

	/**
	 * Builds the credential and the client. No network: the credential gets its access token on
	 * the first call.
	 */
	private void setupWorker() {
		NetHttpTransport transport = new NetHttpTransport();
		GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

		final Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
				.setTransport(transport)
				.setJsonFactory(jsonFactory)
				.setTokenServerEncodedUrl(_tokenUrl)
				.setClientAuthentication(new ClientParametersAuthentication(_clientId,
						_clientSecret.equals("") ? null : _clientSecret))
				.build();
		// Only the refresh token is set; the access token is fetched on the first request.
		credential.setRefreshToken(_refreshToken);

		// The credential answers a 401 by refreshing the access token; one retry is allowed.
		HttpRequestInitializer initializer = new HttpRequestInitializer() {

			@Override
			public void initialize(HttpRequest request) throws IOException {
				credential.initialize(request);
				request.setNumberOfRetries(1);
			}
		};

		_client = new Calendar.Builder(transport, jsonFactory, initializer)
				.setRootUrl(_rootUrl)
				.setApplicationName(_appName)
				.build();
		_credential = credential;
	}

	public Calendar getClient() {
		return _client;
	}

	/**
	 * Fetches a new access token; GoogleCalendarWatcher calls it after an "Unauthorized" answer.
	 */
	public void refreshClient() {
		try {
			// Any failure, including a call before setup has built the credential, is only logged,
			// and the caller carries on with the old token.
			_credential.refreshToken();
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "refreshClient", t);
		}
	}

	public String getCalendarID() {
		return _calendarId;
	}

	private void startWatching() {
		_channel = GoogleCalendarWatcher.startWatching(_main, this, _calendarId, _licenseKey, _direction, SOURCE, _nodeId);
	}

	/**
	 * Stops the push channel, if there is one, and forgets it. Never throws.
	 */
	public void stopWatching() {
		try {
			// The field is cleared before the network call, so even a failed stop lets the next
			// setup or renewal open a new channel.
			Channel channel = _channel;
			_channel = null;
			// A channel can only be stopped with both its id and resource id; without them it is
			// simply forgotten.
			if (channel != null && channel.getId() != null && channel.getResourceId() != null) {
				GoogleCalendarWatcher.stopWatching(_main, this, channel.getId(), channel.getResourceId());
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "stopWatching", t);
		}
	}

	/**
	 * Returns the events in [beginDate, midnight after beginDate + days), leaving out cancelled
	 * ones, those the room declined and those ending at beginDate. On failure it returns an empty
	 * list, sets _error and _hasConnection = false, and restarts setup once the first load has
	 * finished and no restart is under way.
	 */
	@Override
	public ArrayList<CalendarEvent> getEvents(Date beginDate, int days) {
		_main.addLog("GoogleCalendarWorker: getEvents: start: " + beginDate.toString());

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		try {
			Date endDate = CalendarUtils.getNextDay(beginDate, days);
			String pageToken = null;

			// Pages are read until no next-page token is returned, so a busy day is read in full.
			do {
				// setSingleEvents expands recurring series into single occurrences, which ordering
				// by startTime requires.
				Events response = _client.events().list(_calendarId)
						.setTimeMin(new DateTime(beginDate))
						.setTimeMax(new DateTime(endDate))
						.setSingleEvents(true)
						.setOrderBy("startTime")
						.setPageToken(pageToken)
						.execute();

				for (Event event : response.getItems()) {
					CalendarEvent calendarEvent = toCalendarEvent(event);
					// A meeting from 9:00 to 10:00 fetched with beginDate 10:00 has already ended
					// and is dropped.
					if (calendarEvent != null && !ClockUtil.isEqual(calendarEvent.getEnd(), beginDate)) {
						events.add(calendarEvent);
					}
				}
				pageToken = response.getNextPageToken();
			} while (pageToken != null);

			// Set only after every page succeeded; a failure on any page discards the whole list.
			_hasConnection = true;
			_error = "";
		} catch (Exception e) {
			// During the first load the 60-second timer already retries, and during a restart a
			// setup is already running, so only a failure in normal operation starts doSetup.
			if (!_isLoading && !_isRestarting) {
				doSetup();
			}
			// Some exceptions carry no message, so their toString is used instead.
			_error = e.getMessage() != null ? e.getMessage() : e.toString();
			_hasConnection = false;
		}
		_main.addLog("GoogleCalendarWorker: getEvents: end: " + events.size());

		return events;
	}

	/**
	 * Returns null for a cancelled event or one the room declined. Attendees are keyed by e-mail,
	 * in the order of the attendee data.
	 */
	private CalendarEvent toCalendarEvent(Event event) {
		if ("cancelled".equals(event.getStatus())) {
			return null;
		}

		Map<String, AttendeesStatus> attendees = new LinkedHashMap<String, AttendeesStatus>();
		ArrayList<JSONObject> attendeeData = new ArrayList<JSONObject>();

		if (event.getAttendees() != null) {
			for (EventAttendee attendee : event.getAttendees()) {
				String email = attendee.getEmail() != null ? attendee.getEmail() : "";
				String status = attendee.getResponseStatus() != null ? attendee.getResponseStatus() : "";

				// The room is recognised as the calendar owner (self), as a resource attendee, or
				// by an e-mail equal to the calendar id, ignoring case.
				boolean isRoom = Boolean.TRUE.equals(attendee.getSelf()) || Boolean.TRUE.equals(attendee.getResource())
						|| email.equalsIgnoreCase(_calendarId);
				// Attendees are checked in order, so the whole event is dropped as soon as the
				// room's decline is met.
				if (isRoom && status.equals("declined")) {
					return null;
				}

				// Organizer wins over the response status. A repeated e-mail overwrites the
				// earlier status but keeps its first position in the LinkedHashMap, while
				// attendeeData gets a row for each.
				if (Boolean.TRUE.equals(attendee.getOrganizer())) {
					attendees.put(email, AttendeesStatus.ORGANIZER);
				} else if (status.equals("accepted")) {
					attendees.put(email, AttendeesStatus.CONFIRMED);
				} else if (status.equals("declined")) {
					attendees.put(email, AttendeesStatus.DECLINED);
				} else {
					attendees.put(email, AttendeesStatus.NONE);
				}

				// A failed JSON entry is logged and skipped, so attendeeData can be shorter than
				// attendees.
				try {
					JSONObject data = new JSONObject();
					data.put("email", email);
					data.put("name", attendee.getDisplayName() != null ? attendee.getDisplayName() : "");
					attendeeData.add(data);
				} catch (Exception e) {
					InformationHandler.logException(_main, TAG, "toCalendarEvent", e);
				}
			}
		}

		CalendarEvent calendarEvent = new CalendarEvent();

		// Private meetings are shown with an empty title, as in EWSCalendarWorker.
		if (!"private".equals(event.getVisibility()) && !"confidential".equals(event.getVisibility())) {
			calendarEvent.setTitle(event.getSummary());
		} else {
			calendarEvent.setTitle("");
		}
		calendarEvent.setDescription(event.getDescription() != null ? event.getDescription() : "");
		calendarEvent.setEventID(event.getId());
		calendarEvent.setiCalID(event.getICalUID());
		calendarEvent.setSource(SOURCE);
		// A start that has only a date, with no date-time, marks an all-day event.
		calendarEvent.setAllDay(event.getStart().getDateTime() == null);
		calendarEvent.setBegin(toDate(event.getStart()));
		calendarEvent.setEnd(toDate(event.getEnd()));

		if (event.getOrganizer() != null) {
			calendarEvent.setOrganizerEmail(event.getOrganizer().getEmail());
			calendarEvent.setOrganizer(event.getOrganizer().getDisplayName() != null
					? event.getOrganizer().getDisplayName() : event.getOrganizer().getEmail());
		}

		calendarEvent.setAttendees(attendees);
		calendarEvent.set_attendeeData(attendeeData);

		if (event.getExtendedProperties() != null && event.getExtendedProperties().getShared() != null
				&& event.getExtendedProperties().getShared().containsKey("pin")) {
			// The pin is handed over only when the shared properties hold a "pin" key, and then as
			// the text of the whole extended-properties object together with SOURCE.
			calendarEvent.setPin(event.getExtendedProperties().toString(), SOURCE);
		}

		calendarEvent.setGoogleEvent(event);

		return calendarEvent;
	}

	/**
	 * An all-day event has only a date, read as UTC midnight; it becomes local midnight of that
	 * day.
	 */
	private static Date toDate(EventDateTime time) {
		// A timed event's value is already an instant in milliseconds.
		if (time.getDateTime() != null) {
			return new Date(time.getDateTime().getValue());
		}
		// Reading year, month and day in UTC recovers the stored calendar date. The deprecated
		// Date constructor then builds local midnight of that date; it counts years from 1900,
		// hence the minus 1900, and both use zero-based months. A device west of UTC therefore
		// doesn't show the event on the previous day.
		java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(time.getDate().getValue());
		return new Date(utc.get(java.util.Calendar.YEAR) - 1900, utc.get(java.util.Calendar.MONTH),
				utc.get(java.util.Calendar.DAY_OF_MONTH));
	}

	private static EventDateTime toEventDateTime(Date date) {
		// Sends the instant together with the device's time zone id, so the calendar stores the
		// event in the device's zone.
		return new EventDateTime().setDateTime(new DateTime(date.getTime()))
				.setTimeZone(java.util.TimeZone.getDefault().getID());
	}

	/**
	 * Returns the new event id, or null if creation failed. Before the first load completes it
	 * returns "" and sends nothing, as EWSCalendarWorker does.
	 */
	@Override
	public String addEvent(CalendarEvent appointment, String appointmentDate,
			String quickBookText) {

		if (!_isLoading) {
			String eventID = "";
			_main.addLog("GoogleCalendarWorker: addEvent");
			try {
				// An untitled booking takes quickBookText; the CalendarEvent passed in is changed
				// in place.
				if (appointment.getTitle().equals("")) {
					appointment.setTitle(quickBookText);
				}

				Event newEvent = new Event();
				newEvent.setSummary(appointment.getTitle());

				// The description text depends on the userOnline preference.
				if (isUserOnline()) {
					newEvent.setDescription(_main.getString(R.string.rb_quickbook_description_text));
				} else {
					newEvent.setDescription(_main.getString(R.string.quickbook_descrption_Text));
				}

				newEvent.setStart(toEventDateTime(appointment.getBegin()));
				newEvent.setEnd(toEventDateTime(appointment.getEnd()));
				// The pin goes into the new event's extended properties, the same place
				// toCalendarEvent looks for it on later fetches.
				newEvent.setExtendedProperties(appointment.getPinProperty(appointment));
				appointment.setSource(SOURCE);

				Event created = _client.events().insert(_calendarId, newEvent).execute();
				// The server's copy, which now has its id, is stored on the CalendarEvent.
				appointment.setGoogleEvent(created);
				eventID = created.getId();

			} catch (Throwable t) {
				InformationHandler.logException(_main, TAG, "addEvent", t);

				// null tells the caller that creation failed, unlike the "" returned while
				// loading.
				eventID = null;
			}
			return eventID;
		}
		return "";
	}

	@Override
	public boolean deleteEvent(CalendarEvent appointment) {
		_main.addLog("GoogleCalendarWorker: deleteEvent");
		try {
			// Uses the event id set by a fetch or by addEvent; any failure returns false.
			_client.events().delete(_calendarId, appointment.getEventID()).execute();
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "deleteEvent", t);

			return false;
		}
	}

	/**
	 * Sends the event's begin and end, which the caller has already changed.
	 */
	@Override
	public boolean updateEvent(CalendarEvent appointment) {
		_main.addLog("GoogleCalendarWorker: updateEvent");
		try {
			// A patch holding only start and end leaves the title, attendees and other fields
			// unchanged on the server.
			Event patch = new Event();
			patch.setStart(toEventDateTime(appointment.getBegin()));
			patch.setEnd(toEventDateTime(appointment.getEnd()));
			_client.events().patch(_calendarId, appointment.getEventID(), patch).execute();
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "updateEvent", t);

			return false;
		}
	}

	@Override
	public boolean checkSettings() {
		// Only checks that both values are present; a wrong id or a revoked token only shows in
		// checkConnection.
		return _calendarId != null && _refreshToken != null
				&& !_calendarId.equals("") && !_refreshToken.equals("");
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
	 * True only while a push channel is registered, so that an unwatched room keeps fetching.
	 */
	@Override
	public boolean isPush() {
		return _shouldWatch && _channel != null;
	}

	@Override
	public boolean isLoading() {
		return _isLoading;
	}

	@Override
	public boolean isRunning() {
		// Tracks only the latest setup thread; older ones started by the timer are not followed.
		return _thread != null && _thread.isAlive();
	}

	@Override
	public String getError() {
		return _error;
	}

	@Override
	public void stopLoad() {
		// Only the retry timer stops; a running setup thread and the push channel remain.
		if (_timer != null) {
			_timer.cancel();
		}
	}

	@Override
	public void killConnection() {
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
	 * Clock tick on the UI thread: renews the push channel on its own thread shortly before it
	 * expires.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			// Read once, because the renew thread can set the field to null in the meantime.
			Channel channel = _channel;
			// Example: a channel expiring at time T is renewed on the first tick after T minus
			// 300000 ms, that is five minutes early. A renewal still running blocks a second one,
			// since ticks keep coming.
			if (channel != null && channel.getExpiration() != null
					&& System.currentTimeMillis() > channel.getExpiration() - RENEW_BEFORE
					&& (_watcherThread == null || !_watcherThread.isAlive())) {
				_watcherThread = new Thread(new Runnable() {

					@Override
					public void run() {
						_main.addLog("GoogleCalendarWorker: renew watch");
						// Stop first, then start: stopWatching clears _channel, so the new channel
						// replaces it rather than sitting next to it.
						stopWatching();
						startWatching();
					}
				});
				_watcherThread.start();
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "update", t);
		}
	}

	@Override
	public void muteToast(boolean disable) {
		_disableToast = disable;
	}

	private boolean isUserOnline() {
		// Read directly from SharedPreferences; a missing value counts as offline.
		return _prefs.getBoolean("userOnline", false);
	}

	class GCTimerTask extends TimerTask {

		@Override
		public void run() {
			_main.addLog("GCTimerTask: timeout");
			// Runs on the Timer thread, so doSetup starts the next setup thread and timer from
			// there.
			doSetup();
		}
	}

	/**
	 * Holds both references weakly, like EWSCalendarWorker's handler, but on the main looper,
	 * since doStartupLoad may be called from a timer thread.
	 */
	private static class WorkerHandler extends Handler {

		private final WeakReference<GoogleCalendarWorker> _worker;
		private final WeakReference<GoGetActivity>        _main;

		public WorkerHandler(GoogleCalendarWorker worker, GoGetActivity main) {
			super(Looper.getMainLooper());
			_worker = new WeakReference<GoogleCalendarWorker>(worker);
			_main = new WeakReference<GoGetActivity>(main);
		}

		@Override
		public void handleMessage(Message msg) {

			final GoGetActivity main = _main.get();
			final GoogleCalendarWorker worker = _worker.get();
			// Either reference can be gone once the activity has ended; the message is then
			// dropped.
			if (main == null || worker == null) {
				return;
			}
			main.addLog("GoogleCalendarWorker: handleMessage");

			try {

				switch (msg.what) {

				case MSG_OK:
					// Warning 99 is cleared with true on success and raised with false on error,
					// unless this worker suppresses errors.
					if (!worker._disableError) {
						if (main instanceof IMainActivity) {
							((IMainActivity) main).triggerWarningObservable("99", true);
						}
						main.addLog("GoogleCalendarWorker: handler: no error");
					}

					// Cancelling the pending retry ends the setup loop.
					if (worker._timer != null) {
						worker._timer.cancel();
					}
					// Cleared on the main thread. This enables addEvent and checkConnection, and
					// lets later getEvents failures restart setup.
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
						main.addLog("GoogleCalendarWorker: handler: error");
					}
					// The error is shown only during the initial load, and only when the device
					// itself has a network.
					if (worker._isLoading) {
						// The message is always logged; the toast below also depends on the mute
						// flags.
						main.addMessage("GoogleCalendarWorker: Connection error with Google Calendar: " + worker.getError());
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
											Toast.makeText(main, "Connection error with Google Calendar: " + worker.getError(), Toast.LENGTH_LONG).show();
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
