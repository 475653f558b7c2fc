package com.ibm.nosql.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of a collection that do not depend on where its documents are kept: names, the DB,
 * encoder and decoder factories, hint fields, query options, write concern and the classes that
 * decoded documents are made of.
 */
public abstract class AbstractDBCollection implements DBCollection {

    protected final DB db;
    protected final String name;
    protected final String fullName;
    protected final Bytes.OptionHolder networkOptions;

    /** Set once the collection is known to exist; cleared when it is dropped. */
    protected volatile boolean exists = false;

    protected WriteConcern writeConcern = null;
    protected DBDecoderFactory decoderFactory = null;
    protected DBEncoderFactory encoderFactory = null;
    protected List<DBObject> hintFields = null;
    protected Class<?> objectClass = null;
    private final Map<String, Class<?>> internalClass = Collections.synchronizedMap(new HashMap<String, Class<?>>());
    private ReflectionDBObject.JavaWrapper wrapper = null;

    protected AbstractDBCollection(final DB db, final String name) {
        this.db = db;
        this.name = name;
        this.fullName = db.getName() + "." + name;
        this.networkOptions = new Bytes.OptionHolder(db.getNetworkOptions());
    }

    /**
     * Creates the collection's storage when it does not exist yet.
     */
    protected abstract void ensureCollection();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public DB getDB() {
        return db;
    }

    @Override
    public boolean exists() {
        if (!exists) {
            exists = db.doesCollectionExist(name);
        }
        return exists;
    }

    @Override
    public void setDBDecoderFactory(final DBDecoderFactory factory) {
        this.decoderFactory = factory;
    }

    @Override
    public DBDecoderFactory getDBDecoderFactory() {
        return decoderFactory;
    }

    @Override
    public void setDBEncoderFactory(final DBEncoderFactory factory) {
        this.encoderFactory = factory;
    }

    @Override
    public DBEncoderFactory getDBEncoderFactory() {
        return encoderFactory;
    }

    /**
     * A new encoder from the collection's factory, or the default encoder when none is set.
     */
    protected DBEncoder getDBEncoder() {
        return (encoderFactory == null) ? DefaultDBEncoder.FACTORY.create() : encoderFactory.create();
    }

    protected DBDecoder getDBDecoder() {
        return (decoderFactory == null) ? DefaultDBDecoder.FACTORY.create() : decoderFactory.create();
    }

    @Override
    public void setHintFields(final List<DBObject> fields) {
        this.hintFields = fields;
    }

    @Override
    public List<DBObject> getHintFields() {
        return hintFields;
    }

    @Override
    public void addOption(final int option) {
        networkOptions.add(option);
    }

    @Override
    public void setOptions(final int newOptions) {
        networkOptions.set(newOptions);
    }

    @Override
    public void resetOptions() {
        networkOptions.reset();
    }

    @Override
    public int getOptions() {
        return networkOptions.get();
    }

    @Override
    public void setWriteConcern(final WriteConcern concern) {
        this.writeConcern = concern;
    }

    /**
     * The collection's write concern, else the DB's.
     */
    @Override
    public WriteConcern getWriteConcern() {
        if (writeConcern != null) {
            return writeConcern;
        }
        return db.getWriteConcern();
    }

    @Override
    public void setObjectClass(final Class<?> c) {
        if (c == null) {
            wrapper = null;
            objectClass = null;
            return;
        }
        if (!DBObject.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(c.getName() + " is not a DBObject");
        }
        objectClass = c;
        if (ReflectionDBObject.class.isAssignableFrom(c)) {
            wrapper = ReflectionDBObject.getWrapper(c);
        } else {
            wrapper = null;
        }
    }

    @Override
    public Class<?> getObjectClass() {
        return objectClass;
    }

    @Override
    public void setInternalClass(final String path, final Class<?> c) {
        internalClass.put(path, c);
    }

    @Override
    public Class<?> getInternalClass(final String path) {
        Class<?> c = internalClass.get(path);
        if (c != null) {
            return c;
        }
        if (wrapper == null) {
            return null;
        }
        return wrapper.getInternalClass(path);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return fullName.equals(((AbstractDBCollection) o).fullName);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
