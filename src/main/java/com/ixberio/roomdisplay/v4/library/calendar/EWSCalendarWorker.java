/*
 * Connects a room display to an Exchange Web Services mailbox and exposes that room's calendar
 * through ICalendarWorker, reading connection settings from preferences or constructor arguments.
 * doStartupLoad runs doSetup, which starts a background thread that builds the Service client and
 * time zone in setupWorker, then runs a one-day getEvents as a probe and posts MSG_OK or MSG_ERROR
 * to WorkerHandler. A one-shot 60-second Timer reruns doSetup until MSG_OK cancels it, so failed
 * setups are retried every minute. The flags _isLoading, _isRestarting and _hasConnecton are
 * written from the setup thread, the timer thread and the handler: addEvent and checkConnection
 * stay inert until MSG_OK clears _isLoading, and a failed getEvents after that starts a fresh
 * setup.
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
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.v4.library.R;
import com.syterel.exchange.Appointment;
import com.syterel.exchange.AppointmentPropertyPath;
import com.syterel.exchange.Attendee;
import com.syterel.exchange.Body;
import com.syterel.exchange.CalendarView;
import com.syterel.exchange.FindItemResponse;
import com.syterel.exchange.GetServerTimeZonesResponse;
import com.syterel.exchange.Identity;
import com.syterel.exchange.ItemId;
import com.syterel.exchange.Mailbox;
import com.syterel.exchange.MeetingStatus;
import com.syterel.exchange.OwaOptions;
import com.syterel.exchange.Property;
import com.syterel.exchange.RequestServerVersion;
import com.syterel.exchange.Service;
import com.syterel.exchange.ServiceException;
import com.syterel.exchange.StandardFolder;
import com.syterel.exchange.StandardFolderId;
import com.syterel.exchange.TimeZone;
import com.syterel.exchange.TimeZoneDefinition;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class EWSCalendarWorker implements ICalendarWorker, Observer {

	private final static String         TAG             = "EWSCalendarWorker";
	/**
	 * Message codes the setup thread posts to WorkerHandler; the handler picks its branch by them.
	 */
	private final static int            MSG_OK          = 0;
	private final static int            MSG_ERROR       = 1;

	/**
	 * Created at the end of each constructor, so it delivers messages on the looper of the thread
	 * that constructed the worker.
	 */
	private final WorkerHandler         _workerHandler;

	/**
	 * Built by setupWorker on the setup thread and replaced on every doSetup; null until the first
	 * setup has run.
	 */
	private Service                     _service;
	private Thread                      _thread;
	private Timer                       _timer;

	private WSTimerTask                 _wsTimerTask;

	private String                      _domain         = "";
	private String                      _server         = "";
	private String                      _user           = "";
	private String                      _password       = "";
	private String                      _roomEmail      = "";
	private Mailbox                     _room;

	/**
	 * Only when true does setupWorker switch the client to HttpURLConnection with 40-second read
	 * and connect timeouts.
	 */
	private Boolean                     _useHTTP        = false;
	/**
	 * Chooses the Exchange 2007 request version and the numeric-offset zone in addEvent;
	 * setupWorker forces it to true whenever no 2010 zone definition could be fetched, and it
	 * never goes back to false.
	 */
	private Boolean                     _use2007        = false;
	private TimeZoneDefinition          _timeZone2010;
	private TimeZone                    _timeZone2007;

	private String                      _impUser        = "";
	private Boolean                     _impEnabled     = false;

	/**
	 * Written by getEvents after each query; starts true, and is read by the setup thread,
	 * checkConnection and hasErrors.
	 */
	private Boolean                     _hasConnecton   = true;
	/**
	 * Only stored and reported back through isPush and isShouldWatch.
	 */
	private boolean                     _shouldWatch    = false;
	private boolean                     _disableToast   = false;
	/**
	 * Set only by the constructor that takes disableError; it stops WorkerHandler from triggering
	 * the warning observable and showing the error toast.
	 */
	private boolean                     _disableError;

	private GoGetActivity               _main;
	/**
	 * True from construction until WorkerHandler handles MSG_OK; while true, addEvent returns ""
	 * and checkConnection returns "" without querying, and MSG_ERROR produces a visible message.
	 */
	private boolean                     _isLoading;
	private boolean                     _isRunning;
	/**
	 * Set by doSetup and cleared on MSG_OK; together with _isLoading it stops a failing getEvents
	 * from launching another setup while one is pending.
	 */
	private boolean                     _isRestarting;
	private SharedPreferences           _prefs;
	private String                      _error          = "";
	private ICalendarAction             _calendarAction;
	private GenericObservable           _observer;
	private Thread                      _watcherThread;

	/**
	 * Reads every connection value from preferences, using keys held in string resources. A server
	 * value without the EWS endpoint gets it appended; a value ending in a slash then holds
	 * "//ews", and the regex collapses every double slash not preceded by a colon, so the one
	 * after the scheme survives.
	 */
	public EWSCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer) {
		_main = main;
		_observer = observer;
		_isLoading = true;
		_isRunning = false;
		_isRestarting = false;
		_prefs = prefs;
		_domain = prefs.getString(
				context.getString(R.string.config_v4_ews_domain), "");
		_server = prefs.getString(
				context.getString(R.string.config_v4_ews_url), "").trim();
		_error = "";

		// The case-insensitive check means a URL that already contains the endpoint path is kept
		// as entered, apart from trimming.
		if (!_server.toLowerCase().contains("/ews/exchange.asmx")) {
			_server += "/ews/exchange.asmx";
			_server = _server.replaceAll("(?<!:)//", "/");
		}
		_user = prefs.getString(
				context.getString(R.string.config_v4_ews_username), "");

		// A locally stored password, read through PreferenceWrapper, takes precedence over the
		// configured one when its enable flag is set.
		if (PreferenceWrapper.getBoolean(
				prefs,
				context.getString(R.string.pref_v4_local_exchange_password_enabled),
				false)) {
			_password = PreferenceWrapper.getString(prefs,
					context.getString(R.string.pref_v4_local_exchange_password),
					"");
		} else {
			_password = prefs.getString(
					context.getString(R.string.config_v4_ews_password), "");
		}

		_roomEmail = prefs.getString(
				context.getString(R.string.config_v4_ews_resource_email), "");
		_useHTTP = prefs.getBoolean(
				context.getString(R.string.config_v4_ews_http), false);
		_use2007 = prefs.getBoolean(
				context.getString(R.string.config_v4_ews_2007), false);

		_impUser = prefs.getString(
				context.getString(R.string.config_v4_ews_impersonated_user),
				"");
		_impEnabled = prefs.getBoolean(
				context.getString(R.string.config_v4_ews_impersonation_enabled),
				false);
		// The logged summary leaves out the password.
		_main.addMessage("EWSCalendarWorker:\n" +
				"Server: " + _server +
				"\nUser: " + _user +
				"\nDomain: " + _domain +
				"\nRoom Email: " + _roomEmail +
				"\nUse HTTP: " + _useHTTP +
				"\nUse 2007: " + _use2007 +
				"\nUse IMP: " + _impEnabled +
				"\nIMP User: " + _impUser);
		
		_workerHandler = new WorkerHandler(this, main);

	}

	/**
	 * Takes the connection values as arguments instead of reading them from preferences, but the
	 * local password override is still read from preferences. The server string is not trimmed
	 * here, unlike the preference constructor.
	 */
	public EWSCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer, String domain,
			String server, String user, String password, String roomEmail,
			boolean useHTTP, boolean use2007, boolean impEnabled, String impUser) {
		_main = main;
		_observer = observer;
		_isLoading = true;
		_isRestarting = false;
		_domain = domain;
		_server = server;
		_prefs = prefs;
		_error = "";

		if (!_server.toLowerCase().contains("/ews/exchange.asmx")) {
			_server += "/ews/exchange.asmx";
			_server = _server.replaceAll("(?<!:)//", "/");
		}
		_user = user;

		if (PreferenceWrapper.getBoolean(
				prefs,
				context.getString(R.string.pref_v4_local_exchange_password_enabled),
				false)) {
			_password = PreferenceWrapper.getString(prefs,
					context.getString(R.string.pref_v4_local_exchange_password),
					"");
		} else {
			_password = password;
		}

		_roomEmail = roomEmail;
		_useHTTP = useHTTP;
		_use2007 = use2007;
		_impUser = impUser;
		_impEnabled = impEnabled;

		_main.addMessage("EWSCalendarWorker:\n" +
				"Server: " + _server + 
				"\nUser: " + _user + 
				"\nDomain: " + _domain + 
				"\nRoom Email: "
				+ _roomEmail + "\nUse HTTP: " + _useHTTP + "\nUse 2007: "
				+ _use2007);

		_workerHandler = new WorkerHandler(this, main);

	}

	/**
	 * Delegates and then sets the flag, so it is in place before doStartupLoad can post any
	 * message.
	 */
	public EWSCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer, String domain,
			String server, String user, String password, String roomEmail,
			boolean useHTTP, boolean use2007, boolean impEnabled,
			String impUser, boolean disableError) {
		this(main, context, prefs, observer, domain, server, user, password,
				roomEmail, useHTTP, use2007, impEnabled, impUser);
		_disableError = disableError;
	}

	/**
	 * Delegates and then keeps calendarAction, which no other member of this class reads.
	 */
	public EWSCalendarWorker(GoGetActivity main, Context context,
			SharedPreferences prefs, GenericObservable observer, String domain,
			String server, String user, String password, String roomEmail,
			boolean useHTTP, boolean use2007, boolean impEnabled,
			String impUser, ICalendarAction calendarAction) {
		this(main, context, prefs, observer, domain, server, user, password,
				roomEmail, useHTTP, use2007, impEnabled, impUser);
		this._calendarAction = calendarAction;
	}

	@Override
	public void doStartupLoad() {
		doSetup();
	}

	/**
	 * Sets _isRestarting before starting the thread so that failures inside the probe getEvents
	 * cannot start yet another setup. A new thread is created on every call.
	 */
	private void doSetup() {
		_main.addMessage("EWSCalendarWorker: doSetup");
		_isRestarting = true;
		
		_thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Looper.prepare lets code on this worker thread create Android objects that need
				// a looper. Results go back through _workerHandler, which belongs to the constructing
				// thread's looper.
				Looper.prepare();
				
				try {
					setupWorker();
					// The events returned are discarded; getEvents catches its own exceptions, so
					// the outcome comes back only through _hasConnecton.
					getEvents(new java.util.Date(), 1);
					if (_hasConnecton) {
						_workerHandler.sendEmptyMessage(MSG_OK);
					} else {
						_workerHandler.sendEmptyMessage(MSG_ERROR);
					}
				} catch (Exception e) {
					_error = e.toString();
					_hasConnecton = false;
					_main.addLog(e);
					_workerHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		});

		// The run method catches only Exception, so any Error ends up here; in that case no
		// message is posted and only the retry timer remains.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				InformationHandler.logException(_main, TAG, "doSetup", ex);
				
			}
		});
		
		_thread.start();
		
		// Runs on the caller's thread right after start, so the 60-second retry is armed whatever
		// the setup outcome; only MSG_OK cancels it.
		setupTimer();
	}

	/**
	 * Timer.cancel discards the previous timer's pending task. schedule with a single delay fires
	 * once, but each run calls doSetup, which arms a new timer, so retries repeat every minute
	 * until MSG_OK.
	 */
	private void setupTimer() {
		_main.addLog("EWSCalendarWorker: setupTimer");
		
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = new Timer();
		_wsTimerTask = new WSTimerTask();
		_timer.schedule(_wsTimerTask, 60000);
	}

	/**
	 * All failures here are caught and logged, so they never reach doSetup's catch; the probe
	 * getEvents that follows surfaces them instead. Time zones are resolved only when both are
	 * null, so later setups reuse the first result.
	 */
	private void setupWorker() {
		try {
			if (_domain != null && !_domain.equals("")) {
				_service = new Service(_server, _user, _password, _domain);
			} else {
				_service = new Service(_server, _user, _password);
			}
			
			// Impersonation makes requests act as _impUser rather than as the login user.
			if (_impEnabled) {
				_service.setExchangeImpersonation(new Identity(_impUser));
				_main.addLog("WSCalendarWorkers: setupWorker: Impersonation enabled: "
						+ _impUser);
			}
			if (_useHTTP) {
				_service.setHttpURLConnection(true);
				_service.setReadTimeout(40000);
				_service.setConnectTimeout(40000);
			}
			
			if (_timeZone2010 == null && _timeZone2007 == null) {
				_main.addMessage("WSCalendarWorkers: setupWorker: timeZones not set");
				setTimeZone();			} else {
				_main.addLog("WSCalendarWorkers: setupWorker: timeZones already set: Use 2007: "
						+ _use2007);
			}
			if (_timeZone2010 != null) {
				_main.addLog("WSCalendarWorkers: setupWorker: timeZones 2010 set: "
						+ _timeZone2010.getName());
			} else {
				// With no 2010 definition, later requests and addEvent use the numeric offset zone
				// from setTimeZone2007.
				_use2007 = true;
				_main.addLog("WSCalendarWorkers: setupWorker: timeZones 2007 set: "
						+ _timeZone2007.getName());
			}
			_room = new Mailbox(_roomEmail);
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "setupWorker", t);
		}
	}

	/**
	 * Always fills the numeric-offset zone first, then clears the 2010 definition and, unless 2007
	 * mode is set, switches the request version to 2010 and asks the server for one. Any failure
	 * there leaves _timeZone2010 null, which setupWorker turns into 2007 mode.
	 */
	public void setTimeZone() {
		try {
			setTimeZone2007();
			_timeZone2010 = null;
			if (!_use2007) {
				try {
					_service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010);
					_timeZone2010 = getTimeZone(_service);				
				} catch (Throwable t) {
					InformationHandler.logException(_main, TAG, "setTimeZone", t);
					}
			}
			
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "setTimeZone", t);
		}
	}

	/**
	 * Sets the numeric-offset time zone from the device's current offset. The offset is negated
	 * before it goes to TimeZone. For example, a device at UTC+2 in summer gives offset 3, which is
	 * passed as -3.
	 */
	private void setTimeZone2007() {
		_timeZone2007 = new TimeZone(-getTimezoneOffset());
		_timeZone2007.setName(java.util.Calendar.getInstance()
				.getTimeZone().getDisplayName());
	}

	/**
	 * Converts the raw offset from milliseconds to whole hours, truncating toward zero, so
	 * UTC+5:30 (19800000 ms) gives 5 and UTC-3:30 gives -3. Exactly one hour is added when the
	 * current time is in daylight time.
	 */
	private static int getTimezoneOffset() {
		int offset;

		java.util.Calendar c = java.util.Calendar.getInstance();
		java.util.TimeZone tz = c.getTimeZone();
		offset = tz.getRawOffset() / 1000 / 60 / 60;
		if (tz.inDaylightTime(c.getTime())) {
			offset++;
		}

		return offset;
	}

	/**
	 * Formats whole hours as a zone label with zero minutes: 2 gives "UTC+02:00", -5 gives
	 * "UTC-05:00" and 0 gives "UTC+00:00".
	 */
	private static String parseTimeZoneOffset(int offset) {
		return String.format("UTC%s%02d:00", offset >= 0 ? "+" : "-",
				Math.abs(offset));
	}

	/**
	 * Queries the room's calendar folder for the range from beginDate to the date
	 * CalendarUtils.getNextDay returns for days, requesting all appointment properties. On any
	 * exception it records the message, marks the connection lost and returns whatever events were
	 * collected before the failure; if loading has finished and no setup is pending, it also
	 * starts a fresh doSetup.
	 */
	@Override
	public ArrayList<CalendarEvent> getEvents(Date beginDate, int days) {
		_main.addLog("WSCalendarWorkers: getEvents: start: "
				+ beginDate.toString());

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		try {
			Date endDate = CalendarUtils.getNextDay(beginDate, days);

			CalendarView view = new CalendarView(beginDate, endDate);
			StandardFolderId folderId = new StandardFolderId(
					StandardFolder.CALENDAR, _room);

			FindItemResponse response = _service.findItem(folderId,
					AppointmentPropertyPath.getAllPropertyPaths(), view);

			for (int i = 0; i < response.getItems().size(); i++) {

				// Items that are not appointments and meetings with a canceled status are skipped.
				if (response.getItems().get(i) instanceof Appointment) {
					Appointment appointment = (Appointment) response.getItems()
							.get(i);

					if (!appointment.getMeetingStatus().equals(
							MeetingStatus.CANCELED)) {
						
						CalendarEvent calendarEvent = new CalendarEvent();
						
						// For private appointments only the subject is blanked.
						if (!appointment.isPrivate()) {
							calendarEvent.setTitle(appointment.getSubject());
						} else {
							calendarEvent.setTitle("");
						}
						calendarEvent.setDescription((appointment
								.getBodyPlainText() != null) ? appointment
								.getBodyPlainText() : "");
						// The id and change key are kept so that deleteEvent and updateEvent can
						// rebuild the ItemId.
						calendarEvent.setChangeKey(appointment.getItemId().getChangeKey());
						calendarEvent.setEventID(appointment.getItemId().getId());
						calendarEvent.setAllDay(appointment.isAllDayEvent());
						calendarEvent.setSource("exchange");
						
						calendarEvent.setBegin(appointment.getStartTime());
						Date end = appointment.getEndTime();
						calendarEvent.setEnd(end);

						// The organizer email is read outside any inner try, whereas a failure
						// reading the name is only logged and leaves the event without an
						// organizer name.
						calendarEvent.setOrganizerEmail(appointment
								.getOrganizer().getEmailAddress());
						try {
							calendarEvent.setOrganizer(appointment
									.getOrganizer().getName());
						} catch (Throwable t) {
							InformationHandler.logException(_main, TAG,
									"getEvents", t);
						}

						// The map keeps attendee order and is keyed by display name, so two
						// attendees with the same name leave one entry there, while attendeeData
						// keeps a record for each.
						Map<String, AttendeesStatus> attendees = new LinkedHashMap<String, AttendeesStatus>();
						ArrayList<JSONObject> attendeeData = new ArrayList<JSONObject>();
						AttendeesStatus attendeesStat;

						// Any exception in this loop silently stops attendee processing, keeping
						// the attendees already added.
						try {
							if (appointment.getRequiredAttendees() != null) {
								for (Attendee attendee : appointment
										.getRequiredAttendees()) {
									if (attendee != null) {
										Mailbox mailBox = attendee.getMailbox();
										String name = mailBox.getName();
										String email = mailBox.getEmailAddress();
										String status = attendee
												.getResponseType().toString();
										// A blank display name is replaced by one that StringUtils
										// derives from the email address.
										if (name.equals("")) {
											name = StringUtils
													.getNameFromEmail(email);
										}
										attendeesStat = getAttendeesStatus(status);

										attendees.put(name, attendeesStat);
										JSONObject data = new JSONObject();
										data.put("email", email);
										data.put("name", name);
										attendeeData.add(data);
									}
								}
							}

						} catch (Exception e) {
						}

						calendarEvent.setAttendees(attendees);
						calendarEvent.set_attendeeData(attendeeData);

						if (!appointment.isCancelled() && !ClockUtil.isEqual(end, beginDate)) {
							// Skip cancelled events and events ending exactly at the range start
							events.add(calendarEvent);
						}
					}
				}
			}
			// Success clears any earlier error, so hasErrors returns false again.
			_hasConnecton = true;
			_error = "";
		} catch (Exception e) {
			if (!_isLoading && !_isRestarting) {
				doSetup();
			}
			_error = e.getMessage();
			_hasConnecton = false;
		}
		_main.addLog("WSCalendarWorkers: getEvents: end: " + events.size());

		return events;
	}

	/**
	 * Matches the response type case-insensitively; any value other than accepted, declined or
	 * organizer maps to NONE.
	 */
	private AttendeesStatus getAttendeesStatus(String status) {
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
	 * Returns "" while still loading, null when creation fails, and otherwise the new item id. It
	 * changes the passed event: an empty title is replaced by quickBookText and the source is set
	 * to exchange.
	 */
	@Override
	public String addEvent(CalendarEvent appointment, String appointmentDate,
			String quickBookText) {

		if (!_isLoading) {
			String eventID = "";
			_main.addLog("WSCalendarWorkers: addEvent");
			try {
				StandardFolderId folderId = new StandardFolderId(
						StandardFolder.CALENDAR, _room);
				Appointment newAppointment = new Appointment();
				
				if (appointment.getTitle().equals("")) {
					appointment.setTitle(quickBookText);
				}
				
				newAppointment.setSubject(appointment.getTitle());
				
				// The body text is chosen by the "userOnline" flag that isUserOnline reads from
				// preferences.
				if (isUserOnline()) {
					newAppointment.setBody(new Body(_main.getString(R.string.rb_quickbook_description_text)));
				} else {
					newAppointment.setBody(new Body(_main.getString(R.string.quickbook_descrption_Text)));
				}
				
				// The 2010 path sets start and end zone definitions; the fallback sets the request
				// version to 2007 and a meeting time zone.
				if (!_use2007 && _timeZone2010 != null) {
					_service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010);
					newAppointment.setStartTimeZone(_timeZone2010);
					newAppointment.setEndTimeZone(_timeZone2010);
					_main.addLog("WSCalendarWorkers: addEvent: timezone definition: "
							+ _timeZone2010.getName());
				} else {

					_service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2007);
					// Recomputed on each booking so the current daylight-time state is used.
					setTimeZone2007();
					newAppointment.setMeetingTimeZone(_timeZone2007);
					_main.addLog("WSCalendarWorkers: addEvent: timezone device: "
							+ _timeZone2007.getName());
					_main.addLog("WSCalendarWorkers: addEvent: timezone converted offset: "
							+ _timeZone2007.getOffset());
				}

				appointment.setSource("exchange");
				newAppointment.setStartTime(appointment.getBegin());
				_main.addLog("WSCalendarWorkers: addEvent: StartTime: " + appointment.getBegin().toGMTString());
				newAppointment.setEndTime(appointment.getEnd());
				_main.addLog("WSCalendarWorkers: addEvent: EndTime: " + appointment.getEnd().toGMTString());
	
				// The item is created in the room's calendar folder, not in the login user's own
				// calendar.
				eventID = _service.createItem(newAppointment, folderId)
						.getId();
			
			} catch (Throwable t) {
				InformationHandler.logException(_main, TAG, "addEvent", t);
				
				eventID = null;
			}
			return eventID;
		}
		return "";
	}

	/**
	 * Rebuilds the item id from the id and change key stored by getEvents; returns false on any
	 * failure after logging it.
	 */
	@Override
	public boolean deleteEvent(CalendarEvent appointment) {
		_main.addLog("WSCalendarWorkers: deleteEvent");
		try {
			ItemId itemId = new ItemId(appointment.getEventID(),
					appointment.getChangeKey());
			_service.deleteItem(itemId);
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "deleteEvent", t);
			
			return false;
		}
	}

	/**
	 * Sends only the new end time; other changed fields of the passed event are not written.
	 * Returns false on any failure.
	 */
	@Override
	public boolean updateEvent(CalendarEvent appointment) {
		_main.addLog("WSCalendarWorkers: updateEvent");
		try {
			ItemId itemId = new ItemId(appointment.getEventID(),
					appointment.getChangeKey());
			Property endTime = new Property(AppointmentPropertyPath.END_TIME,
					appointment.getEnd());
					List<Property> properties = new ArrayList<Property>();
			properties.add(endTime);
			_service.updateItem(itemId, properties);
			return true;
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "updateEvent", t);
			
			return false;
		}
	}

	/**
	 * Requires server, user, password and room email to be non-null and non-empty; domain and
	 * impersonation values are optional.
	 */
	@Override
	public boolean checkSettings() {
		return _server != null && _user != null && _password != null
				&& _roomEmail != null && !_server.equals("")
				&& !_user.equals("") && !_password.equals("")
				&& !_roomEmail.equals("") ? true : false;
	}

	/**
	 * While loading it returns "" without contacting the server. Otherwise it runs a live one-day
	 * query, which may itself start a new setup on failure, and returns "" on success or the
	 * recorded exception message.
	 */
	@Override
	public String checkConnection() {
		if (!_isLoading) {
			if (checkSettings()) {
				getEvents(new Date(), 1);
				if (_hasConnecton) {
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
		return !_hasConnecton;
	}

	/**
	 * Tries two lookups and returns null if both fail. First it asks for the OWA options' time
	 * zone name and takes the first matching server definition. Otherwise it lists all server
	 * definitions and takes the first whose name contains the device's raw offset label after its
	 * first character; this label ignores daylight time and drops minutes, so UTC+5:30 searches
	 * for "UTC+05:00".
	 */
	private static TimeZoneDefinition getTimeZone(Service service)
			throws ServiceException {
		TimeZoneDefinition result = null;

		try {
			OwaOptions options = service.getOwaOptions();
			if (options != null) {
				String timeZone = options.getTimeZone();
				if (timeZone != null) {
					GetServerTimeZonesResponse response = service
							.getServerTimeZones(timeZone);

					for (TimeZoneDefinition timeZoneDefinition : response
							.getTimeZoneDefinitions()) {
						result = timeZoneDefinition;
						break;
					}
				}
			}
		} catch (Throwable t) {
			// Every failure in the first lookup is logged and the fallback runs.
			InformationHandler.logException(null, TAG, "getTimeZone", t);
		}

		if (result == null) {
			try {
				GetServerTimeZonesResponse response = service
						.getServerTimeZones();
				String offset = parseTimeZoneOffset(java.util.Calendar.getInstance()
						.getTimeZone().getRawOffset() / 1000 / 60 / 60);

				for (TimeZoneDefinition timeZoneDefinition : response
						.getTimeZoneDefinitions()) {
					if (timeZoneDefinition.getName().indexOf(offset) > 0) {
						result = timeZoneDefinition;
						break;
					}
				}
			} catch (Throwable t) {
				// An unauthorized error is reported to the main activity held by
				// InformationHandler, if it still exists, instead of being logged as an exception.
				if (t.getMessage() != null && t.getMessage().toLowerCase().contains("unauthorized")) {
					GoGetActivity main = InformationHandler.getWeakMainActivity();
					
					if (main != null) {
						main.addMessage("Exchange _password is wrong or not authorized.");
					}
				} else {
					InformationHandler.logException(null, TAG, "getTimeZone", t);
				}
			}
		}

		return result;
	}

	@Override
	public boolean isPush() {
		return _shouldWatch;
	}

	@Override
	public boolean isLoading() {
		return _isLoading;
	}

	@Override
	public boolean isRunning() {
		return _isRunning;
	}

	@Override
	public String getError() {
		return _error;
	}

	/**
	 * Cancels only the retry timer; a setup thread already running carries on and still posts its
	 * result.
	 */
	@Override
	public void stopLoad() {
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

	@Override
	public void update(Observable observable, Object data) {
	}

	@Override
	public void muteToast(boolean disable) {
		_disableToast = disable;
	}

	/**
	 * Combines the connection identity strings with seed 107 and multiplier 37; the HTTP, 2007 and
	 * impersonation flags are not included, so workers differing only in those hash alike.
	 */
	@Override
	public int hashCode() {
		int result = 107;
		result = result * 37 + _domain.hashCode();
		result = result * 37 + _server.hashCode();
		result = result * 37 + _user.hashCode();
		result = result * 37 + _password.hashCode();
		result = result * 37 + _roomEmail.hashCode();
		result = result * 37 + _impUser.hashCode();
		return result;
	}

	/**
	 * Reads the literal "userOnline" key from the preferences given to the constructor.
	 */
	private boolean isUserOnline() {
		return _prefs.getBoolean("userOnline", false);
	}
	
	/**
	 * Runs on the Timer's own thread, so the doSetup it calls, including setupTimer, runs there as
	 * well.
	 */
	class WSTimerTask extends TimerTask {

		@Override
		public void run() {
			_main.addLog("WSTimerTask: timeout");
			doSetup();			
		}
	}

	/**
	 * Static and holding only weak references, so messages waiting in the queue do not keep the
	 * worker or the activity alive. Messages are handled on the looper thread the handler was
	 * created on.
	 */
	private static class WorkerHandler extends Handler {

		private final WeakReference<EWSCalendarWorker> _worker;
		private final WeakReference<GoGetActivity>     _main;
		
		public WorkerHandler(EWSCalendarWorker worker, GoGetActivity main) {
			_worker = new WeakReference<EWSCalendarWorker>(worker);
			_main = new WeakReference<GoGetActivity>(main);
		}
		@Override
		public void handleMessage(Message msg) {
			
			GoGetActivity main = _main.get();
			EWSCalendarWorker worker = _worker.get();
			main.addLog("EWSCalendarWorker: handleMessage");
			
			try {
			
				switch (msg.what) {
				
				// Success cancels the retry timer, ends the loading and restart phases and
				// notifies the observer so that listeners can reload events.
				case MSG_OK:
					if (!worker._disableError) {
						if (main instanceof IMainActivity) {
							((IMainActivity) main).triggerWarningObservable("99", true);
						}
						main.addLog("EWSCalendarWorker: handler: no error");
					}
					
					if (worker._timer != null) {
						worker._timer.cancel();
					}
					worker._isLoading = false;
					worker._isRestarting = false;
					worker._observer.triggerChanged();
				
				break;
				
				case MSG_ERROR:
					if (!worker._disableError) {
						if (main instanceof IMainActivity) {
							((IMainActivity)main).triggerWarningObservable("99", false);
						}
						main.addLog("EWSCalendarWorker: handler: error");
					}
					// _isLoading is never set back to true, so after the first MSG_OK a later
					// failed setup only triggers the warning observable and logs.
					if (worker._isLoading){
						main.addMessage("EWSCalendarWorker: Connection error with Exchange: " + worker.getError());
						if (!worker._disableError && !worker._disableToast) {
							// The toast appears only when ConnectionChecker reports the device as
							// connected, so an error with no network at all is logged but not
							// shown.
							main.runOnUiThread(new Runnable() {									
								@Override
								public void run() {
									try {
										ConnectionChecker connectionChecker = new ConnectionChecker((MainV4Activity)main, worker._prefs);
										connectionChecker.checkConnection();
										if (connectionChecker.hasConnection()) {
											Toast.makeText(main, "Connection error with Exchange: " + worker.getError(), Toast.LENGTH_LONG).show();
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
