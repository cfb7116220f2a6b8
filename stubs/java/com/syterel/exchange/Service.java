/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * No Exchange server can be had, so Service does the server's part itself, in the process and
 * with no network: it keeps one calendar per mailbox in a static store that every Service shares,
 * answers calendar views by date range and creates, updates and deletes items with ids and change
 * keys. It accepts the one user and password set with setAccepted (a test or run sets them); until
 * then, and for any other credentials, each request fails with "(401) Unauthorized".
 */
package com.syterel.exchange;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Service {

	// The stand-in server: mailbox address (lower case) -> item id -> item.
	private static final Map<String, Map<String, Appointment>> calendars = new HashMap<String, Map<String, Appointment>>();
	private static int lastChangeKey;
	private static String acceptedUsername;
	private static String acceptedPassword;

	private String url;
	private String username;
	private String password;
	private String domain;
	private Identity impersonation;
	private RequestServerVersion requestServerVersion;
	private boolean httpURLConnection;
	private int readTimeout;
	private int connectTimeout;

	public Service(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public Service(String url, String username, String password, String domain) {
		this(url, username, password);
		this.domain = domain;
	}

	/**
	 * Sets the user (any case) and password the stand-in server accepts.
	 */
	public static synchronized void setAccepted(String username, String password) {
		acceptedUsername = username;
		acceptedPassword = password;
	}

	public void setExchangeImpersonation(Identity impersonation) {
		this.impersonation = impersonation;
	}

	public void setHttpURLConnection(boolean httpURLConnection) {
		this.httpURLConnection = httpURLConnection;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setRequestServerVersion(RequestServerVersion requestServerVersion) {
		this.requestServerVersion = requestServerVersion;
	}

	/**
	 * Returns the items that overlap the view, sorted by start. An item ending exactly at the
	 * view's start is returned too. Every property is returned, whatever paths are asked for.
	 */
	public FindItemResponse findItem(StandardFolderId folderId, List<PropertyPath> propertyPaths,
			CalendarView view) throws ServiceException {
		String mailbox = getMailbox(folderId);
		if (view.endDate.before(view.startDate)) {
			throw new ServiceException("The EndDate value must be greater than or equal to the StartDate value.");
		}
		List<Appointment> items = new ArrayList<Appointment>();

		synchronized (Service.class) {
			Map<String, Appointment> calendar = calendars.get(mailbox);
			if (calendar != null) {
				for (Appointment appointment : calendar.values()) {
					if (appointment.startTime.before(view.endDate)
							&& !appointment.endTime.before(view.startDate)) {
						items.add(appointment.copy());
					}
				}
			}
		}
		Collections.sort(items, new Comparator<Appointment>() {
			@Override
			public int compare(Appointment a, Appointment b) {
				return a.startTime.compareTo(b.startTime);
			}
		});
		return new FindItemResponse(items);
	}

	/**
	 * Stores a copy of the item in the folder's mailbox, as a plain (non-meeting) item organized
	 * by that mailbox, and returns its new id and change key.
	 */
	public ItemId createItem(Appointment appointment, StandardFolderId folderId) throws ServiceException {
		String mailbox = getMailbox(folderId);
		if (appointment.startTime == null || appointment.endTime == null
				|| appointment.endTime.before(appointment.startTime)) {
			throw new ServiceException("The item needs a start and an end time, the end not before the start.");
		}
		Appointment item = appointment.copy();
		item.organizer = new Mailbox(mailbox);
		item.meetingStatus = MeetingStatus.NON_MEETING;

		synchronized (Service.class) {
			item.itemId = new ItemId(UUID.randomUUID().toString(), nextChangeKey());
			Map<String, Appointment> calendar = calendars.get(mailbox);
			if (calendar == null) {
				calendar = new HashMap<String, Appointment>();
				calendars.put(mailbox, calendar);
			}
			calendar.put(item.itemId.getId(), item);
			return new ItemId(item.itemId.getId(), item.itemId.getChangeKey());
		}
	}

	/**
	 * Sets the end time (the one property that can be updated) and gives the item a new change
	 * key. A change key that is given must be the item's current one; an empty one is not checked.
	 */
	public void updateItem(ItemId itemId, List<Property> properties) throws ServiceException {
		authenticate();

		synchronized (Service.class) {
			Appointment item = getCalendar(itemId).get(itemId.getId());
			String changeKey = itemId.getChangeKey();
			if (changeKey != null && changeKey.length() > 0 && !changeKey.equals(item.itemId.getChangeKey())) {
				throw new ServiceException("The change key passed in the request does not match the current change key for the item.");
			}
			Date endTime = item.endTime;
			for (Property property : properties) {
				if (!AppointmentPropertyPath.END_TIME.toString().equals(String.valueOf(property.path))
						|| !(property.value instanceof Date)) {
					throw new ServiceException("The property cannot be set: " + property.path);
				}
				endTime = new Date(((Date) property.value).getTime());
			}
			if (endTime.before(item.startTime)) {
				throw new ServiceException("The end time is earlier than the start time.");
			}
			item.endTime = endTime;
			item.itemId = new ItemId(item.itemId.getId(), nextChangeKey());
		}
	}

	/**
	 * Deletes the item, whatever its change key.
	 */
	public void deleteItem(ItemId itemId) throws ServiceException {
		authenticate();

		synchronized (Service.class) {
			getCalendar(itemId).remove(itemId.getId());
		}
	}

	/**
	 * The stand-in server's mailboxes use this machine's time zone.
	 */
	public OwaOptions getOwaOptions() throws ServiceException {
		authenticate();
		return new OwaOptions(java.util.TimeZone.getDefault().getID());
	}

	public GetServerTimeZonesResponse getServerTimeZones() throws ServiceException {
		return getServerTimeZones(null);
	}

	/**
	 * The server's time zones are this machine's, each named "(UTC+hh:mm) id" after its standard
	 * offset; with an id, only that one.
	 */
	public GetServerTimeZonesResponse getServerTimeZones(String id) throws ServiceException {
		authenticate();
		List<TimeZoneDefinition> definitions = new ArrayList<TimeZoneDefinition>();

		for (String zoneId : java.util.TimeZone.getAvailableIDs()) {
			if (id == null || id.equals(zoneId)) {
				int minutes = java.util.TimeZone.getTimeZone(zoneId).getRawOffset() / 60000;
				definitions.add(new TimeZoneDefinition(String.format("(UTC%s%02d:%02d) %s",
						minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60, zoneId)));
			}
		}
		return new GetServerTimeZonesResponse(definitions);
	}

	/**
	 * Refuses a URL without http(s) scheme, host and EWS path, and credentials other than the
	 * accepted ones.
	 */
	private void authenticate() throws ServiceException {
		URL address;
		try {
			address = new URL(url);
		} catch (MalformedURLException e) {
			throw new ServiceException("Invalid service URL: " + url);
		}
		if (!address.getProtocol().startsWith("http") || address.getHost().length() == 0
				|| !address.getPath().toLowerCase().endsWith("/ews/exchange.asmx")) {
			throw new ServiceException("Invalid service URL: " + url);
		}

		synchronized (Service.class) {
			if (acceptedUsername == null || !acceptedUsername.equalsIgnoreCase(username)
					|| !acceptedPassword.equals(password)) {
				throw new ServiceException("The request failed. The remote server returned an error: (401) Unauthorized.");
			}
		}
	}

	/**
	 * The folder's mailbox address in lower case; no mailbox means the user the service acts as.
	 */
	private String getMailbox(StandardFolderId folderId) throws ServiceException {
		authenticate();
		String address = folderId.mailbox != null ? folderId.mailbox.getEmailAddress()
				: impersonation != null ? impersonation.user : username;

		if (address == null || address.indexOf('@') < 1) {
			throw new ServiceException("The SMTP address has no mailbox associated with it.");
		}
		return address.trim().toLowerCase();
	}

	private static Map<String, Appointment> getCalendar(ItemId itemId) throws ServiceException {
		for (Map<String, Appointment> calendar : calendars.values()) {
			if (calendar.containsKey(itemId.getId())) {
				return calendar;
			}
		}
		throw new ServiceException("The specified object was not found in the store.");
	}

	private static String nextChangeKey() {
		return "CK" + (++lastChangeKey);
	}
}
