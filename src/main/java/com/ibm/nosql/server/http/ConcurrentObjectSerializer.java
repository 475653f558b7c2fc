package com.ibm.nosql.server.http;

import com.informix.json.JSONSerializers;
import com.informix.json.ObjectSerializer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The {@link ConcurrentObjectSerializer} class supports simultaneous (concurrent) serialization of JSON objects.
 */
public class ConcurrentObjectSerializer
{
    // A collection of ObjectSerializer objects from which they can be used and then returned on an as-needed basis...
    private final Queue<ObjectSerializer> queue = new ConcurrentLinkedQueue<ObjectSerializer>();
    // A type indicator...
    private final Type type;
    // A minify indicator...
    private final boolean minify;
    
    /**
     * A type indicator, specifying the type of (de)serializer to use.
     */
    public static enum Type
    {
        INFORMIX,
        LEGACY,
        STRICT
    }

    /**
     * Shared, minified serializers used by the static helper methods below.
     */
    private static final ConcurrentObjectSerializer informix = new ConcurrentObjectSerializer(Type.INFORMIX, true);
    private static final ConcurrentObjectSerializer legacy = new ConcurrentObjectSerializer(Type.LEGACY, true);
    private static final ConcurrentObjectSerializer strict = new ConcurrentObjectSerializer(Type.STRICT, true);
    
    /**
     * Serializes an object using the shared minified Informix-style serializer.
     * @param obj The object to be serialized.
     * @return The corresponding JSON string to the specified object.
     */
    public static String informix(final Object obj)
    {
        return informix.serialize(obj);
    }

    /**
     * Serializes an object using the shared minified legacy-style serializer.
     * @param obj The object to be serialized.
     * @return The corresponding JSON string to the specified object.
     */
    public static String legacy(final Object obj)
    {
        return legacy.serialize(obj);
    }

    /**
     * Serializes an object using the shared minified strict-style serializer.
     * @param obj The object to be serialized.
     * @return The corresponding JSON string to the specified object.
     */
    public static String strict(final Object obj)
    {
        return strict.serialize(obj);
    }
    
    /**
     * Creates a new {@link ConcurrentObjectSerializer} object with the specified type, and with the specified formatting options.
     * @param type The type of serializer to use.
     * @param minify Whether nor not to attempt to minimize the resulting string.
     */
    public ConcurrentObjectSerializer(final Type type, final boolean minify)
    {
        super();
        
        // Save the configuration options...
        this.type = type;
        this.minify = minify;
        
        // Get at least one object seeded into the queue at all times, so we don't keep creating more and more...
        final ObjectSerializer initial = createInstance();
        // One serializer is seeded at construction. A null type fails here with a
        // NullPointerException from the switch in createInstance.
        this.queue.add(initial);
    }
    
    /**
     * Serializes an object using an {@link ObjectSerializer} object, and then returns it to the queue for re-use.
     * @param obj The object to be serialized.
     * @return The corresponding JSON string to the specified object.
     */
    public String serialize(final Object obj)
    {
        // Ensure that there is an object...
        ObjectSerializer instance = this.queue.poll();
        // When every pooled serializer is in use, another is created. The pool grows to the peak
        // number of concurrent callers and never shrinks.
        if (instance == null)
        {
            instance = createInstance();
        }

        // Now serialize it...
        final String result = instance.serialize(obj);

        // Now, push it back onto the queue for use again...
        this.queue.add(instance);
        
        // Finally, return the serialized JSON string...
        return result;
    }

    // Internal routine to create an object of the type specified at this instances construction...
    private ObjectSerializer createInstance()
    {
        ObjectSerializer instance = null;
        switch (this.type)
        {
            case INFORMIX:
                instance = JSONSerializers.getInformix(this.minify);
                break;
            case LEGACY:
                instance = JSONSerializers.getLegacy(this.minify);
                break;
            case STRICT:
                instance = JSONSerializers.getStrict(this.minify);
                break;
            // Falls back to the strict serializer for any type not listed above.
            default:
                instance = JSONSerializers.getStrict(this.minify);
                break;
        }
        
        return instance;
    }
    
}
