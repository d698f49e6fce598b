/*
 * Holds the playback state of one recording selection: a storage name and channel fixed at
 * construction, a date and time set through setters, and play, reverse, finish and file-ready
 * flags with a speed value that the transport methods change together. setPlayed resets direction
 * and sets speed to 1 or 0. setForward and setReverse act only while playback is running or
 * reversed. setFinished stops playback without touching speed or direction.
 */
package com.zaldefen.gocamhd.uilib;

public class Playback 
{
	private String storage;
	private int channelId	= -1;
	//date
    private int year		= 0;
    private short month		= 0;
    private short day		= 0;
    //time
    private short hour		= 0; 
    private short minute	= 0;
    private short second	= 0;
    
    private boolean isPlayed	= false;
    private boolean isReverse	= false;
    private boolean isFinish	= false;
    private int speed			= 0;
    private boolean setFileOk	= false;
    

    public Playback(String storage, int channelId)
	{	
    	this.storage = storage;
    	this.channelId = channelId;   	
	}

    public void setDate(int year, short month, short day)
    {
    	this.year = year;
    	this.month = month;
    	this.day = day;
    }
    
    public void setTime(short hour, short minute, short second)
    {
    	this.hour = hour;
    	this.minute = minute;
    	this.second = second;
    }
    
    /**
     * Both branches clear reverse, so starting or stopping always leaves forward direction, with
     * speed 1 when playing and 0 when stopped.
     */
    public void setPlayed(boolean isPlayed)
    {
    	this.isPlayed = isPlayed;
    	
    	if(isPlayed == true)
    	{
    		this.isReverse = false;    		
    		speed = 1;
    	}
    	else
    	{
    		this.isReverse = false;   		
    		speed = 0;
    	}
    }
    
    /**
     * From reverse it switches to forward at speed 4; while playing forward it only raises speed
     * to 4; when stopped nothing changes, so speed stays 0.
     */
    public void setForward()
    {    	    	
    	if(isReverse == true)
    	{
    		isReverse = false;
    		speed = 4;
    	}
    	else if(isPlayed == true)
    	{    		   		
    		speed = 4;	
    	}
    }
    
    /**
     * Acts only while playing forward and turns playback to reverse at speed 4; calling it while
     * already reversing or while stopped leaves the state as it is.
     */
    public void setReverse()
    {
    	if(isReverse == false)
    	{
    		if(isPlayed == true)
    		{
    			isReverse = true;	
    			speed = 4;
    		}
    	}
    }
    
    /**
     * Speed and direction are left as they were, so getSpeed can still report the last speed after
     * finishing until setPlayed is called again.
     */
    public void setFinished()
    {
    	isFinish = true;    
    	isPlayed = false;
    }
    
    public void clearFinished()
    {
    	isFinish = false;
    }
    
    public String getStorage()
    {
    	return storage;
    }
    
    public int getChannel()
    {
    	return channelId;
    }
    
    
    public void clearSetFile()
    {
    	setFileOk = false;
    }
    
    public void setFileOK()
    {
    	setFileOk = true;
    	
    }
    
    public boolean isSetFileOK()
    {
    	return setFileOk;
    }
    
    public int getYear()
    {
    	return year;
    }
    
    public short getMonth()
    {
    	return month;
    }
    
    public short getDay()
    {
    	return day;
    }

    public short getHour()
    {
    	return hour;
    }
    
    public short getMinute()
    {
    	return minute;
    }
    
    public short getSecond()
    {
    	return second;
    }
    
    public boolean getIsPlayed()
    {
    	return isPlayed;
    }

    public boolean getIsReverse()
    {
    	return isReverse;
    }
    
    public boolean getIsFinished()
    {
    	return isFinish;
    }
    
    public int getSpeed()
    {
    	return speed;
    }
    
    
    private void changeSpeed()
    {
    	if(speed == 2)
    	{
    	}
    	else if(speed == 3)
    	{
    	}
    	else if(speed == 4)
    	{
    	}
    }
}
