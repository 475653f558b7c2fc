package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.node.CycleException;
import com.ibm.arcs.basic.node.IllegalAddException;
import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeManipulation;
import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.compact.NodeLevelOrderIteratorFactory;
import com.ibm.arcs.basic.parameter.ImmutableParameter;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.strings.IndentString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Class HierarchicalParameter is the building block of the HierarchicalParameter tree implementation.
 * 
 * Contains a parameter (which is an immutable key/value pair) and potentially a list of attributes and a list of child
 *   HierarchicalParameters.
 * 
 * Also contains a reference to a parent HierarchicalParameter - like a doubly linked list, an HP has pointers in both
 *   directions.  This allows NodeIterator classes to walk the tree several different ways.
 *
 **/
public final class HierarchicalParameter extends ImmutableParameter 
    implements Collection<HierarchicalParameter>, 
               Node<HierarchicalParameter>,
               NodeManipulation<HierarchicalParameter> {
    /**
     * Must be kept in step with the parent's children list. attachToParent and detachFromParent
     * update both sides together.
     */
    HierarchicalParameter parent;                // = null if no parent exists
    
    private final ArrayList<Parameter>               attributes;   // Array of attributes (array of key/value pairs)
    private final ArrayList<HierarchicalParameter> children;   // Array of children (which are themselves HPs) 
                	// Arrays of 0 elements initialized
    private static final String TOSTRING_LABEL = "HierarchicalParameter";
        

    /**
     * Constructs a hierarchical parameter.
     */
    public HierarchicalParameter( String key ) {
        this( key, null, null );
    }

    public HierarchicalParameter( String key, String value ) {
        this( key, value, null );
    }

    public HierarchicalParameter( String key, HierarchicalParameter parent )
    {
        this( key, null, parent );
    }

    public HierarchicalParameter( String key, String value, HierarchicalParameter parent ) {
        // super() must run first in a constructor, so the null-key check can only follow it.
        super( key, value );

        if ( key == null)
            throw new IllegalArgumentException( Messages.HierarchicalParameter_KeyMustBeSpecified );
        
        this.parent = parent;
            
        
        // Registers this node with the parent before this node's own lists exist. Only the
        // parent's list is touched here.
        if(parent != null)
        	parent.children.add(this);
        
        this.attributes = new ArrayList<Parameter>(0);
        this.children = new ArrayList<HierarchicalParameter>(0);
    }

    //Constructs a hierarchical parameter from a flat parameter
    public HierarchicalParameter( Parameter parameter ) {
        this( parameter.getKey(), parameter.getValue() );
    }

    //Constructs a hierarchical parameter from a flat parameter
    public HierarchicalParameter( Parameter parameter, HierarchicalParameter parent ) {
        this( parameter.getKey(), parameter.getValue(), parent );
    }
    
    //Tells whether this HP has a parent or not
    public boolean hasParent()
    {
    	return (this.parent != null);
    }

    //Returns this hierarchical parameter's parent.
    public HierarchicalParameter getParent() {
    	return parent;
    } 
    
    /**
     * Sets the parent to the provided HierarchicalParameter
     */
    public void setParent(HierarchicalParameter newParent){
    	// Detaching first keeps the node out of its old parent's children list. Without it, the
    	// node would stay listed under both parents.
    	this.detachFromParent();
    	this.attachToParent(newParent);
    }
    
    /**
     * Removes the parent
     */
	public void unsetParent() {
		detachFromParent();
	}
    
    /**
     * Adds the specified child to this node.
     */
    public void addChild(HierarchicalParameter hp) {
    	// Must run before detaching, so a rejected add leaves the tree unchanged.
    	checkCycle( hp, this );	    		// Verifies that we aren't trying to add an ancestor 
	    		// Make sure that the parent of this element is assigned appropriately	
    	hp.detachFromParent();
    	hp.attachToParent(this);
    }

	/**
	 * Provides a check to make sure we don't introduce an illegal
	 * cycle when adding a child.
	 * @param child the child that will be added to parent
	 * @param parent the node that will be the parent
	 */
	private static void checkCycle( HierarchicalParameter child, HierarchicalParameter parent ) throws IllegalAddException {
		// Walks upward from the new parent. If it reaches the child, the child is an ancestor and
		// the add would form a loop.
		if (child == parent) {
			throw new CycleException(Messages.HierarchicalParameter_CannotAddNodeToItself);
        } else if (child.getNumberOfChildren() == 0) {
        	return; // No cycle possible
        } else do{
        	parent = parent.getParent();
        	if( parent == null ){
        		break;
        	}else if( parent == child ) {
        		throw new CycleException(Messages.HierarchicalParameter_CannotAddAncestorAsChild);
        	}        	
        }	while(true);
	} // checkCycle

	/**
	 * Remove a specific child from this parent
	 */
    public void removeChild(HierarchicalParameter child){
    	child.detachFromParent();
    }
    
    // Make this HP a child of the provided parent.
    private void attachToParent( HierarchicalParameter newParent)
    {
    	this.parent = newParent;
    	newParent.children.add( this ); 
    } // attachToParent
    
    /** 
     * Put this HP in the orphan state
     */
    private void detachFromParent(){
    	if ( this.parent != null ){
    		this.parent.children.remove( this );
    		this.parent = null;    	
    	}
    } // detachFromParent
    
    /**
     * Returns true if this node has children nodes. A leaf node returns false.
     */
    public boolean hasChildren() {
        return ! children.isEmpty(); // have children if nonempty list
    }

    /**
     * Returns the number of children this node has.
     */
    public int getNumberOfChildren() {
        return children.size();
    }

    /**
     * Returns a List listing all of this node's immediate children. A list is returned instead
     * of a NodeIterator, as iterators are not safe to use if the underlying data is changing.
     * 
     * Use this method with care: the list is a copy, but the children in it are the
     * live nodes of this tree, so changes made to them reflect in the tree at large.
     * 
     */
    public List<HierarchicalParameter> getChildren() {    	
        // A snapshot, so a caller can add or remove children while looping over it without
        // disturbing the loop.
        return new Vector<HierarchicalParameter>(this.children); 	// o/w it might change on us in the middle of, for example, an iteration
    }

    /**
     * Returns the n Child (indexed from 0)
     */
    public HierarchicalParameter getChild( int n ) {
        // Only the empty case gets this message. An index past the end on a non-empty list fails
        // inside ArrayList.get.
        if (hasChildren() == false) {
            throw new IllegalArgumentException( Messages.HierarchicalParameter_DoesNotHaveAnyChildren );
        }
        return children.get(n);
    }

    /**
     * Returns the root node of this tree.
     */
    public HierarchicalParameter getRoot() {
        return (parent != null) ? parent.getRoot() : this;    // if we have a parent, get the root for that, o/w, return the absolute root
    }

    /**
     * Adds an attribute.
     */
    public void addAttribute( Parameter attribute ) {
        this.attributes.add(attribute);
    }
    
    /**
     * Removes an attribute.
     */
    public void removeAttribute( Parameter attribute ) {
        this.attributes.remove(attribute);
    }
    
    /**
     * Return whether there are any attributes at this node
     */
    public boolean hasAttributes(){
    	return this.attributes.size() > 0;
    }

    /**
     * Return whether this node has an attribute with the given key (ignoring case)
     */
    public boolean hasAttribute( String key ){
    	for ( Parameter param : this.attributes ){
    		// Matching ignores case. A null key never matches, so the method returns false.
    		if ( param.getKey().equalsIgnoreCase( key ) ){
    			return true;
    		}
    	}
    	return false;
    }

    
    /**
     * Gets a list of the attributes from this Parameter (see hierarchical)
     * A list is returned instead of a NodeIterator, as iterators are not safe to use if the underlying data is changing.
     */
    public List<Parameter> getAttributes() {
    	// The list is new, but it holds the same Parameter objects as this node.
    	return new ArrayList<Parameter>(this.attributes);
    }
    
    /**
     * Gets the number of attributes
     */
    public int getNumberOfAttributes(){
    	return this.attributes.size();
    }
    
    /**
     * Gets the nth attribute
     */
    public Parameter getAttribute( int n ){
    	return attributes.get(n);
    }

    /**
     * Gets an attribute by key  (if there are multiple attributes of this name, returns the last one)
     */
    public Parameter getAttribute( String key ){
        // Every attribute is scanned and a later match replaces an earlier one, so with duplicates
        // the last one wins. Returns null if none match.
        Parameter attribute = null;
    	for( Parameter attrib : attributes ){
    		if ( attrib.getKey().equalsIgnoreCase( key )){
    			attribute = attrib;
    		}	
    	}
        return attribute;
    }

    /**
     * Returns a copy of this node and its attributes, without children
     */
    public HierarchicalParameter copy() {
		// The copy has no parent and no children.
		HierarchicalParameter copy = new HierarchicalParameter(this);
		// The attribute objects are shared with the source, not duplicated.
		HierarchicalParameter.copyAttributes(this, copy);    // Copy the attributes for this guys
		return copy;
	}
    
    /**
     * Returns a copy of this guy with a new key.  Copies the attributes too!
     */
    public HierarchicalParameter copyWithNewKey( String newKey ){
    	HierarchicalParameter copy = new HierarchicalParameter( newKey, this.getValue() );
		HierarchicalParameter.copyAttributes(this, copy);    // Copy the attributes for this guys    	
    	return copy;
    }

    /**
     * Returns a copy of this guy with a new key.  Copies the children too!
     */
    public HierarchicalParameter copyWithChildrenAndNewKey( String key) {
    	// Children are deep-copied, but this node's own attributes are not copied onto the new
    	// root.
    	HierarchicalParameter copy = new HierarchicalParameter( key, getValue() );
    	copyChildren( copy );
    	return copy;
    }

    private void copyChildren( HierarchicalParameter copy ){
    	copyChildren( this, copy );
    }
    
    private static void copyChildren( HierarchicalParameter src, HierarchicalParameter target ){
    	for ( HierarchicalParameter child : src.getChildren() ){
    		copyWithChildren( child, target);
    	}
    }
    
    /**
     * Copies this guy and all of his decendents hierarcically, attaches the new copy to the specified parent and returns a copy of the root of this subtree
     */
    private static HierarchicalParameter copyWithChildren( HierarchicalParameter src, HierarchicalParameter parent){
    	// Passing the parent to the constructor already links the copy under it. A null parent
    	// gives a detached root.
    	HierarchicalParameter copy = new HierarchicalParameter( src, parent );
    	HierarchicalParameter.copyAttributes(src, copy);    // Copy the attributes for this guys    	
    	// Iterates over a snapshot of the source's children, so the source list is never modified
    	// during the copy.
    	for ( HierarchicalParameter child : src.getChildren() ){
    		HierarchicalParameter.copyWithChildren( child, copy );
    	}
    	return copy;
    }

    /**
     * Copies the attributes from the src node to the target node
     */
    public static void copyAttributes( HierarchicalParameter src, HierarchicalParameter target ){
		for ( Parameter attrib : src.getAttributes() ){
			target.addAttribute( attrib );
		}
    }

    public HierarchicalParameter copyWithChildren() {
    	return HierarchicalParameter.copyWithChildren(this, null);
    }
    
    public HierarchicalParameter copyWithChildren( HierarchicalParameter newParent){
		return HierarchicalParameter.copyWithChildren( this, newParent);
    }
    
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		print(pw);
		pw.flush();
		sw.flush();
		// StringWriter.close has no effect, so the IOException catch is only there to satisfy the
		// compiler.
		String asString = sw.toString();
		try{
			pw.close(); 
			sw.close();
		}catch (IOException ioe){}
		return asString;
	}
	
	/**
	 * print the HP and all of its children and attributes
	 */
	public void print(PrintWriter pw) {
		// Wraps the root in a one-element list so the recursive printer can treat every level the
		// same way.
		List<HierarchicalParameter> hpArray = new Vector<HierarchicalParameter>(1);
		hpArray.add( this );
		this.printRecursive( pw, hpArray, 0 );
	}

	/**
	 * Recursive print for the HPS
	 */
	private void printRecursive( PrintWriter pw, List<HierarchicalParameter> hpList, int level ){
		// Depth sets the indent. The root is at level 0 and each child level adds one.
		String indentString = IndentString.getIndentString(level);
		for ( HierarchicalParameter hp : hpList ){
			pw.print( indentString );
			pw.print( toString( hp, TOSTRING_LABEL ) );			
			if (hp.hasAttributes()){
				pw.print(" (");	
				for ( Parameter attribute : hp.getAttributes() ){
					// Attributes are printed back to back with no separator between them.
					pw.print( attribute.getKey() + "=\"" + attribute.getValue() + "\"" );
				}
				pw.print(")");
			}
			pw.println();
            this.printRecursive( pw, hp.getChildren(), level + 1);
		}
	}

    public Document convertToDocument()
    {
    	return HierarchicalParameterDocument.convertToDocument(this);
    }
    
    public static HierarchicalParameter readFromDocument(Document document)
    {
    	return HierarchicalParameterDocument.readFromDocument( document );
    }
    
	/**
	 * add is not supported use "addChild"
	 */
	public final boolean add(HierarchicalParameter e) {
		throw new UnsupportedOperationException();
	}

	/**
	 * addAll is not supported use "addChild"
	 */
	public final boolean addAll(Collection<? extends HierarchicalParameter> c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public boolean contains(Object obj) {
        // Compares with equals() against every node in this subtree, in level order. The
        // comparison depends on ImmutableParameter's equals, not on identity. Null is never
        // contained.
        NodeIterator<HierarchicalParameter> iter = new NodeLevelOrderIteratorFactory<HierarchicalParameter>().create(this);
        
        if ( obj != null ){
        	while (iter.hasNext()) {
               if (iter.next().equals(obj)) {
                    return true;
                }
            }
        }        
    	return false;
	}

	public boolean containsAll(Collection<?> collection) {
		Iterator<?> collectionIterator = collection.iterator();
        while (collectionIterator.hasNext()) {
            if (contains(collectionIterator.next()) == false) {
                return false;
            }
        }
		return true;
	}

	public boolean isEmpty() {
		// size() counts this node, so it is at least 1 and this always returns false.
		return (size() == 0);
	}

	public Iterator<HierarchicalParameter> iterator() {
		return new NodeLevelOrderIteratorFactory<HierarchicalParameter>().create(this);
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		// Counts this node plus all of its descendants. For example, a root with two leaf children
		// gives 3.
		int size = 1;
		for( HierarchicalParameter child : children ){
			size += child.size();
		}
		return size;
	}

	public Object[] toArray() {
		ArrayList<HierarchicalParameter> array = new ArrayList<HierarchicalParameter>();
        NodeIterator<HierarchicalParameter> iterator = new NodeLevelOrderIteratorFactory<HierarchicalParameter>().create(this);
        HierarchicalParameter hp;
        // The loop stops when next() returns null, not by checking hasNext().
        while( (hp = iterator.next() ) != null ){
        	array.add(hp);
        }
		return array.toArray();
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		ArrayList<HierarchicalParameter> array = new ArrayList<HierarchicalParameter>();
        NodeIterator<HierarchicalParameter> iterator = new NodeLevelOrderIteratorFactory<HierarchicalParameter>().create(this);
        HierarchicalParameter hp;
        while( (hp = iterator.next() ) != null ){
        	array.add(hp);
        }
		// The contents of the passed array are ignored. A new array of size() elements, with a's
		// component type, is always allocated.
		return array.toArray( (T[])Array.newInstance( a.getClass().getComponentType(), size() ) );
	}
}
