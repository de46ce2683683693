/*
 * Records video playback sessions as small XML files and later merges them into one usage report.
 * A caller marks the start with videoBegin, which stores a millisecond timestamp in private shared
 * preferences. videoEnd or videoInterrupt then reads that timestamp, writes one session file under
 * files/temp/videoReport, and clears the preferences, so a later end or interrupt with no new
 * begin writes nothing. getReport reads every session file back, sums duration, play count and
 * interrupt count per video name, deletes each file it could read, and writes one FeatureUsage
 * document under files/upload.
 */
package com.htc.demoflopackageinstaller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class VideoReportHelper{

	/**
	 * Both paths are built from the app's private files directory: reportDir holds one XML per
	 * session and uploadDir holds the merged reports.
	 */
	private String reportDir = null;
	private String uploadDir = null;
	/**
	 * Holds only the pending begin timestamp under VIDEOBEGINTIMEPREFERENCE; a null read means no
	 * session is open.
	 */
	private SharedPreferences prefs = null;

	public VideoReportHelper(Context c)
	{
		Log.d("DFPIDebug", "VideoReportHelper()");
		reportDir = c.getFilesDir().getPath() + "/temp/videoReport/";
		uploadDir = c.getFilesDir().getPath() + "/upload/";
		this.prefs = c.getSharedPreferences("VIDEOPLAYPREFERENCE", Context.MODE_PRIVATE);
	}

	/**
	 * Parses the whole file into a DOM and returns the text of the first matching element in
	 * document order. Returns null when the file cannot be parsed or has no such element, so
	 * callers must handle null. Each call parses the file again, so combineReports parses each
	 * report four times.
	 */
	private String readTagText(String xmlFilePath, String xmlTagText)
	{
		Log.d("DFPIDebug", "VideoReportHelper.readXmlByTag()");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document doc = null;

		try{
			db = dbf.newDocumentBuilder();
			doc = db.parse(new File(xmlFilePath));
		}catch (Exception e){
			Log.w("DFPIDebug", "parse file to xml failed");
			e.printStackTrace();
			return null;
		}

		NodeList nodeList = doc.getElementsByTagName(xmlTagText);
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)nodeList.item(i);
				if(element.getTagName().equals(xmlTagText) == true)
				{
					return element.getTextContent();
				}
			}
		}
		Log.d("DFPIDebug", "get string : null");

		return null;
	}
	/**
	 * Writes one session record: a VIDEO root with VIDEONAME, ISINTERRUPT as "1" or "0", and
	 * BEGINTIME and ENDTIME as millisecond strings. The file is named by the current millisecond
	 * timestamp, and an existing file of that name is deleted and replaced. If the file cannot be
	 * created or opened, the method returns without writing.
	 */
	private void writeReportXml(String videoBeginTime, String videoEndTime, boolean videoIsInterrupt, String videoName)
	{
		Log.d("DFPIDebug", "VideoReportHelper.writeXml()");
		File tmpDir = new File(reportDir);
		if(tmpDir.exists() == false)tmpDir.mkdirs();

		File tmpFile = new File(reportDir, timestampNow() + ".xml");
		if(tmpFile.exists()== true && tmpFile.isFile() == true) tmpFile.delete();
		try{
			tmpFile.createNewFile();
		}catch(IOException e){
			Log.d("DFPIDebug", "createNewFile() get exception");
			e.printStackTrace();
			return;
		}

		FileOutputStream xmlOutStream = null;
		try{
			xmlOutStream = new FileOutputStream(tmpFile);
		}catch(FileNotFoundException e){
			Log.d("DFPIDebug", "new FileOutputStream() get exception");
			e.printStackTrace();
			return;
		}

		//generate xml
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(xmlOutStream, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.startTag("", "VIDEO");
			serializer.startTag("", "VIDEONAME");
			serializer.text(videoName);
			serializer.endTag("", "VIDEONAME");
			serializer.startTag("", "ISINTERRUPT");
			if(videoIsInterrupt) serializer.text("1");
			else serializer.text("0");
			serializer.endTag("", "ISINTERRUPT");
			serializer.startTag("", "BEGINTIME");
			serializer.text(videoBeginTime);
			serializer.endTag("", "BEGINTIME");
			serializer.startTag("", "ENDTIME");
			serializer.text(videoEndTime);
			serializer.endTag("", "ENDTIME");
			serializer.endTag("", "VIDEO");
		    serializer.endDocument();
		    serializer.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				xmlOutStream.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives milliseconds since the epoch as a decimal string, used both for the stored begin and
	 * end times and for report file names.
	 */
	private String timestampNow()
	{
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Merges the per-session reports into one upload document. If reportDir does not exist,
	 * listFiles returns null and the method does nothing.
	 */
	private void combineReports()
	{
		Log.d("DFPIDebug", "VideoReportHelper.combineReport()");
		ArrayList<String> reportList = new ArrayList<String>();
		File reportDirectory = new File(reportDir);
		File[] reportFiles = reportDirectory.listFiles();
		if(reportFiles != null)
		{
			for(File reportFile:reportFiles)
			{
				reportList.add(reportFile.getPath());
			}
		}else{
			return;
		}

		// Four parallel lists share one index per distinct video name: the name, the summed
		// duration in milliseconds, the number of sessions and the number of interrupted sessions.
		ArrayList<String> videoNameList = new ArrayList<String>();
		ArrayList<Long> videoTotalDurationList = new ArrayList<Long>();
		ArrayList<Integer> videoCountList = new ArrayList<Integer>();
		ArrayList<Integer> videoInterruptCountList = new ArrayList<Integer>();
		for(String path:reportList)
		{
			// A missing tag makes readTagText return null, and parsing null throws
			// NumberFormatException. That file is then logged and skipped and, because the delete
			// comes last in the try, left in place.
			try
			{
				String videoName = readTagText(path, "VIDEONAME");
				long videoEndTime = Long.parseLong(readTagText(path, "ENDTIME"));
				long videoBeginTime = Long.parseLong(readTagText(path, "BEGINTIME"));
				// For example, BEGINTIME 1000 and ENDTIME 4500 add 3500 ms to that name's total.
				long videoTotalDuration = videoEndTime - videoBeginTime;
				int interruptMark = Integer.parseInt(readTagText(path, "ISINTERRUPT"));

				// A name already seen adds to its existing slot. For example, two sessions of one
				// name, one of them interrupted, end as usageCount 2 and interruptCount 1.
				if(videoNameList.contains(videoName) == true)
				{
					int index = videoNameList.indexOf(videoName);
					videoTotalDurationList.set(index, videoTotalDurationList.get(index) + videoTotalDuration);
					videoCountList.set(index, videoCountList.get(index) + 1);
					if(interruptMark == 1)videoInterruptCountList.set(index, videoInterruptCountList.get(index) + 1);
				}else{
					videoNameList.add(videoName);
					videoTotalDurationList.add(videoTotalDuration);
					videoCountList.add(1);
					if(interruptMark == 1)videoInterruptCountList.add(1);
					else videoInterruptCountList.add(0);
				}
				// Only reports that were read successfully are deleted, so the next getReport does
				// not count them again.
				new File(path).delete();
			}catch(Exception e){
				e.printStackTrace();
				Log.w("DFPIDebug", "read xml fail");
			}
		}

		///////////////////////////////////////// generate report xml ///////////////////////////////////////
		File tmpDir = new File(uploadDir);
		if(tmpDir.exists() == false)tmpDir.mkdirs();

		File tmpFile = new File(uploadDir, timestampNow() + ".xml");
		if(tmpFile.exists()== true && tmpFile.isFile() == true) tmpFile.delete();

		// With no readable records the method returns before creating the file, so no empty report
		// file is written.
		if(videoNameList.isEmpty())
		{
			Log.w("DFPIDebug", "There is no records for video report. Do not write xml file");
			return;
		}

		FileOutputStream xmlOutStream = null;
		try{
			tmpFile.createNewFile();
			xmlOutStream = new FileOutputStream(tmpFile);
		}catch(Exception e){
			e.printStackTrace();
		}

		// If createNewFile or the stream constructor failed, xmlOutStream is still null and the
		// method stops here; the session files deleted above are already gone.
		if(xmlOutStream == null)
		{
			Log.w("DFPIDebug", "xmlOutStream = null");
			return;
		}

		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(xmlOutStream, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.startTag("", "FeatureUsage");
			// Device and location attributes go on the root only when the service's static
			// deviceInfoHelper is set; otherwise the root has no attributes.
			if( DFUsageDataCollectionService.deviceInfoHelper != null )
			{
				serializer.attribute("", "longitude", DFUsageDataCollectionService.deviceInfoHelper.getLongitude());
				serializer.attribute("", "latitude", DFUsageDataCollectionService.deviceInfoHelper.getLatitude());
				serializer.attribute("", "cityName", DFUsageDataCollectionService.deviceInfoHelper.getCityName());
				serializer.attribute("", "countryCode", DFUsageDataCollectionService.deviceInfoHelper.getCountryCode());
				serializer.attribute("", "mccMnc", DFUsageDataCollectionService.deviceInfoHelper.getDeviceMCCMNC());
				serializer.attribute("", "modelId", DFUsageDataCollectionService.deviceInfoHelper.getDeviceMID());
				serializer.attribute("", "customerId", DFUsageDataCollectionService.deviceInfoHelper.getDeviceCID());
				serializer.attribute("", "deviceId", DFUsageDataCollectionService.deviceInfoHelper.getDeviceID());
				serializer.attribute("", "IMEI", DFUsageDataCollectionService.deviceInfoHelper.getDeviceIMEI());
				serializer.attribute("", "swSku", DFUsageDataCollectionService.deviceInfoHelper.getSKU());
				// usageDateStart is the time the report is generated, not the time of the first
				// session.
				serializer.attribute("", "usageDateStart", getUsageDateStart());
				serializer.attribute("", "deviceLocale", Locale.getDefault().toString());
				serializer.attribute("", "romCode", DFUsageDataCollectionService.deviceInfoHelper.getRomVersion());
			}
			// Each distinct name becomes one Usage element with fixed featureId, featureVersion,
			// featureCategory and featureType values plus the three summed counters.
			for(String videoName: videoNameList)
			{
				serializer.startTag("", "Usage");
				
				// indexOf finds this name's slot in the parallel lists.
				int index = videoNameList.indexOf(videoName);
			
				long videoTotalDuration = videoTotalDurationList.get(index);
				int videoCount = videoCountList.get(index);
				int videoInterruptCount = videoInterruptCountList.get(index);
				
				serializer.attribute("", "featureId", "0");
				serializer.attribute("", "featureName", videoName);
				serializer.attribute("", "featureVersion", "0");
				serializer.attribute("", "featureCategory", "UN_KNOWN");
				serializer.attribute("", "featureType", "DVIDEO");
				serializer.attribute("", "usageCount", Integer.toString(videoCount));
				serializer.attribute("", "usageDuration", Long.toString(videoTotalDuration));
				serializer.attribute("", "interruptCount", Integer.toString(videoInterruptCount));
				serializer.endTag("", "Usage");
			}
			serializer.endTag("", "FeatureUsage");
			serializer.endDocument();
			serializer.flush();
		}catch(Exception e){
			Log.w("DFPIDebug", "" + e);
			tmpFile.delete();
		}finally{
			try {
				xmlOutStream.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats the current local time as year-month-dayThour:minute:second with two-digit padding.
	 * For example, Calendar.MONTH 0 becomes month 1 and then "01", and hour 7 becomes "07".
	 */
	private String getUsageDateStart()
	{
		Log.d("DFPIDebug", "VideoReportHelper.getUsageDateStart()");
		Calendar c = Calendar.getInstance();
		String yearString = Integer.toString(c.get(Calendar.YEAR));
		String monthString = "";
		// Calendar.MONTH counts from 0, hence the + 1.
		int month = c.get(Calendar.MONTH) + 1;
		if(month < 10) monthString = "0" + Integer.toString(month);
		else monthString = Integer.toString(month);
		String dayString = "";
		int day = c.get(Calendar.DAY_OF_MONTH);
		if(day < 10) dayString = "0" + Integer.toString(day);
		else dayString = Integer.toString(day);
		String hourString;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if(hour < 10)hourString = "0" + Integer.toString(hour);
		else hourString = Integer.toString(hour);
		String minString;
		int min = c.get(Calendar.MINUTE);
		if(min < 10)minString = "0" + Integer.toString(min);
		else minString = Integer.toString(min);
		String secString;
		int sec = c.get(Calendar.SECOND);
		if(sec < 10)secString = "0" + Integer.toString(sec);
		else secString = Integer.toString(sec);
		String usagedatestart = yearString + "-" + monthString + "-" + dayString + "T" + hourString + ":" + minString + ":" + secString;
		return usagedatestart;
	}

	/**
	 * Starts a session by overwriting any pending begin time, so calling it twice keeps only the
	 * later time.
	 */
	public void videoBegin()
	{
		Log.d("DFPIDebug", "VideoReportHelper.videoBegin()");
		SharedPreferences.Editor spEditor = prefs.edit();
	    spEditor.putString("VIDEOBEGINTIMEPREFERENCE", timestampNow());
		spEditor.apply();
	}
	/**
	 * Closes the pending session as a normal end and does nothing when no begin time is stored.
	 * clear() removes every key in this preferences file, which here holds only the begin time.
	 */
	public void videoEnd(String videoPath)
	{
		Log.d("DFPIDebug", "VideoReportHelper.videoEnd(), video name is " + videoPath);
		String videoEndTime = timestampNow();
		String videoBeginTime = prefs.getString("VIDEOBEGINTIMEPREFERENCE", null);
		if(videoBeginTime != null)
		{
			writeReportXml(videoBeginTime, videoEndTime, false, videoPath);
			SharedPreferences.Editor spEditor = prefs.edit();
			spEditor.clear();
			spEditor.apply();
			// apply() updates the in-memory preferences at once, so this read is expected to log
			// null.
			videoBeginTime = prefs.getString("VIDEOBEGINTIMEPREFERENCE", null);
			Log.d("DFPIDebug", "begin time after clear is " + videoBeginTime);
		}
	}
	/**
	 * Moves an open session's begin time to now, so its measured duration starts again from this
	 * call; with no open session nothing changes.
	 */
	public void videoReset()
	{
		Log.d("DFPIDebug", "VideoReportHelper.videoReset()");
		String videoBeginTime = prefs.getString("VIDEOBEGINTIMEPREFERENCE", null);
		if(videoBeginTime != null)
		{
			Log.w("DFPIDebug", "reset report start time cause by time was changed");
			videoBegin();
		}
	}
	/**
	 * Works like videoEnd but records the session with ISINTERRUPT set to 1.
	 */
	public void videoInterrupt(String videoPath)
	{
		Log.d("DFPIDebug", "VideoReportHelper.videoInterrupt(), video name is " + videoPath);
		String videoEndTime = timestampNow();
		String videoBeginTime = prefs.getString("VIDEOBEGINTIMEPREFERENCE", null);
		if(videoBeginTime != null)
		{
			writeReportXml(videoBeginTime, videoEndTime, true, videoPath);
			SharedPreferences.Editor spEditor = prefs.edit();
			spEditor.clear();
			spEditor.apply();
			videoBeginTime = prefs.getString("VIDEOBEGINTIMEPREFERENCE", null);
			Log.d("DFPIDebug", "begin time after clear is " + videoBeginTime);
		}
	}
	/**
	 * Public entry point that merges pending session files into an upload report.
	 */
	public void getReport()
	{
		Log.d("DFPIDebug", "VideoReportHelper.getReport()");
		combineReports();
	}
}
