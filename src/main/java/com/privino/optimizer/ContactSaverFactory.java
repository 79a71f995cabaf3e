/*
 * Builds a ContactSaverV2, and returns null when the class lookup or construction throws an
 * exception.
 */
package com.privino.optimizer;

class ContactSaverFactory {
	static ContactSaver create(){
		ContactSaver lSaver = null;		
		try{
			Class.forName ("com.privino.optimizer.ContactSaverV2");
			lSaver = new ContactSaverV2();
		}catch(	Exception e	){}
		return lSaver;
	}
	
	
}
