/*
 * Plain holder for one schedule slot: its 1-based position, its date, and its plan section. A null
 * section marks a skipped day, and a null date marks an undated plan.
 */
package app.plan;

import java.util.Date;

public class ScheduleEntry
{
	private Date date;
	private int number;
	private PlanSection day;

	public Date getDate()
	{
		return date;
	}

	public int getNumber()
	{
		return number;
	}

	public PlanSection getDay()
	{
		return day;
	}

	public boolean hasDate()
	{
		return date!=null;
	}

	public boolean hasDay()
	{
		return day!=null;
	}

	public void setDate(Date date)
	{
		this.date=date;
	}

	public void setNumber(int number)
	{
		this.number=number;
	}

	public void setDay(PlanSection day)
	{
		this.day=day;
	}
}
