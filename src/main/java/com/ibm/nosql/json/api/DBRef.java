/*
 * An immutable pair of collection name and document id that is compared by both. The id may be
 * null, but the name may not, since equals and hashCode call methods on it.
 */
package com.ibm.nosql.json.api;

/**
 * A reference to the document with the given _id in the named collection.
 */
public class DBRef {

    private final String ref_;
    private final Object id_;

    public DBRef(String ref, Object id) {
        ref_ = ref;
        id_ = id;
    }

    public String getRef() {
        return ref_;
    }

    public Object getId() {
        return id_;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBRef))
            return false;
        DBRef r = (DBRef) o;
        // A null id is equal only to another null id.
        return ref_.equals(r.ref_) && (id_ == null ? r.id_ == null : id_.equals(r.id_));
    }

    @Override
    public int hashCode() {
        return ref_.hashCode() * 31 + (id_ == null ? 0 : id_.hashCode());
    }

    @Override
    public String toString() {
        return "{ \"$ref\" : \"" + ref_ + "\", \"$id\" : \"" + id_ + "\" }";
    }
}
