/*
 * Reads raw contacts from the Android contacts provider one at a time, builds Contact objects from
 * them, and works out which accounts hold contacts and which can take new ones. The constructor
 * opens one cursor over non-deleted raw contacts, and loadNext, loadNextForDisplayName,
 * getUsedAccounts and reset all share and move it. Each load returns the first row that matches
 * the account filter, then advances past it. When records are wanted, loadNext queries the data
 * table for that raw contact and hands each row to a process method chosen by its MIME type. The
 * data column indexes are read once in the constructor and reused for every per-contact query.
 */
package com.privino.optimizer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.telephony.TelephonyManager;

import com.privino.optimizer.common.baseitem.BaseAddress;
import com.privino.optimizer.common.baseitem.BaseEmail;
import com.privino.optimizer.common.baseitem.BaseIM;
import com.privino.optimizer.common.baseitem.BaseOrganization;
import com.privino.optimizer.common.baseitem.BasePhone;
import com.privino.optimizer.common.baseitem.BaseRelative;
import com.privino.optimizer.common.baseitem.BaseWebsite;
import com.privino.optimizer.common.baseitem.Contact;

import java.util.ArrayList;

public class ContactLoaderV2 implements ContactLoader {

	/**
	 * Shared cursor over raw contacts whose deleted column is 0; loadNext, loadNextForDisplayName,
	 * getUsedAccounts and reset all move it, so their calls interleave on one position.
	 */
	private Cursor mCursor;
	/**
	 * True once the cursor has moved past its last row; the load methods then return null until
	 * reset rewinds it.
	 */
	private boolean mIsFinished;
	/**
	 * When null, every raw contact is returned; otherwise rows whose account name and type do not
	 * match it are skipped.
	 */
	private MigAccount mFilterAccount;
	/**
	 * Kept for AccountManager, PackageManager, the telephony service and the content resolver used
	 * by the account methods.
	 */
	private Context mContext;
	
	/**
	 * The data URI serves both the index lookup in the constructor and each per-contact query,
	 * which is why the indexes read once stay valid.
	 */
	private static final String URI_RAWCONTACTS = "content://com.android.contacts/raw_contacts";
	private static final String URI_DATA = "content://com.android.contacts/data";
	private static final String COLUMN_ACCOUNT_NAME = "account_name";
	private static final String COLUMN_ACCOUNT_TYPE = "account_type";
	private static final String COLUMN_ID = "_ID";
	private static final String COLUMN_DISPLAY_NAME = "display_name";
	
	/**
	 * loadNext compares each data row's mimetype column against these values to choose a process
	 * method; rows with any other type are ignored.
	 */
	private static final String MIME_RELATIVE = "vnd.android.cursor.item/relation";
	private static final String MIME_PHONE_V2 = "vnd.android.cursor.item/phone_v2";
	private static final String MIME_NICKNAME = "vnd.android.cursor.item/nickname";
	private static final String MIME_NOTE = "vnd.android.cursor.item/note";
	private static final String MIME_NAME = "vnd.android.cursor.item/name";
	private static final String MIME_IM = "vnd.android.cursor.item/im";
	private static final String MIME_ORGANIZATION = "vnd.android.cursor.item/organization";
	private static final String MIME_EVENT = "vnd.android.cursor.item/contact_event";
	private static final String MIME_EMAIL_V2 = "vnd.android.cursor.item/email_v2";
	private static final String MIME_ADDRESS_V2 = "vnd.android.cursor.item/postal-address_v2";
	private static final String MIME_WEBSITE = "vnd.android.cursor.item/website";
	
	
	
	
	public ContactLoaderV2( Context iContext ) throws Exception
	{
		mContext = iContext;
		ContentResolver jCR = Resources.getContentResolver();
		// Only rows with deleted equal to 0 are read, so raw contacts marked for deletion never
		// reach the loaders.
		mCursor = jCR.query( Uri.parse(URI_RAWCONTACTS), new String[] {}, "deleted=?", new String[]{"0"}, "" );
		// The exception reaches ContactLoaderFactory, which swallows it and returns null.
		if( mCursor==null )
			throw new Exception( "Cannot resolve content" );
		
		// An empty result marks the loader finished at once; the column indexes then stay at 0,
		// but every load method returns null before reading them.
		if(mCursor.moveToFirst() ==false)
			mIsFinished = true;
		else
		{
			//initialize indexes
			mIdxID = mCursor.getColumnIndex( COLUMN_ID );
			mIdxAccountName = mCursor.getColumnIndex( COLUMN_ACCOUNT_NAME );
			mIdxAccountType = mCursor.getColumnIndex( COLUMN_ACCOUNT_TYPE );
			mIdxDisplayName = mCursor.getColumnIndex( COLUMN_DISPLAY_NAME );			
			
			// An unfiltered data query is opened only to read column positions; the per-contact
			// queries use the same URI and projection, so these indexes hold for them too.
			Cursor jCheck = jCR.query( Uri.parse(URI_DATA), new String[] {}, "", null, "" );
			try{
				mIdxMimeType = jCheck.getColumnIndex( "mimetype" );
				mIdxData01 = jCheck.getColumnIndex( "data1" );
				mIdxData02 = jCheck.getColumnIndex( "data2" );
				mIdxData03 = jCheck.getColumnIndex( "data3" );
				mIdxData04 = jCheck.getColumnIndex( "data4" );
				mIdxData05 = jCheck.getColumnIndex( "data5" );
				mIdxData06 = jCheck.getColumnIndex( "data6" );
				mIdxData07 = jCheck.getColumnIndex( "data7" );
				mIdxData08 = jCheck.getColumnIndex( "data8" );
				mIdxData09 = jCheck.getColumnIndex( "data9" );
				mIdxData10 = jCheck.getColumnIndex( "data10" );
				
			}finally{
				// Closed straight away because only its column layout was needed.
				jCheck.close();
			}
			
		}
	}
	
	public int getCount() throws Exception {
		// Counts every non-deleted raw contact and ignores the account filter, so it can exceed
		// the number of contacts loadNext will return.
		return mCursor.getCount();
	}
	
	public Contact loadNext() {	
		return loadNext( true );
	}
	
	/**
	 * Lighter variant of loadNext that yields only the display name of the next raw contact
	 * matching the filter; when that column is null it yields the opt_text_empty string wrapped in
	 * angle brackets instead.
	 */
	public String loadNextForDisplayName(){
		if( mIsFinished )
			return null;
		String jResult = "<" + Resources.getString (R.string.opt_text_empty) + ">";
		try{
			// Skips rows of other accounts; reaching the end while skipping returns null.
			while( true ){
				String jAccountName = mCursor.getString( mIdxAccountName );
				String jAccountType = mCursor.getString( mIdxAccountType );
				if( mFilterAccount==null || mFilterAccount.equals( jAccountName, jAccountType ) ){
								
					if( mCursor.getString( mIdxDisplayName )!=null )
						jResult = mCursor.getString( mIdxDisplayName );
					break;
					
				}else{
					mIsFinished = mCursor.moveToNext()==false;
					if( mIsFinished )
						return null;
				}
			}
		}finally{
			// Moves past the row just read, so the next call starts at the following raw contact.
			mIsFinished = mCursor.moveToNext()==false;
		}
		return jResult;
	}
	
	/**
	 * Returns the next raw contact matching the filter, or null when none remain. The ID and
	 * account are copied from the cursor. With iIncludeRecords false only those three fields are
	 * filled, which lets getUsedAccounts count accounts without querying the data table.
	 */
	public Contact loadNext(boolean iIncludeRecords) {
		if( mIsFinished )
			return null;
		Contact jResult;
		try{
			while( true ){
				String jAccountName = mCursor.getString( mIdxAccountName );
				String jAccountType = mCursor.getString( mIdxAccountType );
				if( mFilterAccount==null || mFilterAccount.equals( jAccountName, jAccountType ) ){
								
					jResult = new Contact();
					jResult.id = mCursor.getLong( mIdxID );
					jResult.mAccountName = jAccountName;
					jResult.mAccountType = jAccountType;
					
					if( iIncludeRecords ){
						ContentResolver jCR = Resources.getContentResolver();
						// One data query runs per raw contact, keyed by raw_contact_id, and the
						// column indexes read in the constructor are applied to it.
						Cursor jCheck = jCR.query( Uri.parse(URI_DATA), new String[] {}, "raw_contact_id=?", new String[]{Long.toString( jResult.id )}, "" );
						try{
							// A raw contact without data rows is returned here. The finally blocks
							// still close this cursor and advance the main one, but the contact
							// skips the empty-contact check below.
							if( jCheck.moveToFirst()==false )
								return jResult;
	
							// Rows are handled in the order the provider returns them;
							// single-value kinds such as name, note, nickname and events keep
							// whatever the last matching row wrote.
							do{						
								String lMimeType = jCheck.getString( mIdxMimeType );
								if( lMimeType.equals( MIME_NAME ) ){
									processName( jCheck, jResult );
									
								}else if( lMimeType.equals( MIME_PHONE_V2 ) ){
									processPhoneV2( jCheck, jResult );
									
								}else if( lMimeType.equals( MIME_EMAIL_V2 ) ){
									processEmailV2( jCheck, jResult );
									
								}else if( lMimeType.equals( MIME_ADDRESS_V2 ) ){
									processAddressV2( jCheck, jResult );
									
								}else if( lMimeType.equals( MIME_NOTE ) ){
									processNote( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_ORGANIZATION ) ){
									processOrganization( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_NICKNAME ) ){
									processNickname( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_WEBSITE ) ){
									processWebsite( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_RELATIVE ) ){
									processRelative( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_EVENT ) ){
									processEvent( jCheck, jResult );
											
								}else if( lMimeType.equals( MIME_IM ) ){
									processIM( jCheck, jResult );								
								}
								
							}while( jCheck.moveToNext() );
							
						}finally{
							jCheck.close();
						}
					}
					break;
					
				}else{
					mIsFinished = mCursor.moveToNext()==false;
					if( mIsFinished )
						return null;
				}
			}
		}finally{
			// Runs on every exit path, including the early return and exceptions, so the row just
			// handled is never returned twice.
			mIsFinished = mCursor.moveToNext()==false;
		}
		
		// A contact is flagged deleted when it has no addresses, emails, IMs, organizations,
		// phones, relatives or websites, and CommonMethods.IsEmpty holds for its anniversary,
		// birthday, notes and the corrected first, last and middle names. For example, a contact
		// with only a nickname and a display name is flagged, because neither field is checked.
		if( iIncludeRecords ){
			int mCount = jResult.mAddresses.size (); 
			mCount += jResult.mEmails.size ();
			mCount += jResult.mIMs.size ();
			mCount += jResult.mOrganizations.size ();
			mCount += jResult.mPhones.size ();
			mCount += jResult.mRelatives.size ();
			mCount += jResult.mWebsites.size ();
			
			if(mCount==0 && 
				CommonMethods.IsEmpty(jResult.mAnniversary) && 
				CommonMethods.IsEmpty(jResult.mBirthday) && 
				CommonMethods.IsEmpty(jResult.notes) && 
				CommonMethods.IsEmpty(jResult.mFirstNameX) && 
				CommonMethods.IsEmpty(jResult.mLastNameX) && 
				CommonMethods.IsEmpty(jResult.mMiddleNameX)
			)
				jResult.deleted=true;			
		}
			
		jResult.getItemsCount();
		return jResult;
	}
	
	/**
	 * Lists every phone number in the phone data table, independent of the shared cursor and the
	 * account filter; duplicates are kept, and an empty table yields an empty array.
	 */
	public String[] loadAllPhones(){
        ArrayList<String> jIDs = new ArrayList<String>();
        Cursor phones = Resources.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        			new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER} , 
            null, null, null);      
        int phoneindex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);     
        
        while (phones.moveToNext()) 
        {           
           jIDs.add (phones.getString(phoneindex));       
        } 
        phones.close();
        return jIDs.toArray( new String[]{} );
	}	

	/**
	 * mIdxData01 to mIdxData10 point at columns data1 to data10 of the data table, and all the
	 * process methods share them.
	 */
	private int mIdxAccountName;
	private int mIdxAccountType;
	private int mIdxID;
	private int mIdxDisplayName;	
	private int mIdxMimeType;
	private int mIdxData01;
	private int mIdxData02;
	private int mIdxData03;
	private int mIdxData04;
	private int mIdxData05;
	private int mIdxData06;
	private int mIdxData07;
	private int mIdxData08;
	private int mIdxData09;
	private int mIdxData10;
	
	/**
	 * Maps data1 to the display name, data2 to the first name, data3 to the last name, data4 to
	 * the prefix, data5 to the middle name and data6 to the suffix. Each X field is set through
	 * Resources.CorrectString only when its part is non-null; otherwise it keeps its prior value.
	 */
	private void processName( Cursor iCursor, Contact iContact ){
		
		iContact.displayName = iCursor.getString( mIdxData01 );
		if( iContact.displayName!=null )
			iContact.displayNameX = Resources.CorrectString (iContact.displayName);
		iContact.mFirstName = iCursor.getString( mIdxData02 );
		if( iContact.mFirstName!=null )
			iContact.mFirstNameX = Resources.CorrectString (iContact.mFirstName);
		iContact.mLastName = iCursor.getString( mIdxData03 );
		if( iContact.mLastName!=null )
			iContact.mLastNameX = Resources.CorrectString (iContact.mLastName);
		iContact.mNamePrefix = iCursor.getString( mIdxData04 );
		iContact.mMiddleName = iCursor.getString( mIdxData05 );
		if( iContact.mMiddleName!=null )
			iContact.mMiddleNameX = Resources.CorrectString (iContact.mMiddleName);
		iContact.mNameSuffix = iCursor.getString( mIdxData06 );
		
	}
	
	private void processPhoneV2( Cursor iCursor, Contact iContact ){
		BasePhone lPH = new BasePhone();		
		lPH.number = iCursor.getString( mIdxData01 );
		// Keeps the raw number alongside the two reduced forms that Resources.RemoveNonDigit and
		// RemoveNonDigitExtended return.
		lPH.numberNorm = Resources.RemoveNonDigit (lPH.number);
		lPH.numberSimpl = Resources.RemoveNonDigitExtended (lPH.number);
		// data2 holds the phone type. A custom type also stores the data3 label, the listed types
		// are copied as they are, and any other value becomes 100.
		switch( iCursor.getInt( mIdxData02 ) ){
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
			lPH.type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
			lPH.label = iCursor.getString( mIdxData03 );
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			lPH.type = iCursor.getInt( mIdxData02 );
			break;
		default: lPH.type = 100; //unknown type
		}
		
		iContact.mPhones.add( lPH );
	}
	
	private void processEmailV2( Cursor iCursor, Contact iContact ){
		BaseEmail lEM = new BaseEmail();
		lEM.data = iCursor.getString( mIdxData01 );
		// A custom type keeps the data3 label; home, work, other and mobile are copied; any other
		// type falls back to TYPE_OTHER.
		switch( iCursor.getInt( mIdxData02 ) ){
		case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
			lEM.type = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			lEM.label = iCursor.getString( mIdxData03 );
			break;
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
		case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
		case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
		case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			lEM.type = iCursor.getInt( mIdxData02 );
			break;
		default: lEM.type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		}
		iContact.mEmails.add( lEM );
	}
	
	private void processAddressV2( Cursor iCursor, Contact iContact ){
		BaseAddress lAD = new BaseAddress();
		// Postal columns are read as data4 street, data5 PO box, data6 extension, data7 city,
		// data8 state, data9 zip and data10 country; data2 and data3 carry the type and label.
		lAD.mStreet = iCursor.getString( mIdxData04 );
		lAD.mPOBox = iCursor.getString( mIdxData05 );
		lAD.mCity = iCursor.getString( mIdxData07 );
		lAD.mState = iCursor.getString( mIdxData08 );
		lAD.mZip = iCursor.getString( mIdxData09 );
		lAD.mCountry = iCursor.getString( mIdxData10 );
		lAD.mAddressExtension = iCursor.getString( mIdxData06 );
		switch( iCursor.getInt( mIdxData02 ) ){
		case StructuredPostal.TYPE_CUSTOM:
			lAD.mType = StructuredPostal.TYPE_CUSTOM;
			lAD.mLabel = iCursor.getString( mIdxData03 );
			break;
		case StructuredPostal.TYPE_HOME:
		case StructuredPostal.TYPE_WORK:
		case StructuredPostal.TYPE_OTHER:
			lAD.mType = iCursor.getInt( mIdxData02 );
			break;
		default: lAD.mType = StructuredPostal.TYPE_OTHER;
		}
		iContact.mAddresses.add( lAD );
	}
	
	private void processNote( Cursor iCursor, Contact iContact ){
		// A second note row replaces the first rather than being appended.
		iContact.notes = iCursor.getString( mIdxData01 );
	}
	
	private void processOrganization( Cursor iCursor, Contact iContact ){
		BaseOrganization lOR = new BaseOrganization();
		// Reads the company from data1, the title from data4, the department from data5, the
		// person from data6 and the office location from data9. Only custom and work types
		// survive; every other type is stored as TYPE_OTHER.
		lOR.company = iCursor.getString( mIdxData01 );
		lOR.title = iCursor.getString( mIdxData04 );
		lOR.mDepartment = iCursor.getString( mIdxData05 );
		lOR.person = iCursor.getString( mIdxData06 );
		lOR.mOfficeLocation = iCursor.getString( mIdxData09 );
		switch( iCursor.getInt( mIdxData02 ) ){
		case Organization.TYPE_CUSTOM:
			lOR.type = Organization.TYPE_CUSTOM;
			lOR.label = iCursor.getString( mIdxData03 );
			break;
		case Organization.TYPE_WORK:
			lOR.type = Organization.TYPE_WORK;
			break;
		default: lOR.type = Organization.TYPE_OTHER;
		}
		iContact.mOrganizations.add( lOR );
	}
	
	private void processNickname( Cursor iCursor, Contact iContact ){
		iContact.mNickname = iCursor.getString( mIdxData01 );
	}
	
	private void processWebsite( Cursor iCursor, Contact iContact ){
		BaseWebsite lWE = new BaseWebsite();
		lWE.mURL = iCursor.getString( mIdxData01 );
		// A custom type keeps the data3 label, the six listed types are copied as bytes, and
		// anything else becomes TYPE_OTHER.
		switch( iCursor.getInt( mIdxData02 ) ){
		case Website.TYPE_CUSTOM:
			lWE.mType = Website.TYPE_CUSTOM;
			lWE.mLabel = iCursor.getString( mIdxData03 );
			break;
		case Website.TYPE_HOMEPAGE:
		case Website.TYPE_BLOG:
		case Website.TYPE_PROFILE:
		case Website.TYPE_HOME:
		case Website.TYPE_WORK:
		case Website.TYPE_FTP:
			lWE.mType = (byte)iCursor.getInt( mIdxData02 );
			break;
		default: lWE.mType = Website.TYPE_OTHER;
		}
		iContact.mWebsites.add( lWE );
	}
	
	private void processRelative( Cursor iCursor, Contact iContact ){
		BaseRelative lRL = new BaseRelative();
		lRL.mName = iCursor.getString( mIdxData01 );
		// A custom type keeps the data3 label, the fourteen named relations are copied, and
		// unlisted values become 30.
		switch( iCursor.getInt( mIdxData02 ) ){
		case Relation.TYPE_CUSTOM:
			lRL.mType = Relation.TYPE_CUSTOM;
			lRL.mLabel = iCursor.getString( mIdxData03 );
			break;
		case Relation.TYPE_ASSISTANT:
		case Relation.TYPE_BROTHER:
		case Relation.TYPE_CHILD:
		case Relation.TYPE_DOMESTIC_PARTNER:
		case Relation.TYPE_FATHER:
		case Relation.TYPE_FRIEND:
		case Relation.TYPE_MANAGER:
		case Relation.TYPE_MOTHER:
		case Relation.TYPE_PARENT:
		case Relation.TYPE_PARTNER:
		case Relation.TYPE_REFERRED_BY:
		case Relation.TYPE_RELATIVE:
		case Relation.TYPE_SISTER:
		case Relation.TYPE_SPOUSE:
			lRL.mType = (byte)iCursor.getInt( mIdxData02 );
			break;
		default: lRL.mType = 30; //unknown relation
		}
		iContact.mRelatives.add (lRL);
	}
	
	private void processEvent( Cursor iCursor, Contact iContact ){
		String lValue = iCursor.getString( mIdxData01 );
		// Only birthday and anniversary events are kept; other event types are dropped, and a
		// repeated type overwrites the earlier value.
		switch( iCursor.getInt( mIdxData02 ) ){
		case Event.TYPE_BIRTHDAY:
			iContact.mBirthday = lValue;
			break;
		case Event.TYPE_ANNIVERSARY:
			iContact.mAnniversary = lValue;
			break;
		}
	}
	
	private void processIM( Cursor iCursor, Contact iContact ){
		BaseIM lIM = new BaseIM();
		lIM.data = iCursor.getString( mIdxData01 );
		// data5 holds the protocol as text; a missing or non-numeric value makes parseInt throw,
		// which sets the protocol to 100.
		try{
			lIM.protocol = Integer.parseInt (iCursor.getString( mIdxData05 ));
		}catch(Exception e){
			lIM.protocol = 100;
		}
		// PROTOCOL_CUSTOM also reads the protocol name from data6, and values above
		// PROTOCOL_NETMEETING are folded into 100. For example, "99" ends as 100 while "5" stays
		// 5.
		if( lIM.protocol==Im.PROTOCOL_CUSTOM )
			lIM.customProtocol = iCursor.getString( mIdxData06 );
		else if( lIM.protocol>Im.PROTOCOL_NETMEETING )
			lIM.protocol = 100; //unknown protocol
		// A custom type keeps the data3 label, home and work are copied, and everything else
		// becomes TYPE_OTHER.
		switch( iCursor.getInt( mIdxData02 ) ){
		case Im.TYPE_CUSTOM:
			lIM.type = Im.TYPE_CUSTOM;
			lIM.label = iCursor.getString( mIdxData03 );
			break;
		case Im.TYPE_HOME:
		case Im.TYPE_WORK:
			lIM.type = iCursor.getInt( mIdxData02 );
			break;
		default: lIM.type = Im.TYPE_OTHER;
		}
		iContact.mIMs.add (lIM);
	}
	
	/**
	 * Takes effect on the next load call; passing null removes the filter.
	 */
	public void setSelectedAccount (MigAccount ipAccount) {
		mFilterAccount = ipAccount;
	}
	
	/**
	 * Walks all matching raw contacts without their data and counts how many belong to each
	 * distinct account name and type pair. It rewinds the shared cursor first and leaves it at the
	 * end, so reset must be called before loading contacts again. With a filter set, only that
	 * account is counted.
	 */
	public MigAccounts getUsedAccounts() {
		MigAccounts lResult = new MigAccounts();
		reset ();
		while(true){
			Contact lC = loadNext (false);
			if (lC==null) 
				break;
			
			boolean lFound = false;
			for(int i=0;i<lResult.size ();i++){
				if( lResult.get (i).equals (lC.mAccountName, lC.mAccountType) ){					
					lResult.get (i).count++;							
					lFound = true;
					break;
				}
			}
			
			// The first contact of an account adds an entry with count 1. For example, contacts in
			// accounts A, B, A give an entry for A with 2 and an entry for B with 1.
			if( lFound==false )
				lResult.add (lC.mAccountName, lC.mAccountType, 1);
		}
		
		AccountManager lAM = AccountManager.get (mContext);
		AuthenticatorDescription[] mAuthTypes = lAM.getAuthenticatorTypes ();
		PackageManager lPM = mContext.getPackageManager ();
		// Each entry whose type matches a labelled authenticator takes its label from that
		// authenticator's package; a later match overwrites an earlier one.
		for( MigAccount lMA : lResult )
			for( AuthenticatorDescription lDesc : mAuthTypes )
				if( lDesc.labelId!=0 )
					if( lDesc.type.equals (lMA.type) ){
						lMA.label = lPM.getText (lDesc.packageName, lDesc.labelId, null).toString ();
					}
		
		return lResult;
	}
	
	/**
	 * Collects the accounts that can take new contacts from two sources: first the account rows of
	 * the contacts settings table, then the AccountManager accounts that sync contacts. An
	 * AccountManager account is added only when no entry already has the same name and type key.
	 */
	public MigAccounts getWritableAccounts(){
		AccountManager lAM = AccountManager.get (mContext);
		AuthenticatorDescription[] mAuthTypes = lAM.getAuthenticatorTypes ();
		PackageManager lPM = mContext.getPackageManager ();
		SyncAdapterType[] mSyncAdapterTypes = ContentResolver.getSyncAdapterTypes ();
		
		
		MigAccounts jResult = new MigAccounts();
		ContentResolver jCR = mContext.getContentResolver ();
		
		final String COLUMN_DATA_SET = "data_set";
		
		// Reads the account name, the type and, when that column exists, the data set from each
		// contacts settings row.
		Cursor cur = jCR.query(ContactsContract.Settings.CONTENT_URI, new String[0], "",null, "");
		final int iAccNameColIdx = cur.getColumnIndex( COLUMN_ACCOUNT_NAME );
		final int iAccTypeColIdx = cur.getColumnIndex( COLUMN_ACCOUNT_TYPE );
		final int iAccDataSetColIdx = cur.getColumnIndex( COLUMN_DATA_SET );
		if( cur.moveToFirst() ){
			do{
				String lAccountName = cur.getString( iAccNameColIdx );
				String lAccountType = cur.getString( iAccTypeColIdx );
				if( lAccountType!=null && lAccountType.endsWith (".my_profile") )
					continue; //skip my profile
				
				String lAccountDataSet;
				// Providers without a data_set column give index -1; such rows are treated as
				// having an empty data set, so they are kept.
				if( iAccDataSetColIdx==-1 )
					lAccountDataSet = "";
				else
					lAccountDataSet = cur.getString( iAccDataSetColIdx );				
				if( lAccountDataSet!=null && lAccountDataSet.length ()>0 )
					continue; //skip dataset
				
				// Fallback label: a null type uses the account name, a type ending in .phone or
				// equal to the listed type gives Phone Memory, .sim or .sim2 gives SIM, and any
				// other type uses the account name.
				String lGuessLabel;				
				if( lAccountType==null )
					lGuessLabel = lAccountName;
				else if( lAccountType.endsWith (".phone") || lAccountType.equals ("com.htc.android.pcsc") )
					lGuessLabel = "Phone Memory";
				else if( lAccountType.endsWith (".sim") || lAccountType.endsWith (".sim2") )
					lGuessLabel = "SIM";
				else
					lGuessLabel = lAccountName;
							
				//if sim card is absent on current phone - skip it 
				if(lAccountType!=null && (lAccountType.endsWith (".sim") || lAccountType.endsWith (".sim2")) ) {
					try{
						// A SIM-type account is dropped when the SIM is not ready or when querying
						// the telephony service throws.
						TelephonyManager lTM = (TelephonyManager) mContext.getSystemService (Context.TELEPHONY_SERVICE);
						if( lTM.getSimState ()!=TelephonyManager.SIM_STATE_READY )
							continue;
					}catch(Exception e){continue;}
				}
				
				// A labelled authenticator for this type replaces the guess with its label
				// followed by the account name in brackets; for an account named work the result
				// is the label followed by (work).
				for( AuthenticatorDescription lDesc : mAuthTypes ){
					if( lDesc.labelId==0 )
						continue;
					
					if( lDesc.type.equals (lAccountType) ){
						lGuessLabel = lPM.getText (lDesc.packageName, lDesc.labelId, null).toString () + 
							(lAccountDataSet!=null && lAccountDataSet.length ()>0? " - "+lAccountDataSet: "") +
							" (" + lAccountName + ")";
					}
				}
				
				
				// A row counts as writable when no sync adapter is registered for its type. When
				// one is, only the first adapter with that type is consulted, and the row is
				// excluded if that adapter does not support uploading.
				boolean lCanCreate = true;
				for ( SyncAdapterType lSAT : mSyncAdapterTypes ) {
                    if ( lSAT.accountType.equals (lAccountType) ) {
                    	lCanCreate = lSAT.supportsUploading ();
                        break;
                    }  
                } 
				if( lCanCreate==false )
					continue;				
				
				MigAccount lMA = new MigAccount ();
				lMA.name = lAccountName;
				lMA.type = lAccountType;
				lMA.label = lGuessLabel;
				jResult.add (lMA);
			}while( cur.moveToNext() );
		}
		cur.close();
		
		Account[] mAccounts = lAM.getAccounts();
		for( Account lA : mAccounts ){
						
			String lGuessLabel = null;
			for( AuthenticatorDescription lDesc : mAuthTypes ){
				if( lDesc.labelId==0 )
					continue;
				
				if( lDesc.type.equals (lA.type) ){
					lGuessLabel = lPM.getText (lDesc.packageName, lDesc.labelId, null).toString ();
				}
			}			

			// The second source admits an account only when it is marked syncable for contacts and
			// a contacts sync adapter of its type both supports uploading and is user visible.
			if( ContentResolver.getIsSyncable (lA, ContactsContract.AUTHORITY)>0 ){
				boolean lCanCreate = false;
				for ( SyncAdapterType lSAT : mSyncAdapterTypes ) {
                    if ( lSAT.accountType.equals (lA.type) ) 
                    	if( lSAT.authority.equals( ContactsContract.AUTHORITY ) ){
                    		lCanCreate = lSAT.supportsUploading () & lSAT.isUserVisible ();
                    		break;
                    	}  
                } 
				
				if( lCanCreate ){
					// Looks up an existing entry by name, a colon and type; a new entry is added
					// only when nothing is found, and its label stays null if no labelled
					// authenticator matched.
					MigAccount lMA = jResult.getAccount( lA.name+":"+lA.type );
					if( lMA==null ){
						lMA = new MigAccount ();
						lMA.name = lA.name;
						lMA.type = lA.type;
						lMA.label = lGuessLabel;
						jResult.add (lMA);
					}
					
				}
			}
		}
		
		return jResult;
	}
	
	/**
	 * Tests each account by saving a contact with display name test into it and deleting it again;
	 * an account whose save or delete throws is removed from iResult. One Contact object is reused
	 * on every pass, so its account fields are overwritten for each entry.
	 */
	public void processWritableAccounts( MigAccounts iResult ) throws Exception{
		ContactSaverV2 lSaver = new ContactSaverV2();
		Contact jC = new Contact();
		jC.dirtyOverall = true;
		jC.displayName = "test";
		jC.dirty.set( Contact.DIRTY_DISPLAY_NAME );
		
		for( int i=0;i<iResult.size ();i++ ){
			boolean lEnabled = false;
			jC.mAccountName = iResult.get (i).name;
			jC.mAccountType = iResult.get (i).type;
			try{
				lSaver.save( jC );
				lSaver.deleteContact( jC );
				lEnabled = true;
			}catch(Exception e){
				lEnabled = false;
			}
			if( lEnabled==false ){
				// Stepping i back after a removal keeps the next entry from being skipped. For
				// example, removing index 1 of three moves the old index 2 to index 1, which is
				// examined next.
				iResult.mAccounts.remove (i);
				i--;
			}
		}
		
	}
	
	/**
	 * Removes only the first entry whose type matches the given string, and only when more than
	 * one account is listed, so a lone account is kept.
	 */
	public void processSIMAccount( MigAccounts iResult ){
		if( iResult.size ()>1 )
			for( int i=0;i<iResult.size (); i++){
				if( iResult.get (i).typeEquals( "vnd.sec.contact.sim" ) ){
					iResult.mAccounts.remove (i);
					return;
				}
		}
	}
	
	/**
	 * Adds the first used account with a null name and a null type to the writable list. Nothing
	 * is added when no used account lacks both, or when the writable list already has such an
	 * entry.
	 */
	public void processInternalMemoryAccount( MigAccounts iUsedAccounts, MigAccounts iWritableAccounts ){
		//try to include accounts without name and type in iWritableAccounts
		
		int lFoundAcc = -1;
		for( int i=0;i<iUsedAccounts.size (); i++ )
			if( iUsedAccounts.get(i).name==null && iUsedAccounts.get(i).type==null ){ 
				lFoundAcc = i;
				break;
			}
		
		if( lFoundAcc==-1 ) //no accounts without names in used account
			return;
		
		for(int j=0;j<iWritableAccounts.size (); j++){
			if( iWritableAccounts.get(j).name==null && iWritableAccounts.get(j).type==null )
				return; //if already exists - return
		}
		
		//not found - need to add
		iWritableAccounts.add( iUsedAccounts.get(lFoundAcc) );
	}

	/**
	 * Rewinds the shared cursor; an empty result marks the loader finished, so the loads return
	 * null.
	 */
	public void reset() {
		mIsFinished = mCursor.moveToFirst()==false;
		
	}

		
}
