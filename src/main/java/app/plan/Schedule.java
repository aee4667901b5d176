/*
 * Ordered list of schedule entries, each numbered from 1 in the order it was added and pairing a
 * plan section with a date.
 */
package app.plan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Schedule
{
	private final List entries=new ArrayList();

	public void addEntry(PlanSection day,Date date)
	{
		final ScheduleEntry entry=new ScheduleEntry();

		entry.setNumber(entries.size()+1);
		entry.setDay(day);
		entry.setDate(date);

		entries.add(entry);
	}

	public List<ScheduleEntry> getEntries()
	{
		return entries;
	}

	/**
	 * Linear scan by entry number; returns null when no entry has that number.
	 */
	public ScheduleEntry getEntry(int num)
	{
		for (ScheduleEntry e : getEntries())
			if (e.getNumber()==num)
				return e;

		return null;
	}

	public ScheduleEntry getEntryForDay(final PlanSection section)
	{
		ScheduleEntry ret=null;

		if (section!=null)
		{
			for (ScheduleEntry e : getEntries())
			{
				// Matches by identity, not by equality.
				if (e.getDay()==section)
				{
					ret=e;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Skips gap entries that have no section and entries whose section is fully checked; returns
	 * null when none is left.
	 */
	public ScheduleEntry findOpenEntry()
	{
		ScheduleEntry ret=null;

		for (ScheduleEntry entry : getEntries())
		{
			if (entry.hasDay() && !entry.getDay().isAllChecked())
			{
				ret=entry;
				break;
			}
		}

		return ret;
	}
}
