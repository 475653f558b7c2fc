/*
 * Package-private holder for one mutable int field that starts at zero.
 */
package com.ibm.nosql.json.api;

class Counter
{
    Counter()
    {
        super();        
    }

	int queueCount_;
}
