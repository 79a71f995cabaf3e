/*
 * Contract for writing a Contact and for deleting contacts by an ID string and a type.
 */
package com.privino.optimizer;

import com.privino.optimizer.common.baseitem.Contact;

public interface ContactSaver {	
	void save( Contact iContact ) throws Exception;
	void delete( boolean iDeleteVoiceTags, String iContactIDString, String iRestrictType );
}
