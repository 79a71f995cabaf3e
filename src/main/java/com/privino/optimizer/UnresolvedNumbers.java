/*
 * Finds numbers in the call log and in the SMS inbox and sent folders that match no stored contact
 * phone. It groups each number's events and serves them to the UI by index. GetUnknownNumbers must
 * run first: it builds a NumberComparer from all contact phones plus country codes, fills the
 * number-to-events table from calls and then from messages, sorts each number's events and sizes
 * the added flags. Later getters take an index into the numbers array, and out-of-range indexes
 * get fallback values. Contacts created for these numbers are collected by AddContact and appended
 * to the shared contact array by AddNewContactsToPublic.
 */
package com.privino.optimizer;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.common.baseitem.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class UnresolvedNumbers
{
	/**
	 * Distinct unknown numbers found. It bounds every index check below and equals the table's key
	 * count, because it grows only when a new key is put.
	 */
	public int unknownNumbersCount = 0;
	/**
	 * Set only by AddNewContactsToPublic, to the number of contacts it appended.
	 */
	public int unknownNumbersAdded = 0;
	
	private String[] numbers;
	/**
	 * Keys are raw number strings exactly as the call log or SMS address gives them, so
	 * differently written forms of one number become separate keys.
	 */
	private Hashtable<String, UnknownNumber> unknownNumbers;
	private NumberComparer comparer;
	/**
	 * One flag per index of numbers, all false until SetAdded marks one.
	 */
	private boolean[] added;
	private ArrayList<Contact> addedContacts = new ArrayList<Contact>();
	
	/**
	 * Loads each country's countrycode into the comparer's prefix tree, so ContainsNumber can
	 * accept a match that differs only by a leading country code.
	 */
	private void ParsePrefixes(List<XMLParser.Country> countries)
	{
		for (int j = 0; j < countries.size(); j++)
		{
			comparer.AddPrefix(countries.get(j).countrycode);
		}
	}
	
	public void GetUnknownNumbers()
	{
		InternalData.contactLoader.reset();
		String[] phones = InternalData.contactLoader.loadAllPhones();
		// The comparer must exist before the call and message scans, which test every number
		// against it.
		comparer = new NumberComparer(phones);
		ParsePrefixes(InternalData.countries);
		// Calls must be read before messages, because GetUnknownCalls creates the table and zeroes
		// the count that GetUnknownMessages then adds to.
		GetUnknownCalls();
		GetUnknownMessages();
		
		// Hashtable key order is not defined, so this array is what ties each index to a number
		// for every later getter.
		numbers = unknownNumbers.keySet().toArray(new String[0]);
		for (int i = 0; i < numbers.length; i++)
		{
			// Sorting after both scans interleaves call and message events by date, since each
			// source only appends its own rows.
			unknownNumbers.get(numbers[i]).Sort();
		}
		added = new boolean[unknownNumbersCount];
	}
	
	/**
	 * Builds one inflated row per event of the indexed number, in sorted order. It returns null
	 * for an out-of-range index, and also before GetUnknownNumbers has run, since the count is
	 * still zero then.
	 */
	public LinearLayout[] GetUnknownNumberEvents(int unknownNumberIndex)
	{
		LinearLayout[] listItemsArray;
		
		if (unknownNumberIndex >= 0 && unknownNumberIndex < unknownNumbersCount)
		{
			UnknownNumber un = unknownNumbers.get(numbers[unknownNumberIndex]);
			listItemsArray = new LinearLayout[un.events.size()];
			for (int i = 0; i < un.events.size(); i++)
			{
				listItemsArray[i] = GetLayoutEvent(un.events.get(i));
			}
		}
		else
		{
			listItemsArray = null;
		}
		return listItemsArray;
	}
	
	private LinearLayout GetLayoutEvent(UnknownNumberEvent ev)
	{
		LinearLayout llChild;
		// Inflated with no parent, so the caller must add the row to a container itself. Call
		// events carry null text, so their text view gets null.
		llChild = (LinearLayout) InternalData.layoutInflater.inflate(R.layout.opt_unresolvednumbers_item, null);
		((TextView) llChild.findViewById(R.id.opt_unresolvednumbers_item_type)).setText(ev.GetNumberType());
		((TextView) llChild.findViewById(R.id.opt_unresolvednumbers_item_date)).setText(ev.date.toLocaleString());
		((TextView) llChild.findViewById(R.id.opt_unresolvednumbers_item_text)).setText(ev.text);
		return llChild;
	}
	
	public boolean GetAdded(int index)
	{
		if (index >= 0 && index < unknownNumbersCount)
		{
			return added[index];
		}
		else
		{
			// An out-of-range index reports as already added.
			return true;
		}
	}
	
	public void SetAdded(int index)
	{
		if (index >= 0 && index < unknownNumbersCount)
		{
			added[index] = true;
		}
	}
	
	public String GetNumber(int index)
	{
		if (index >= 0 && index < unknownNumbersCount)
		{
			return numbers[index];
		}
		else
		{
			// Returns an empty string, not null, for a bad index.
			return "";
		}
	}
	
	public UnknownNumber GetUnknownNumber(int index)
	{
		if (index >= 0 && index < unknownNumbersCount)
		{
			return unknownNumbers.get(numbers[index]);
		}
		else
		{
			return null;
		}
	}
	
	public void AddContact(Contact cont)
	{
		addedContacts.add(cont);
	}
	
	/**
	 * Builds a new array with the old contacts first, in their order, followed by the collected
	 * ones in the order AddContact received them, and then replaces intDat.mContacts. For example,
	 * 3 old contacts and 2 added give 5 entries, with the added ones at 3 and 4. With none
	 * collected, the array is left as is.
	 */
	public void AddNewContactsToPublic(InternalData intDat)
	{
		unknownNumbersAdded = addedContacts.size();
		if (unknownNumbersAdded == 0) return;
		Contact[] mNewContacts = new Contact[intDat.mContacts.length + unknownNumbersAdded];
		int i;
		for (i = 0; i < intDat.mContacts.length; i++)
		{
			mNewContacts[i] = intDat.mContacts[i];
		}
		int offset = intDat.mContacts.length;
		for (i = 0; i < unknownNumbersAdded; i++)
		{
			mNewContacts[offset + i] = addedContacts.get(i);
		}
		intDat.mContacts = mNewContacts;
	}
	
	private class NumberComparer
	{
		/**
		 * Every stored contact phone; each call or message number is compared against all of them.
		 */
		String[] numbers;
		// reversed-digit tree of country prefixes
		private Node rootPrefix;
		
		public NumberComparer(String[] numbs)
		{
			numbers = numbs;
			rootPrefix = new Node();
		}
		
		/**
		 * Inserts the prefix last character first and marks the node reached by its first
		 * character as an end. For example, adding "420" creates the path 0, 2, 4.
		 */
		public void AddPrefix(String prefix)
		{
			char[] characters = prefix.toCharArray();
			Node tmp = rootPrefix;
			for (int i = characters.length - 1; i >= 0; i--)
			{
				if (!tmp.sons.containsKey(characters[i]))
				{
					tmp.sons.put(characters[i], new Node());
				}
				tmp = tmp.sons.get(characters[i]);
			}
			tmp.end = true;
		}
		
		/**
		 * True if any stored phone equals the number ignoring case, or if one of the two ends with
		 * the other and the leading leftover is exactly an added prefix. With "420" added, stored
		 * "420123456" and number "123456" leave rest "420", which matches. Stored "9123456" leaves
		 * "9", which fails unless "9" was added. The scan is linear over all phones for every
		 * number checked.
		 */
		public boolean ContainsNumber(String number)
		{
			for (int i = 0; i < numbers.length; i++)
			{
				if (numbers[i].equalsIgnoreCase(number)) return true;
				if (numbers[i].endsWith(number))
				{
					String rest = numbers[i].substring(0, numbers[i].length() - number.length());
					if (ContainsPrefix(rest)) return true;
				}
				if (number.endsWith(numbers[i]))
				{
					String rest = number.substring(0, number.length() - numbers[i].length());
					if (ContainsPrefix(rest)) return true;
				}
			}
			return false;
		}
		
		/**
		 * Walks the rest from its last character, the same order AddPrefix used, so it succeeds
		 * only when rest equals a whole added prefix. With only "420" added, "20" ends on a node
		 * without end and fails. An empty rest succeeds only if an empty prefix was added.
		 */
		public boolean ContainsPrefix(String rest)
		{
			char[] character = rest.toCharArray();
			Node tmp = rootPrefix;
			for (int i = character.length - 1; i >= 0; i--)
			{
				if (!tmp.sons.containsKey(character[i])) return false;
				tmp = tmp.sons.get(character[i]);
			}
			if (tmp.end) return true;
			return false;
		}
		
		private class Node
		{
			public Hashtable<Character, Node> sons = new Hashtable<Character, Node>();
			public boolean end = false;
		};
	};
	
	private class UnknownNumberEvent implements Comparable<UnknownNumberEvent>
	{
		static final byte TYPE_CALL_FROM = 1;
		static final byte TYPE_CALL_TO = 2;
		static final byte TYPE_CALL_MISS = 3;
		static final byte TYPE_SMS_FROM = 4;
		static final byte TYPE_SMS_TO = 5;
		
		public byte type;
		public Date date;
		public String text;
		
		/**
		 * Any type other than the five constants yields the unknown label, such as the 0 kept by a
		 * call type that none of GetUnknownCalls' branches maps.
		 */
		public String GetNumberType()
		{
			if (type == TYPE_CALL_FROM) return Resources.getString(R.string.opt_screentext_unresolved_callfrom);
			else if (type == TYPE_CALL_TO) return Resources.getString(R.string.opt_screentext_unresolved_callto);
			else if (type == TYPE_CALL_MISS) return Resources.getString(R.string.opt_screentext_unresolved_callmiss);
			else if (type == TYPE_SMS_FROM) return Resources.getString(R.string.opt_screentext_unresolved_smsfrom);
			else if (type == TYPE_SMS_TO) return Resources.getString(R.string.opt_screentext_unresolved_smsto);
			else return Resources.getString(R.string.opt_screentext_unresolved_unknown);
		}
		
		// newest first
		@Override
		public int compareTo(UnknownNumberEvent other)
		{
			return other.date.compareTo(date);
		}
	}
	
	public class UnknownNumber
	{
		public ArrayList<UnknownNumberEvent> events = new ArrayList<UnknownNumberEvent>();
		
		public void AddEvent(UnknownNumberEvent ev)
		{
			events.add(ev);
		}
		
		public void Sort()
		{
			Collections.sort(events);
		}
	}
	
	/**
	 * Recreates the table and zeroes the count before querying, so an empty call log still leaves
	 * an empty table for GetUnknownMessages. Rows whose number the comparer recognises are
	 * skipped; continue inside the do-while still reaches moveToNext.
	 */
	private void GetUnknownCalls()
	{
		unknownNumbers = new Hashtable<String, UnknownNumber>();
		unknownNumbersCount = 0;
		String[] strFields = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE};
		String strOrder = CallLog.Calls.DATE + " DESC";
		Cursor mCallCursor = Resources.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
		if (!mCallCursor.moveToFirst())
		{
			mCallCursor.close();
			return;
		}
		int iNumber = mCallCursor.getColumnIndex(CallLog.Calls.NUMBER);
		int iType = mCallCursor.getColumnIndex(CallLog.Calls.TYPE);
		int iDate = mCallCursor.getColumnIndex(CallLog.Calls.DATE);
		String cNumber, cDate;
		int cType;
		do
		{
			cNumber = mCallCursor.getString(iNumber);
			cType = mCallCursor.getInt(iType);
			cDate = mCallCursor.getString(iDate);
			// DATE is read as text and parsed as epoch milliseconds.
			Date dDate = new Date(Long.valueOf(cDate).longValue());
			if (comparer.ContainsNumber(cNumber)) continue;
			UnknownNumberEvent ev = new UnknownNumberEvent();
			ev.date = dDate;
			ev.text = null;
			// Incoming, outgoing and missed map to the call constants; any other call type keeps
			// type 0.
			if (cType == CallLog.Calls.INCOMING_TYPE)
			{
				ev.type = UnknownNumberEvent.TYPE_CALL_FROM;
			}
			else if (cType == CallLog.Calls.OUTGOING_TYPE)
			{
				ev.type = UnknownNumberEvent.TYPE_CALL_TO;
			}
			else if (cType == CallLog.Calls.MISSED_TYPE)
			{
				ev.type = UnknownNumberEvent.TYPE_CALL_MISS;
			}
			if (!unknownNumbers.containsKey(cNumber))
			{
				UnknownNumber un = new UnknownNumber();
				un.AddEvent(ev);
				unknownNumbers.put(cNumber, un);
				unknownNumbersCount++;
			}
			else
			{
				unknownNumbers.get(cNumber).AddEvent(ev);
			}
		}
		while (mCallCursor.moveToNext());
		mCallCursor.close();
	}
	
	/**
	 * Reads the inbox as received messages and the sent folder as sent ones, both through the same
	 * row handler, and closes each cursor after use.
	 */
	private void GetUnknownMessages()
	{
		String strOrder;
		Cursor mSMSCursor;
		strOrder = CallLog.Calls.DATE + " DESC";
		mSMSCursor = Resources.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, strOrder);
		GetUnknownMessagesProcessCursor(mSMSCursor, UnknownNumberEvent.TYPE_SMS_FROM);
		mSMSCursor.close();
		mSMSCursor = Resources.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, strOrder);
		GetUnknownMessagesProcessCursor(mSMSCursor, UnknownNumberEvent.TYPE_SMS_TO);
		mSMSCursor.close();
	}
	
	/**
	 * An empty cursor adds nothing. A number already keyed by a call only gains events here, so a
	 * number seen in both calls and messages counts once.
	 */
	private void GetUnknownMessagesProcessCursor(Cursor mSMSCursor, byte type)
	{
		if (mSMSCursor.moveToFirst())
		{
			int addressCol = mSMSCursor.getColumnIndex("address");
			int dateCol = mSMSCursor.getColumnIndex("date");
			int bodyCol = mSMSCursor.getColumnIndex("body");
			String cAddress, cDate, cBody;
			do
			{
				cAddress = mSMSCursor.getString(addressCol);
				
				// Known senders are skipped before their date and body are read.
				if (comparer.ContainsNumber(cAddress)) continue;
				cDate = mSMSCursor.getString(dateCol);
				Date dDate = new Date(Long.valueOf(cDate).longValue());
				cBody = mSMSCursor.getString(bodyCol);
				
				UnknownNumberEvent ev = new UnknownNumberEvent();
				ev.date = dDate;
				ev.text = cBody;
				ev.type = type;
				if (!unknownNumbers.containsKey(cAddress))
				{
					UnknownNumber un = new UnknownNumber();
					un.AddEvent(ev);
					unknownNumbers.put(cAddress, un);
					unknownNumbersCount++;
				}
				else
				{
					unknownNumbers.get(cAddress).AddEvent(ev);
				}
			}
			while (mSMSCursor.moveToNext());
		}
	}
};
