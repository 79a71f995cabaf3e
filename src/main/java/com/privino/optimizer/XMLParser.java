/*
 * Reads the settings XML resource into a list of Country records, one per InternationalisationItem
 * element, in document order. Each record takes four attributes, with the element's text as its
 * name. ParsePrefixes in UnresolvedNumbers uses the countrycode values of such a list as number
 * prefixes.
 */
package com.privino.optimizer;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser
{
	static final String NAME = "InternationalisationItem";
	static final String COUNTRY = "countryCode";
	static final String PREFIX = "prefix";
	static final String TRUNK = "trunk";
	static final String MCC = "mcc";
	
	/**
	 * Steps through pull events until END_DOCUMENT. The finally block closes the parser whether
	 * the loop returns or throws. An attribute missing from an element comes back null.
	 */
	public List<Country> parse(Optimizer optimizer) throws XmlPullParserException, IOException
	{
		List<Country> books = new ArrayList<Country>();
		
		XmlResourceParser parser = optimizer.getResources().getXml(R.xml.settings);
		try
		{
			int eventType = parser.getEventType();
			String cntry;
			String prefix;
			String trunk;
			String mcc;
			Country current = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals(NAME))
						{
							cntry = parser.getAttributeValue(null, COUNTRY);
							prefix = parser.getAttributeValue(null, PREFIX);
							trunk = parser.getAttributeValue(null, TRUNK);
							mcc = parser.getAttributeValue(null, MCC);
							// the country name is the element's text content
							eventType = parser.next();
							name = parser.getText();
							current = new Country(name, cntry, prefix, trunk, mcc);
							books.add(current);
						}
						break;
				}
				eventType = parser.next();
			}
			return books;
		}
		finally
		{
			parser.close();
		}
	}
	
	public class Country
	{
		/**
		 * Arguments come in a different order from the field declarations: the international
		 * prefix is third and the trunk prefix fourth.
		 */
		public Country(String name, String countrycode, String internationalprefix, String trunkprefix, String mcc)
		{
			this.name = name;
			this.countrycode = countrycode;
			this.internationalprefix = internationalprefix;
			this.trunkprefix = trunkprefix;
			this.mcc = mcc;
		}
		
		/**
		 * These defaults are always replaced by the constructor, which may store null.
		 */
		public String name = "";
		public String countrycode = "";
		public String trunkprefix = "";
		public String mcc = "";
		public String internationalprefix = "";
	};
}
