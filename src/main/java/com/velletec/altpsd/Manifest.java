/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.velletec.altpsd;

public final class Manifest {
	public static final class permission {
    	
        public static final String C2D_MESSAGE="html.example.permission.C2D_MESSAGE";
    }
}
