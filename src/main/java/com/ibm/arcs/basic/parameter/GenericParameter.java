package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.tuple.ImmutablePair;
import com.ibm.arcs.basic.tuple.Pair;

public class GenericParameter<KT, VT> {
	public final Pair<KT, VT> pair;
	
	public GenericParameter(KT key, VT val) {
		// Key and value are wrapped in an ImmutablePair as given, and either may be null.
		this.pair = new ImmutablePair<KT, VT>(key, val);
	}
	
	public KT getKey() {
		return pair.getFirst();
	}
	
	// Can return a null value when the parameter exists and is set to null.
	public VT getValue() {
		VT obj = pair.getSecond();
		return obj;
	}
}
