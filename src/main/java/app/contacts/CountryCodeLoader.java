/*
 * Reads the country dialing table from the settings.xml asset with an XML pull parser. Each
 * InternationalisationItem element becomes a CountryCode whose name is the element's text and
 * whose other four fields come from its attributes. Items stay in document order, and the static
 * defaultIndex records the position of the "+1" entry.
 */
package app.contacts;

import com.privino.optimizer.Optimizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CountryCodeLoader {
	/**
	 * Static and never reset, so it keeps the last "+1" index found by any load, and it stays 0
	 * only if no load has ever found one.
	 */
	public static int defaultIndex = 0;

	public List loadCountryCodes(Optimizer app) throws IOException, XmlPullParserException {
		List list = new ArrayList();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// Try-with-resources closes the asset stream even when parsing throws; IOException and
		// XmlPullParserException propagate to the caller.
		try (InputStream in = app.getAssets().open("settings.xml")) {
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("InternationalisationItem")) {
					String countryCode = parser.getAttributeValue(null, "countryCode");
					String prefix = parser.getAttributeValue(null, "prefix");
					String trunk = parser.getAttributeValue(null, "trunk");
					String mcc = parser.getAttributeValue(null, "mcc");

					// Absent attributes become empty strings, so matches() can call equals on
					// these four fields.
					if (countryCode == null) {
						countryCode = "";
					}
					if (prefix == null) {
						prefix = "";
					}
					if (trunk == null) {
						trunk = "";
					}
					if (mcc == null) {
						mcc = "";
					}

					if (countryCode.equalsIgnoreCase("+1")) {
						// Read before the add, so size() is the index this item is about to get; a
						// "+1" item that follows two others gives 2.
						defaultIndex = list.size();
					}

					// The element's text content is the display name
					parser.next();
					String text = parser.getText();
					list.add(new CountryCode(text, countryCode, prefix, trunk, mcc));
				}
			}
		}
		return list;
	}

	public static class CountryCode {
		public String name;
		public String countryCode;
		public String prefix;
		public String trunk;
		public String mcc;

		public CountryCode(String name, String countryCode, String prefix, String trunk, String mcc) {
			this.name = name;
			this.countryCode = countryCode;
			this.prefix = prefix;
			this.trunk = trunk;
			this.mcc = mcc;
		}

		@Override
		public CountryCode clone() {
			return new CountryCode(name, countryCode, prefix, trunk, mcc);
		}

		public boolean matches(CountryCode other) {
			if (other == null) {
				return false;
			}
			return other.name.equals(name) && other.countryCode.equals(countryCode)
					&& other.prefix.equals(prefix) && other.trunk.equals(trunk) && other.mcc.equals(mcc);
		}
	}
}
