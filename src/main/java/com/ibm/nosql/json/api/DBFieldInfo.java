package com.ibm.nosql.json.api;

/* This class is for providing info about field names when doing query projections
 * partial object results.
   It mostly has just information to be passed thru as this is the level that the
   info is available */
public class  DBFieldInfo {
	
    private String fieldname = null; // field name in document  
    private String targetname = null; // output field name - in result
    private Object dtype = null; // indicates data type of json values, since only one field is needed, instance is the datatype:
       // byte byte[] is JSON, BSON means unknown
       // Integer is 32 bit integer
       // Double is double float  
       // String is default
    private String function = null; // function to be used to compute column value
    private boolean isArray = false; // to help decide if input has or could have arrays
    private boolean isArrayElement = false; // the field is an array element
    private boolean decode = false; // force decoding
    private boolean isConstant = false; // when field is computed from path reference, this is true
    private boolean useIDasField_ = false; // when this is true, the _id field should be treated as a field and input from the id column
    
    DBFieldInfo(String field,  String target, Object dtype) {
    	initFields(field,target,dtype);
    }

    DBFieldInfo(String field, boolean isArray) {
    	initFields(field,null,null);
    	this.isArray = isArray;
    }

    DBFieldInfo(String field,  Object dtype) {
    	initFields(field,null,dtype);
    }
    
    /**
     * Unlike the other constructors, this one skips initFields: no null check, no "$" stripping,
     * and the target is not defaulted to the field name.
     */
    DBFieldInfo(String field,  String target, String fct) {
    	this.fieldname = field;
    	this.targetname = target;
    	this.function = fct;
    }
    
    /**
     * A leading "$" is stripped from both names, and an empty or null target becomes the field
     * name: ("$a", null) gives "a" and "a".
     */
    void initFields(String field,String target, Object dtype) {
    	if (field == null)
    		throw new DBException("very wrong");
    	this.fieldname = field;
    	this.targetname = target;
    	this.dtype = dtype;
    	if (fieldname != null && fieldname.startsWith("$"))
    		fieldname = fieldname.substring(1);
    	if (targetname == null || targetname.length()== 0)
    		targetname = fieldname;
    	else if (targetname.startsWith("$"))
    		targetname = targetname.substring(1);
    }
    
	void setDataType(Object dtype) {
		this.dtype = dtype;
	}

	void setFieldName(String fname) {
		this.fieldname = fname;
	}
	
	void setTargetName(String tname) {
		this.targetname = tname;
	}
	
	void setMustDecode(boolean decode) {
		this.decode = decode;
	}
	
	void setIsArray(boolean isArray) {
		this.isArray = isArray;
	}
	
	void setIsConstant(boolean isConstant) {
		this.isConstant = isConstant;
	}
	
	void setUseIDasField(boolean use) {
		this.useIDasField_ = use;
	}
	
	void setIsArrayElement(boolean isElement) {
		this.isArrayElement = isElement;
		// testoption is always false, so only the else branch runs; it defaults a null dtype to a
		// String, which marks the field as VARCHAR.
		boolean testoption = false; // for testing JSON VALUE functions
		if (testoption) {
			this.decode = true; // so the use of > 2048 string can be tested
		
			byte[] b = "test".getBytes();;
			dtype = b;
		} else if (this.dtype == null)
			this.dtype = new String("a");
	}
	
	String getFieldName() {
		return fieldname;
	}
	
	String getTargetName() {
		return targetname;
	}
	
	Object getDataType() {
		// A null dtype is reported as a byte array, the JSON marker, though the stored field stays
		// null.
		if (dtype == null) {
			byte[] b = "test".getBytes();;
			return b;
		}
		return dtype;
	}
	
	boolean isArray() {
		return isArray;
	}
	
	boolean isArrayElement() {
		return isArrayElement;
	}
	
	boolean isMustDecode() {
		return decode;
	}
	
	boolean isConstant() {
		return isConstant;
	}
	
	boolean useIDasField()
	{
		return useIDasField_;
	}
	
	/**
	 * Short codes: "i" for Integer, "f" for Double, "b:2048" for binary or array, and "s:2048"
	 * otherwise. A null dtype gives binary.
	 */
	String  getDataTypeNameShortForUnwind() {
		            
		if (dtype == null)
			return "b:2048";
		else if (dtype instanceof Integer)
			return "i";
		else if (dtype instanceof Double)
			return "f";
		else if (isArray || dtype instanceof Byte || dtype instanceof byte[]) // catch byte and byte[]
			return "b:2048";
		else  // Default String                   
			return "s:2048";
	}
	
	String getDataTypeNameForUnwind() {
		
		// Returns null for binary or unknown types, so callers get no SQL type for them.
		if (dtype == null)
			return null;
		else if (dtype instanceof Byte || dtype instanceof byte[])
			return null;
		else if (dtype instanceof Integer)
			return "Integer";
		else if (dtype instanceof Double)
			return "Double";
		else  return "VARCHAR(2048)";
	}
	
	String getFunction() {
		return function;
	}
}
