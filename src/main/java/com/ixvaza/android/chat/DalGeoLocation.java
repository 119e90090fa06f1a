/*
 * Holds a latitude/longitude pair and an optional accuracy. It is built either from a LatLng
 * directly or by pulling the text of lat, lon and accuracy elements out of an XML string with a
 * pull parser. On the XML path, a parser error ends the scan and any unparsable number is skipped,
 * so the defaults stay in place.
 */
package com.ixvaza.android.chat;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DalGeoLocation {
	private LatLng location;
	   /**
	    * Stays null unless the XML constructor finds an accuracy element with parsable text; the
	    * LatLng constructor never sets it.
	    */
	   private Double accuracy;

	   public DalGeoLocation(LatLng location) {
	      if (location == null) {
	         throw new RuntimeException("DalGeoLocation must contain a non-null LatLng");
	      }
	      this.location = location;
	   }

	   public Double getAccuracy() {
	      return accuracy;
	   }

	   public LatLng getLocation() {
	      return location;
	   }

	   /**
	    * Creates a location from the XML <code>String</code> provided, reading the
	    * <code>lat</code>, <code>lon</code> and <code>accuracy</code> elements. A missing or
	    * unparsable coordinate is set to 0, and the accuracy is optional.
	    *
	    * @param locationXml
	    *           The location <code>String</code> in XML format.
	    */
	   public DalGeoLocation(String locationXml) {
	      double latitude = 0.0;
	      double longitude = 0.0;
	      String latString = null;
	      String longString = null;
	      String accuracyString = null;

	      // A parser error partway through ends the scan but keeps whatever element text was
	      // already read.
	      try {
	         XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
	         xmlPullParserFactory.setNamespaceAware(true);
	         XmlPullParser pullParser = xmlPullParserFactory.newPullParser();
	         pullParser.setInput(new StringReader(locationXml));

	         int event;
	         event = pullParser.getEventType();
	         // Scans the whole document, so elements are matched by local name at any depth; if a
	         // name repeats, the last occurrence read wins.
	         while (event != XmlPullParser.END_DOCUMENT) {
	            if (event == XmlPullParser.START_TAG) {
	               if ("lat".equals(pullParser.getName())) {
	                  latString = pullParser.nextText();
	               }
	               else if ("lon".equals(pullParser.getName())) {
	                  longString = pullParser.nextText();
	               }
	               else if ("accuracy".equals(pullParser.getName())) {
	                  accuracyString = pullParser.nextText();
	               }
	            }
	            event = pullParser.next();
	         }
	      }
	      catch (XmlPullParserException e) {
	      }
	      catch (IOException e) {
	      }

	      // Parse latitude and longitude values
	      if (latString != null) {
	         try {
	            latitude = Double.valueOf(latString);
	         }
	         catch (NumberFormatException e) {	// ignore
	         }
	      }
	      if (longString != null) {
	         try {
	            longitude = Double.valueOf(longString);
	         }
	         catch (NumberFormatException e) {	// ignore
	         }
	      }
	      // Example: for <geo><lat>1.5</lat><lon>x</lon></geo> the latitude is 1.5 and the
	      // longitude stays 0.0 because x fails Double.valueOf, giving LatLng(1.5, 0.0) with a
	      // null accuracy.
	      location = new LatLng(latitude, longitude);

	      // Parse accuracy value
	      if (accuracyString != null) {
	         try {
	            accuracy = Double.valueOf(accuracyString);
	         }
	         catch (NumberFormatException e) {	// ignore
	         }
	      }
	   }
	
}
