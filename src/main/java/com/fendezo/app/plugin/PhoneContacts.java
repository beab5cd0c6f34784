/*
 * Reads the device's phone contacts for the native side and replies through GTApp's JNI result
 * calls. "ChkAuth" replies success at once. "List" runs ListContacts, which queries phone-number
 * rows on a background thread, groups them by contact id into User objects and returns a list of
 * maps with "contactName" and "phoneList". The m_bRunning flag keeps to one scan at a time: a
 * request during a scan gets error code 0, and a scan that throws gets error code 1 with the
 * exception message.
 */
package com.fendezo.app.plugin;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fendezo.app.GTApp;
import com.fendezo.app.IGTModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhoneContacts  implements IGTModule{
	
	private static final String SURI = "content://icc/adn"; 
	private volatile boolean m_bRunning;  //scan in progress
	
	/**
	 * Holds one contact's name and all its numbers; toData leaves out the id, so the reply carries
	 * only name and number list.
	 */
	class User {
		public String _contactId;
		public String _contactName;
		public List<String> _phoneList;
		
		public User(String contactId,String contactName){
			_contactId = contactId;
			_contactName = contactName;
			_phoneList = new ArrayList<String>();
		}
		
		public HashMap<String,Object> toData(){
			HashMap<String,Object> node = new HashMap<String, Object>();
			node.put("contactName", _contactName);
			node.put("phoneList", _phoneList);
			return node;
		}
	}
	
	public PhoneContacts() {
		GTApp.getInstance().RegModule("PhoneContacts", this);
	}

	@Override
	public void onJniEvent(Long sessionid, String evename, Map<String, Object> agv) {
		if(evename.equals("ChkAuth")){
			ChkAuth(sessionid);
		}
		else if(evename.equals("List")){
			ListContacts(sessionid);
		}
	}

	@Override
	public void onJavaEvent(String evename, Bundle agv) {
		
	}
	
	@Override
	public void onAppResume() {
	}

	@Override
	public void onAppPause() {
	}

	@Override
	public void onAppDestroy() {
	}
	

	/**
	 * Replies success with no data and no query.
	 */
	private void ChkAuth(Long sessionid){
		GTApp.JniCallRetOk(sessionid, null);
	}
	
	/**
	 * check contact person phone number list.
	 */
	private List<String> ListPhoneNum(ContentResolver resolver,String contactId){
		List<String> phoneList = new ArrayList<String>();
		Cursor phone = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		// The column index is looked up only when rows exist; with none the loop body never runs,
		// so the default 0 is never read.
		int nPhoneIdx = 0;
		if (phone.getCount() > 0) {
			nPhoneIdx = phone.getColumnIndex(Phone.NUMBER);
		}

		while (phone.moveToNext()) {
			String phoneNumber = phone.getString(nPhoneIdx);
			phoneList.add(phoneNumber);
		}
		phone.close();
		return phoneList;
	}
	
	
	public void ListContacts(final Long sessionid){
		// The volatile flag is set here on the calling thread and cleared by the worker, so a call
		// made during a scan gets error code 0 instead of starting a second thread.
		if(m_bRunning){
			GTApp.JniCallRetErr(sessionid, 0, "\u6b63\u5728\u626b\u63cf\u4e2d", null);
		}
		else{
			m_bRunning = true;
			new Thread(){
				public void run() {
					try {
						HashMap<String,User> ulist = new HashMap<String,User>();
						ContentResolver resolver = GTApp.getInstance().getApplication().getContentResolver();
						final String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,Phone.CONTACT_ID };
						Cursor cursor = resolver.query(Phone.CONTENT_URI, projection, null, null, null);
						if (cursor != null) {
							int contactIdIdx = cursor.getColumnIndex(Phone.CONTACT_ID); 
							// Falls back to the row id column when the contact id column is
							// absent, so rows are then grouped per phone row rather than per
							// contact.
							if (contactIdIdx == -1) {
								contactIdIdx = cursor.getColumnIndex(Phone._ID); 
							}
							int contactNameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
							int phoneIdx = cursor.getColumnIndex(Phone.NUMBER);

							try {
								while (cursor.moveToNext()) {
									String contactId = cursor.getString(contactIdIdx);
									String contactName = cursor.getString(contactNameIdx);
									String phone = cursor.getString(phoneIdx);
							
									// A contact with several numbers spans several rows with the
									// same id; the first row's name is kept and each number
									// appended, e.g. two rows for id "7" give one User with two
									// numbers.
									User usr = ulist.get(contactId);
									if(usr == null){
										usr = new User(contactId,contactName);
										ulist.put(contactId,usr);
									}
									usr._phoneList.add(phone);
								}
							} finally {
								cursor.close();
							}
						}
					
						List<Object> retAgv = new ArrayList<Object>();
						// HashMap iteration order is unspecified, so contacts come back in no
						// fixed order.
						Iterator<Map.Entry<String, User>> iter = ulist.entrySet().iterator();
					    while(iter.hasNext()){
					    	Map.Entry<String, User> it = iter.next();
					    	retAgv.add(it.getValue().toData());
					    }
					    // A null cursor still reaches here and replies with an empty list.
					    GTApp.JniCallRetOk(sessionid, retAgv);
					} catch (Exception e) {
						// e.g. no permission to read contacts
						GTApp.JniCallRetErr(sessionid, 1, String.valueOf(e.getMessage()), null);
					} finally {
						// Reset after the reply or the error, so a later listing can run.
						m_bRunning = false;
					}
				};
			}.start();
		}
	}
}
