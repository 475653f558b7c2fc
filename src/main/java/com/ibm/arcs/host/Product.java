/*
 * Lets a product say whether it can be installed on a given host.
 */
package com.ibm.arcs.host;

public interface Product {

	boolean isInstallable(Host host);
}
