/*
 * Builds a ContactLoaderV2 for the given context, and returns null if the class lookup or its
 * constructor throws.
 */
package com.privino.optimizer;

import android.content.Context;

class ContactLoaderFactory{
	static ContactLoader create( Context iContext ){
		ContactLoader lCL = null;
		try{
			Class.forName ("com.privino.optimizer.ContactLoaderV2");
			lCL = new ContactLoaderV2( iContext );
		}catch(	Exception e	){}
		
		return lCL;
	}
}
