/*
 * Holds one statistics row mirroring the table columns, filled by StatisticsDBHelper when reading
 * and read by it when writing. Every member is a plain accessor except setEventId, which rewrites
 * long ids.
 */
package com.ixberio.roomdisplay.v5.library.statistics;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

public class StatisticsEvent 
{
	private long _rowId;
	private String _unitId, _eventId, _userId;
	private long _timestamp, _timestampBegin, _timestampEnd;
	private int _eventExtended, _eventCanceled, _eventExpired;
	
	public void setRowId(long rowId)
	{
		_rowId = rowId;
	}
	public long getRowId()
	{
		return (_rowId);
	}
	public void setUnitId(String unitId)
	{
		_unitId = unitId;
	}
	public String getUnitId()
	{
		return (_unitId);
	}
	public void setEventId(String eventId)
	{
		// Ids of 63 or more characters are replaced by the MCrypt.md5 result, so the stored id
		// differs from the input. Shorter ids are kept as they are, and a null id throws
		// NullPointerException.
		if (eventId.length() >= 63)
		{
			_eventId = MCrypt.md5(eventId);
		}
		else 
		{
			_eventId = eventId;
		}
	}
	public String getEventId()
	{
		return (_eventId);
	}
	public void setTimestamp(long timestamp)
	{
		_timestamp = timestamp;
	}
	public long getTimestamp()
	{
		return (_timestamp);
	}
	public void setTimestampBegin(long timestampBegin)
	{
		_timestampBegin = timestampBegin;
	}
	public long getTimestampBegin()
	{
		return (_timestampBegin);
	}
	public void setTimestampEnd(long timestampEnd)
	{
		_timestampEnd = timestampEnd;
	}
	public long getTimestampEnd()
	{
		return (_timestampEnd);
	}
	
	public int getEventExtended()
	{
		return (_eventExtended);
	}
	public void setEventExtended(int eventExtended)
	{
		_eventExtended = eventExtended;
	}
	public int getEventCanceled()
	{
		return (_eventCanceled);
	}
	public void setEventCanceled(int eventCanceled)
	{
		_eventCanceled = eventCanceled;
	}
	public int getEventExpired()
	{
		return (_eventExpired);
	}
	public void setEventExpired(int eventExpired)
	{
		_eventExpired = eventExpired;
	}
}
