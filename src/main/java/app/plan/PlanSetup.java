/*
 * Holds a plan's setup: its numbered day sections, display texts, a status, and a key-value
 * settings store that questionnaire answers fill in. applyAnswers writes the start date, weekdays
 * and reminder choices into the settings and drops the cached schedule. getSchedule then rebuilds
 * the schedule lazily from those settings, mapping sections onto calendar days. Completion checks
 * walk the sections' items. getReminderDate combines the settings, the schedule and the current
 * time to find the next reminder moment.
 */
package app.plan;

import settings.ExtraFlags;
import settings.Flags;
import common.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.DateUtils;
import util.StringUtils;
import util.TimeOfDay;

public class PlanSetup
{
  private int dayCount;
  private String title;
  private String code;//plan code
  private boolean generated=false;//if items have been created for the plan
  /**
   * PlanSection objects in list order, which is also the order they are scheduled in.
   */
  private final List days=new ArrayList();
  private PlanStatus state=PlanStatus.AVAILABLE;
  private Questionnaire questionnaire;
  private final Flags localizedTitle=new Flags();
  private final Flags description=new Flags();
  private Schedule schedule;
  private final Settings settings=new Settings();
  private Date startDate;
  private final ExtraFlags image=new ExtraFlags();
  private final Flags completionMessage=new Flags();//shown when the plan is completed

  /**
   * A value containing a colon is first tried as date and time; if that fails, or there is no
   * colon, it is tried as a plain date. Returns null for empty or unparseable text.
   */
  public static Date parseDate(String input)
  {
    Date ret=null;

    if (StringUtils.isNotEmpty(input))
    {
      if (input.contains(":"))
      {
        try
        {
          ret=dateTimeFormat().parse(input);
        }
        catch (ParseException e)
        {
        }
      }

      if (ret==null)
      {
        try
        {
          ret=dateFormat().parse(input);
        }
        catch (ParseException e)
        {
        }
      }
    }

    return ret;
  }

  private String formatDate(Date date)
  {
    return dateFormat().format(date);
  }

  /**
   * Each call builds a new formatter, so no formatter instance is shared between callers.
   */
  public static SimpleDateFormat dateFormat()
  {
    return new SimpleDateFormat("yyyy-MM-dd",Locale.US);
  }

  public static SimpleDateFormat dateTimeFormat()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
  }

  public PlanSetup()
  {
    applyDefaults();
  }

  /**
   * Values used until applyAnswers or a caller overwrites them; an empty start-date makes
   * getStartDateText fall back to startDate or today.
   */
  private void applyDefaults()
  {
    settings.setBoolean("assign-dates",true);
    settings.setString("days-of-week","1234567");//default to all days
    settings.setString("start-date","");
    settings.setBoolean("reminder-1",true);
    settings.setBoolean("reminder-2",false);
  }

  public boolean hasImage()
  {
    return image.any();
  }

  public boolean hasLocalizedTitle()
  {
    return localizedTitle.any();
  }

  /**
   * True when no unchecked item other than the given one is left. A plan with no days, or one
   * where every item is checked, also gives true.
   */
  public boolean isOnlyOpenItem(Item item)
  {
    boolean ret=true;

    for (int i=getDayCount()-1;i>=0;i--)
    {
      final PlanSection section=(PlanSection)getDays().get(i);
      // Fully checked sections hold no open item, so they are skipped.
      if (!section.isAllChecked())
        for (Item check : section.getItems())
          if (!check.isChecked() && check!=item)
            ret=false;
    }

    return ret;
  }

  /**
   Returns true if checking the given item completes the plan.
   */
  public boolean isCompletedWith(Item item)
  {
    return isOnlyOpenItem(item);
  }

  public Flags getCompletionMessage()
  {
    return completionMessage;
  }

  public boolean isGenerated()
  {
    return generated;
  }

  public boolean isStarted()
  {
    return state==PlanStatus.STARTED;
  }

  /**
   Takes the questionnaire answers and applies them to the plan settings.
   */
  public void applyAnswers()
  {
    final Questionnaire q=getQuestionnaire();
    final Settings s=settings;

    // assign-dates changes only if the No answer exists; it becomes true exactly when No is
    // unchecked.
    final Question assignDatesQuestion=q.getQuestion("Plans_Setup_Question_Assign_Dates");
    if (assignDatesQuestion!=null)
    {
      final Answer noAssignDates=assignDatesQuestion.getAnswers().getAnswer("Plans_Setup_Question_Assign_Dates_No");
      if (noAssignDates!=null)
        s.setBoolean("assign-dates",!noAssignDates.isChecked());
    }

    final Question startSpecifyQuestion=q.getQuestion("Plans_Setup_Question_Start_Date_Specify");
    // An applicable specific date takes precedence. Otherwise a checked Today or Tomorrow answer
    // sets the date, and with neither checked the previous start-date stays.
    if (startSpecifyQuestion!=null && startSpecifyQuestion.isApplicable(this))
      s.setString("start-date",startSpecifyQuestion.getAnswers().getValue());
    else
    {
      final Question startQuestion=q.getQuestion("Plans_Setup_Question_Start_Date");
      if (startQuestion!=null)
      {
        final Answer today=startQuestion.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Today");
        if (today!=null && today.isChecked())
          s.setString("start-date",formatDate(new Date()));

        final Answer tomorrow=startQuestion.getAnswers().getAnswer("Plans_Setup_Question_Start_Date_Tomorrow");
        if (tomorrow!=null && tomorrow.isChecked())
        {
          // One calendar day after now, formatted as a date only, so the time of day is dropped.
          final Date d=new Date();
          final Calendar c=Calendar.getInstance();
          c.setTime(d);
          c.add(Calendar.DAY_OF_MONTH,1);
          s.setString("start-date",formatDate(c.getTime()));
        }
      }
    }

    final Question alldaysQuestion=q.getQuestion("Plans_Setup_Question_Days_of_Week");
    if (alldaysQuestion!=null)
    {
      // One character per answer in answer order: the digit of its position when checked, a dash
      // otherwise. For example, seven answers with the first and third checked give "1-3----".
      // buildSchedule matches these digits against Calendar.DAY_OF_WEEK, where 1 is Sunday.
      final StringBuilder sb=new StringBuilder();

      int index=1;
      for (Answer answer : alldaysQuestion.getAnswers())
      {
        if (answer.isChecked())
          sb.append(index);
        else
          sb.append("-");
        index++;
      }

      s.setString("days-of-week",sb.toString());
    }

    final Question reminderQuestion=q.getQuestion("Plans_Setup_Question_Reminder");
    if (reminderQuestion!=null)
    {
      final Answer reminderAnswer=reminderQuestion.getSelectedAnswer();
      if (reminderAnswer!=null)
      {
        // A selected answer whose text matches none of the cases leaves the reminder settings
        // unchanged.
        switch (reminderAnswer.getText())
        {
          case "Button_No":
          {
            s.setBoolean("reminder-1",false);
            s.setBoolean("reminder-2",false);
            break;
          }

          case "Plans_Setup_Question_Reminder_Yes_1":
          {
            s.setBoolean("reminder-1",true);
            s.setBoolean("reminder-2",false);

            final Question yesReminderTimeQuestion=q.getQuestion("Plans_Setup_Question_Reminder_Time");
            if (yesReminderTimeQuestion!=null)
              s.setString("reminder-time-1",yesReminderTimeQuestion.getAnswers().getValue());

            break;
          }

          case "Plans_Setup_Question_Reminder_Yes_2":
          {
            s.setBoolean("reminder-1",true);
            s.setBoolean("reminder-2",true);

            final Question q1=q.getQuestion("Plans_Setup_Question_Reminder_Time_1");
            if (q1!=null)
              s.setString("reminder-time-1",q1.getAnswers().getValue());

            final Question q2=q.getQuestion("Plans_Setup_Question_Reminder_Time_2");
            if (q2!=null)
              s.setString("reminder-time-2",q2.getAnswers().getValue());

            break;
          }
        }
      }
    }

    // Drops the cached schedule so the next getSchedule call rebuilds it from the new settings.
    schedule=null;
  }

  public void setDayCount(int dayCount)
  {
    this.dayCount=dayCount;
  }

  public void setTitle(String title)
  {
    this.title=title;
  }

  public void setGenerated(boolean generated)
  {
    this.generated=generated;
  }

  public void setCode(String code)
  {
    this.code=code;
  }

  public void setState(PlanStatus state)
  {
    this.state=state;
  }

  /**
   * Unparseable or empty text is ignored and the previous start date is kept.
   */
  public void setStartDateText(String startDateText)
  {
    final Date d=parseDate(startDateText);
    if (d!=null)
      setStartDate(d);
  }

  public void setStartDate(Date date)
  {
    startDate=date;
  }

  /**
   * When started with assign-dates on, this walks forward one calendar day at a time from the
   * start date. A day whose weekday digit is allowed gets the next section, and any other day gets
   * an entry with no section. For example, "-2-4-6-" starting on a Sunday with three sections
   * gives Sun(none), Mon(1), Tue(none), Wed(2), Thu(none), Fri(3). Otherwise each section gets one
   * undated entry.
   */
  public void buildSchedule()
  {
    final Schedule ret=new Schedule();

    if (isStarted() && settings.getBoolean("assign-dates"))
    {
      // getStartDateText supplies the start-date setting, or falls back to startDate or today when
      // the setting is empty.
      final Date sd=parseDate(getStartDateText());

      final Calendar cd=Calendar.getInstance();
      cd.setTime(sd);

      int index=1;
      final String daysOfWeek=getDaysOfWeek();
      // The loop ends only once every section has a date; index advances only on allowed days.
      while (index<=getDays().size())
      {
        final int dayOfWeek=cd.get(Calendar.DAY_OF_WEEK);

        if (daysOfWeek.contains(Integer.toString(dayOfWeek)))
        {
          final PlanSection day=getDay(index);
          ret.addEntry(day,cd.getTime());
          index++;
        }
        else
          ret.addEntry(null,cd.getTime());

        cd.add(Calendar.DAY_OF_MONTH,1);
      }
    }
    else
    {
      for (PlanSection ps : (List<PlanSection>)getDays())
        ret.addEntry(ps,null);
    }

    schedule=ret;
  }

  public PlanSection addDay()
  {
    final PlanSection day;

    // The new number is one more than the last section's number (not the count), or 1 for an empty
    // list.
    int num=0;
    final int size=days.size();
    if (!days.isEmpty())
      num=((PlanSection)days.get(size-1)).getNumber()+1;
    else
      num=1;

    day=createDay(num);

    return day;
  }

  /**
   * Appends at the end whatever the number is, so list order, not the number, decides position.
   */
  public PlanSection createDay(int number)
  {
    final PlanSection ret=new PlanSection(number);

    days.add(ret);

    return ret;
  }

  public void uncheckAll()
  {
    for (PlanSection section : (List<PlanSection>)getDays())
      section.uncheckAll();
  }

  /**
   * Takes a 1-based position; returns null when num exceeds getDayCount().
   */
  public PlanSection getDay(int num)
  {
    PlanSection ret=null;

    if (num<=getDayCount())
      ret=(PlanSection)days.get(num-1);

    return ret;
  }

  /**
   * Before generation this is the declared count; afterwards it is the actual number of sections.
   */
  public int getDayCount()
  {
    int ret;

    if (isGenerated())
      ret=days.size();
    else
      ret=dayCount;

    return ret;
  }

  public List getDays()
  {
    return days;
  }

  protected String getDaysOfWeek()
  {
    String ret=settings.getString("days-of-week");
    if (StringUtils.isEmpty(ret) || ret.matches("-*"))//no day ticked reads as every day
      ret="1234567";
    return ret;
  }

  public Flags getDescription()
  {
    return description;
  }

  public Settings getSettings()
  {
    return settings;
  }

  public String getTitle()
  {
    return title;
  }

  public ExtraFlags getImage()
  {
    return image;
  }

  /**
   * Returns null unless the plan is started, reminder-1 is on, and a first reminder time is set.
   * With assign-dates on, it also needs an open schedule entry.
   */
  public Date getReminderDate()
  {
    Date ret;

    ret=null;

    if (isStarted())
    {
      if (settings.getBoolean("reminder-1"))
      {
        TimeOfDay timeOfDay1,timeOfDay2;

        String reminderTime1=settings.getString("reminder-time-1");
        if (StringUtils.isNotEmpty(reminderTime1))
          timeOfDay1=new TimeOfDay(reminderTime1);
        else
          timeOfDay1=null;

        if (settings.getBoolean("reminder-2"))
        {
          String reminderTime2=settings.getString("reminder-time-2");
          if (StringUtils.isNotEmpty(reminderTime2))
            timeOfDay2=new TimeOfDay(reminderTime2);
          else
            timeOfDay2=null;
        }
        else
          timeOfDay2=null;

        if (timeOfDay1!=null)
        {
          final Date now=DateUtils.now();

          Date sourceDate=null;//source date defines the date of the reminder

          // A next open entry dated today or earlier means the reminder falls today; a later entry
          // uses that entry's date.
          if (settings.getBoolean("assign-dates"))
          {
            final ScheduleEntry entry=getSchedule().findOpenEntry();
            if (entry!=null)
            {
              if (entry.getDate().before(now) || DateUtils.isSameDay(entry.getDate(),now))
                sourceDate=now;//reminder for today
              else
                sourceDate=entry.getDate();//use entry date
            }
          }
          else
            sourceDate=now;//reminder for today

          if (sourceDate!=null)
          {
            TimeOfDay timeOfDay=new TimeOfDay();
            timeOfDay.setOffset(1);
            // This is a reference comparison, which works because sourceDate is assigned the very
            // same now object.
            if (sourceDate!=now)
              timeOfDay=new TimeOfDay("00:00");//a later reading day: the time now counts on today only

            //use whichever reminder time comes sooner

            if (timeOfDay2!=null)
            {
              // The time with fewer minutes until it from the reference time wins; on a tie the
              // first reminder time is kept.
              final int minutesUntil1=timeOfDay.minutesUntil(timeOfDay1);
              final int minutesUntil2=timeOfDay.minutesUntil(timeOfDay2);

              if (minutesUntil2<minutesUntil1)//if the second reminder is closer than the first
                timeOfDay1=timeOfDay2;
            }

            final Calendar cd=Calendar.getInstance();
            cd.setTime(sourceDate);

            if (timeOfDay1.isBefore(timeOfDay))
              cd.add(Calendar.DATE,1);//if the time passed, go to tomorrow

            // Sets the chosen hour and minute with seconds and milliseconds zeroed, so the result
            // lands exactly on the minute.
            cd.set(Calendar.HOUR_OF_DAY,timeOfDay1.getHour());
            cd.set(Calendar.MINUTE,timeOfDay1.getMinute());
            cd.set(Calendar.SECOND,0);
            cd.set(Calendar.MILLISECOND,0);
            ret=cd.getTime();
          }
        }
      }
    }

    return ret;
  }

  /**
   * Returns the first section in list order that still has an unchecked item, or null once every
   * section is complete. Empty sections count as complete and are skipped.
   */
  public PlanSection getFirstOpenDay()
  {
    PlanSection ret=null;

    for (PlanSection section : (List<PlanSection>)getDays())
    {
      if (!section.isAllChecked())
      {
        ret=section;
        break;
      }
    }

    return ret;
  }

  public boolean hasTitle()
  {
    return StringUtils.isNotEmpty(title);
  }

  public Schedule getSchedule()
  {
    // Built lazily and cached until applyAnswers clears it; later changes to the days or the
    // settings are not picked up until then.
    if (schedule==null)
      buildSchedule();

    return schedule;
  }

  public String getCode()
  {
    return code;
  }

  public Questionnaire getQuestionnaire()
  {
    // Created on first access, so this never returns null.
    if (questionnaire==null)
      questionnaire=new Questionnaire();
    return questionnaire;
  }

  protected String getStartDateText()
  {
    String ret=settings.getString("start-date");

    // An explicit start-date setting wins. Otherwise a started plan uses its stored startDate and
    // an unstarted one uses today.
    if (StringUtils.isEmpty(ret))
    {
      if (isStarted())
        ret=formatDate(getStartDate());
      else
        ret=formatDate(new Date());
    }

    return ret;
  }

  public PlanStatus getState()
  {
    return state;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public Flags getLocalizedTitle()
  {
    return localizedTitle;
  }

  public boolean hasDescription()
  {
    return description.any();
  }
}
