package translator.web;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * Plain holder for one post and its replies. String fields start as "" so getters return no null
 * unless a setter passes one; the arrays are the exception.
 */
public class ProzWIWOPost
{
	private String id = "";
	private String name = "";
	private String userImageURL = "";
	private String profileURL= "";
	private String wiwoImageURL = "";	
	private String message = "";
	private String time = "";
	private String wordCount = "";
	private String percentComplete = "";
	private String busyLevel = "";
	private String sourceLanguage = "";
	private String targetLanguage = "";
	private String disciplineGeneral = "";
	private String disciplineSpecific = "";
	private String disciplineCustom = "";
	private String catTool = "";
	private String platform = "";
	private String platformURL = "";
	/**
	 * Stays null until setReplies is called; callers must check before iterating.
	 */
	private ProzWIWOPost[] replies;
	/**
	 * Stays null until setTopTerms is called.
	 */
	private String[] topTerms;
	private boolean mine = false;
	private boolean publicWiwo = false;
	private String latitude = "";
	private String longitude = "";
	
	
	
	public void setLatitude(String value)
	{
		this.latitude = value;	
	}
	
	public String getLatitude()
	{
		return this.latitude;
	}
	
	public void setLongitude(String value)
	{
		this.longitude = value;	
	}
	
	public String getLongitude()
	{
		return this.longitude;
	}	
	
	
	public void setPublic(boolean value)
	{
		this.publicWiwo = value;
	}
	
	public boolean isPublic()
	{
		return this.publicWiwo;
	}	
	
	
	public void setMine(boolean value)
	{
		this.mine = value;
	}
	
	public boolean isMine()
	{
		return this.mine;
	}	
	
	
	/**
	 * Stores the caller's array itself, so later changes to it show through getReplies.
	 */
	public void setReplies(ProzWIWOPost[] replies)
	{
		this.replies = replies;
	}

	public ProzWIWOPost[] getReplies()
	{
		return this.replies;
	}	
	
	public void setTopTerms(String[] terms)
	{
		this.topTerms = terms;
	}

	public String[] getTopTerms()
	{
		return this.topTerms;
	}	
	
	/**
	 * @return the id
	 */
	public String getWiwoID()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setWiwoID(String id)
	{
		this.id = id;
	}

	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the image
	 */
	public String getUserImageURL()
	{
		return userImageURL;
	}

	/**
	 * @param image the image to set
	 */
	public void setUserImageURL(String image)
	{
		this.userImageURL = image;
	}	
	
	/**
	 * @return the profileURL
	 */
	public String getProfileURL()
	{
		return profileURL;
	}

	/**
	 * @param URL the profileURL to set
	 */
	public void setProfileURL(String URL)
	{
		this.profileURL = URL;
	}	
	
    /**
	 * @return the image
	 */
	public String getWiwoImageURL()
	{
		return wiwoImageURL;
	}

	/**
	 * @param image the image to set
	 */
	public void setWiwoImageURL(String image)
	{
		this.wiwoImageURL = image;
	}	
	
	
    /**
	 * @return the word count
	 */
	public String getWordCount()
	{
		return wordCount;
	}

	/**
	 * @param count the word count to set
	 */
	public void setWordCount(String count)
	{
		this.wordCount = count;
	}
	
	
	    /**
		 * @return percent complete
		 */
		public String getPercentComplete()
		{
			return percentComplete;
		}

		/**
		 * @param count the percent complete to set
		 */
		public void setPercentComplete(String count)
		{
			this.percentComplete = count;
		}
		
		

	    /**
		 * @return the user busy level
		 */
		public String getBusyLevel()
		{
			return busyLevel;
		}

		/**
		 * @param level the user busy level to set
		 */
		public void setBusyLevel(String level)
		{
			this.busyLevel = level;
		}	
	
	
	/**
	 * @return the formatted time
	 */
	public String getTime()
	{
		// The raw string is reformatted on every read; an unset time (the empty default) is
		// returned as "" without formatting.
		return time.isEmpty() ? time : formatTime(time);
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(String time)
	{
		this.time = time;
	}

	
	public void setSourceLanguage(String value)
	{
		this.sourceLanguage = value;
	}
	
	public String getSourceLanguage()
	{
		return sourceLanguage;
	}	
	
	
	public void setTargetLanguage(String value)
	{
		this.targetLanguage = value;
	}
	
	public String getTargetLanguage()
	{
		return targetLanguage;
	}	
		
	
	public void setDisciplineGeneral(String value)
	{
		this.disciplineGeneral = value;
	}
	
	public String getDisciplineGeneral()
	{
		return disciplineGeneral;
	}		
	

	public void setDisciplineSpecific(String value)
	{
		this.disciplineSpecific = value;
	}
	
	public String getDisciplineSpecific()
	{
		return disciplineSpecific;
	}		
	

	public void setDisciplineCustom(String value)
	{
		this.disciplineCustom = value;
	}
	
	public String getDisciplineCustom()
	{
		return disciplineCustom;
	}	
	

	
	public void setCATTool(String value)
	{
		this.catTool = value;
	}
	
	public String getCATTool()
	{
		return catTool;
	}		
	

	public void setPlatform(String value)
	{
		this.platform = value;
	}
	
	public String getPlatform()
	{
		return platform;
	}	
	
	
	public void setPlatformURL(String value)
	{
		this.platformURL = value;
	}
	
	public String getPlatformURL()
	{
		return platformURL;
	}

	
    /**
     * ISO_DATE_TIME accepts an optional offset and zone id, such as
     * "2020-01-05T10:00:00+01:00[Europe/Paris]".
     */
    static DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_DATE_TIME;   
    	
	/**
	 * Turns an ISO timestamp into a short US-English date; "2020-01-05T10:00:00Z" becomes "2020
	 * Jan 05". A string that does not parse throws DateTimeParseException.
	 */
	public static String formatTime(String time)
	{
		// ISO_DATE_TIME needs a date and time; an input without an offset or zone, such as
		// "2020-01-05T10:00:00", parses but Instant.from then throws DateTimeException.
		TemporalAccessor date = timeFormatter.parse(time);
		java.util.Date d = Date.from(Instant.from(date));
		// A new SimpleDateFormat per call, because that class is not thread-safe and must not be
		// shared as a static. It formats in the JVM default time zone, so the printed day can
		// differ from the day in the input.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd", Locale.US);
		time = dateFormat.format(d);
		return time; 
	} 	
	
	
	
	
	
}
