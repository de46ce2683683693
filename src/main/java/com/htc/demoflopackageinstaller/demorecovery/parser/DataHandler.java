/*
 * Collects the text of every packageName and httpLink element from a SAX parse into a ParseResult.
 * startDocument creates a fresh result. startElement raises a flag, clears the shared text buffer
 * and bumps a counter. characters appends chunks while a flag is up, and endElement stores the
 * trimmed text and lowers the flag. Read the result through getResult once parsing has finished;
 * before startDocument runs it is null.
 */
package com.htc.demoflopackageinstaller.demorecovery.parser;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandler extends DefaultHandler {

	/**
	 * Holds the collected names and links in document order. The totals are copied from the
	 * counters only when text arrives inside a matching element, so an element with no text does
	 * not raise them.
	 */
	public class ParseResult {
		public int totalPackages;
		public int totalLinks;
		public ArrayList<String> packageNames = new ArrayList<String>();
		public ArrayList<String> httpLinks = new ArrayList<String>();
	}
    private boolean inPackageName;
    private boolean inHttpLink;
    // The text of the current element, which may arrive in several characters() calls.
    private final StringBuilder text = new StringBuilder();
    
    private ParseResult result;
    public ParseResult getResult() {
    	return result;
    }
    
    /**
     * The counters are not reset in startDocument, so a handler reused for a second document keeps
     * counting from where the first stopped. For example, two names in each document give
     * totalPackages 4 after the second, while packageNames holds only 2.
     */
    private int packageCount = 0;
    private int linkCount = 0; 

    @Override
    public void characters(char[] ch, int start, int length) {
        
        Log.v("DemoRecovery.DataHandler", "characters start = " + start + "length = " + length);
        Log.v("DemoRecovery.DataHandler", "characters : " + new String(ch, start, length));
        
        
        String chars= new String(ch, start, length);
        if (inPackageName) {
        	Log.v("DemoRecovery.DataHandler", "DataHandler pkgName chars = " + chars);
            // Text can be split across calls, for example "com.ex" then "ample", so chunks are
            // appended and only joined at endElement.
            text.append(chars);
        	Log.v("DemoRecovery.DataHandler", "DataHandler totalAPNumber i = " + packageCount);
        	result.totalPackages = packageCount;
        }
        else if (inHttpLink) {
        	Log.v("DemoRecovery.DataHandler", "DataHandler httpLink chars = " + chars);
            text.append(chars);
        	Log.v("DemoRecovery.DataHandler", "DataHandler httpLinkNumber j = " + linkCount);
        	result.totalLinks = linkCount;
        }
        
    }
 
    @Override
    public void endDocument() {
        Log.v("DemoRecovery.DataHandler", "DataHandler endDocument \uff5e\u89e3\u6790\u7d50\u675f\uff5e");
    }
 
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        Log.v("DemoRecovery.DataHandler", "DataHandler endElement localName = " + localName + " namespaceURI = " + namespaceURI + " qName = " + qName);
        Log.v("DemoRecovery.DataHandler", "DataHandler endElement \uff5e\u89e3\u6790\u5143\u7d20\u7d50\u675f\uff5e : " + localName);
        if (localName.equals("packageName")) {
            inPackageName= false;
            // Trimming drops the indentation and newlines around the value in a pretty-printed
            // file.
            result.packageNames.add(text.toString().trim());
        }
        else if (localName.equals("httpLink")){
            inHttpLink = false;
            result.httpLinks.add(text.toString().trim());
        }
    }
 
    @Override
    public void startDocument() {
        Log.v("DemoRecovery.DataHandler", "DataHandler startDocument \uff5e\u958b\u59cb\u89e3\u6790\uff5e");
        result = new ParseResult();
    }
 
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
    	Log.v("DemoRecovery.DataHandler", "DataHandler startElement namespaceURI = " + namespaceURI + " qName = " + qName + " atts = " + atts);
        Log.v("DemoRecovery.DataHandler", "DataHandler startElement \uff5e\u89e3\u6790\u5143\u7d20\uff5e : " + localName);
        
      if(localName.equals("packageName")){
          inPackageName = true;
          // Clearing here drops the previous element's text, which would otherwise still be in the
          // buffer and prefix this one.
          text.setLength(0);
          packageCount++;
      }else if(localName.equals("httpLink")){
          inHttpLink = true;
          text.setLength(0);
          linkCount++;
      }
      
        
    }
}
