/*
 * Holds one recording schedule entry: a mode, a day selector, and start and end times as hour and
 * minute. A new item defaults to mode Clear, Everyday, from 0:00 to 0:00. The constructor and
 * setters store values as given, with no range check and no check that the end follows the start.
 */
package tw.com.fensavia.streaminglib;

public class RecordSchedulerItem {
	private RemoteSetting.RecordSchedulerEnable recordMode = RemoteSetting.RecordSchedulerEnable.Clear;
	private RemoteSetting.RecordSchedulerDate recordDate = RemoteSetting.RecordSchedulerDate.Everyday;
	private int startHourOfDate = 0;
	private int startMinutefOfHour = 0;
	private int endHourOfDate = 0;
	private int endMinuteOfHour = 0;

	public RecordSchedulerItem() {
		
	}
	
	/**
	 * The recordDateIndex argument is stored in recordDate.
	 */
	public RecordSchedulerItem(RemoteSetting.RecordSchedulerEnable recordMode, RemoteSetting.RecordSchedulerDate recordDateIndex, int startHourOfDate, int startMinutefOfHour, int endHourOfDate, int endMinuteOfHour) {
		this.recordMode = recordMode;
		this.recordDate = recordDateIndex;
		this.startHourOfDate = startHourOfDate;
		this.startMinutefOfHour = startMinutefOfHour;
		this.endHourOfDate = endHourOfDate;
		this.endMinuteOfHour = endMinuteOfHour;
	}
	
	public RemoteSetting.RecordSchedulerEnable recordEnableMode() {
		return recordMode;
	}
	
	public RemoteSetting.RecordSchedulerDate recordDateIndex() {
		return recordDate;
	}
	
	public int recordStartHour() {
		return startHourOfDate;
	}
	
	public int recordStartMinute() {
		return startMinutefOfHour;
	}
	
	public int recordEndHour() {
		return endHourOfDate;
	}
	
	public int recordEndMinute() {
		return endMinuteOfHour;
	}
	
	public void setRecordEnableMode(RemoteSetting.RecordSchedulerEnable recordMode) {
		this.recordMode = recordMode;
	}
	
	public void setRecordDateIndex(RemoteSetting.RecordSchedulerDate recordDateIndex) {
		this.recordDate = recordDateIndex;
	}
	
	/**
	 * Both parts of the start time are set together; setEndTime does the same for the end time.
	 */
	public void setStartTime(int startHourOfDate, int startMinutefOfHour) {
		this.startHourOfDate = startHourOfDate;
		this.startMinutefOfHour = startMinutefOfHour;
	}
	
	public void setEndTime(int endHourOfDate, int endMinuteOfHour) {
		this.endHourOfDate = endHourOfDate;
		this.endMinuteOfHour = endMinuteOfHour;
	}
}
