package com.ibm.arcs.basic;

/*******************************************************************
 * Plugin Id for ARCS Basic Plugin.
 */
public final class ArcsBasicPlugin {
	
	/**
	 * Identifier string for this plugin; it matches the package name.
	 */
	public static final String PLUGIN_ID = "com.ibm.arcs.basic";

}
