/*
 * Collects every distinct field path found in BasicDBObject and BasicDBList trees, with how often
 * each path occurs and the type name first seen there. add() walks values recursively; each nested
 * object or array is wrapped in a startObject/endObject or startArray/endArray pair. Those pairs
 * push and pop a stack of path prefixes, so the push and pop calls must balance. addName joins the
 * current prefix, a dot and the field name into a path and counts it. getFrequencyMap returns the
 * counts sorted by path.
 */
package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UniqueFieldLister
{

    /**
     * The type is fixed by a path's first occurrence; later occurrences only raise frequency_.
     * toString gives, for example, "2;type:Integer".
     */
    public static class TypeInfo
    {
        int frequency_;
        String dataType_;
        
        TypeInfo(int f, String t)
        {
            frequency_ = f;
            dataType_ = t;
        }
        
        public String toString()
        {
            return ""+frequency_ + ";type:" + dataType_;
        }
    }
    

    
    

    final static String ARRAY_TYPE = "Array";
    final static String OBJECT_TYPE = "Object";

    private HashMap<String, TypeInfo> uniquePaths_ = new HashMap<String, TypeInfo>();
    /**
     * The head of this stack is the path of the innermost open container. An empty stack means the
     * top level, which is treated as "".
     */
    private ArrayDeque<String> currentJsonContext_ = new ArrayDeque<String>();

    boolean isEmptyArray_;

    public void add(BasicDBObject o)
    {
        for (String key : o.keySet())
        {
            Object val = o.get(key);
            if (val instanceof BasicDBObject)
            {
                startObject(key);
                add((BasicDBObject)val);
                endObject();
            }
            else if (val instanceof BasicDBList)
            {
                startArray(key);
                add((BasicDBList)val);
                endArray();
            }
            else if (val != null)
            {
                addName(key, val.getClass().getSimpleName());
            }
            else 
            {               
                addName(key, "null");
            }
        }
    }

    /**
     * Elements have no name of their own, so scalars in a list add no path. Objects in a list
     * reuse the list's path as their prefix. For example, {a:[{b:1},{b:2}]} records ".[a]" once as
     * Array and ".[a].b" twice as Integer.
     */
    public void add(BasicDBList o)
    {
        for (Object val : o)
        {
            if (val instanceof BasicDBObject)
            {
                startObject(null);
                add((BasicDBObject)val);
                endObject();
            }
            else if (val instanceof BasicDBList)
            {
                startArray(null);
                add((BasicDBList)val);
                endArray();
            }
            else if (val != null)
            {
                addName(null, val.getClass().getSimpleName());
            }
            else 
            {               
                addName(null, "null");
            }
        }
    }

    /**
     * A named entry produces the path context + "." + name, so every recorded path starts with a
     * dot. A null name records nothing and returns the current context.
     */
    private String addName(String name, String type)
    {   

        String context = currentJsonContext_.peekFirst();
        if (context == null)
            context = "";

        if (name != null)
        {

            String path = context + "." + name;

            TypeInfo freq = uniquePaths_.get(path);
            if (freq == null)
                uniquePaths_.put(path, new TypeInfo(1, type));
            else
                freq.frequency_++;

            return path;
        }
        else
        {
            return context;
        }
    }

    public void endArray()
    {
        currentJsonContext_.pop();
    }

    public void endDoc()
    {

    }

    public void endObject()
    {
        currentJsonContext_.pop();
    }

    public void startArray(String name)
    {
        // An unnamed array, which occurs only inside another array, is recorded under "[array]".
        // Named arrays are wrapped in brackets, so "a" becomes "[a]".
        if (name == null)
        {
            name = "[array]";
        }
        else
        {
            name = "[" + name + "]";
        }
        
        String path = addName(name, ARRAY_TYPE);
        if (path == null)
            path = "";

        currentJsonContext_.push(path);
    }

    public void startObject(String name)
    {
        String path = addName(name, OBJECT_TYPE);
        if (path == null)
            path = "";

        currentJsonContext_.push(path);
    }

    /**
     * Builds a new TreeMap, which orders the entries by path string. Each value is the TypeInfo
     * rendered through toString.
     */
    public Map<String, String> getFrequencyMap()
    {
        TreeMap<String, String> map = new TreeMap<String, String>();
        
        for (String key : uniquePaths_.keySet())
        {
            map.put(key, uniquePaths_.get(key).toString());
        }
        
        return map;
    }

}
