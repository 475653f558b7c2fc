/*
 * Pairs a resource with a sorted array of actions, built either from arguments or by parsing and
 * validating a {resource: {...}, actions: [...]} document. permits first asks the resource whether
 * it matches the namespace and then binary-searches the actions. Because both constructors sort
 * the array, equals and hashCode do not depend on the order in which actions were given.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.command.DocumentFieldHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BSONObject;

public class Privilege {
    private static final String FIELD_RESOURCE = "resource";
    private static final String FIELD_ACTIONS = "actions";

    private final PrivilegeResource resource;
    private final PrivilegeAction[] actions;

    public Privilege(final PrivilegeResource resource, final PrivilegeAction[] actions) {
        this.resource = resource;
        // The array is copied so sorting does not reorder the caller's array; the sort is by enum
        // declaration order.
        this.actions = new PrivilegeAction[actions.length];
        System.arraycopy(actions, 0, this.actions, 0, actions.length);
        Arrays.sort(this.actions);
    }

    /**
     * Validates in a fixed order (resource present, resource a document, actions present, actions
     * a list, each action known and applicable) and throws IllegalArgumentException at the first
     * failure.
     */
    public Privilege(BSONObject doc) {
        if (!doc.containsField(FIELD_RESOURCE)) {
            // Plain concatenation, not MessageFormat, so the message text contains the doubled
            // apostrophes literally, as in "field ''resource''".
            throw new IllegalArgumentException("privilege document must contain the field ''" + FIELD_RESOURCE + "''");
        } else {
            final Object resourceObject = doc.get(FIELD_RESOURCE);
            if (resourceObject instanceof BSONObject) {
                this.resource = new PrivilegeResource((BSONObject) resourceObject);
                if (!doc.containsField(FIELD_ACTIONS)) {
                    throw new IllegalArgumentException("privilege document must contain the field ''" + FIELD_ACTIONS + "''");
                } else {
                    final Object actionsObject = doc.get(FIELD_ACTIONS);
                    List<PrivilegeAction> actions_list = new ArrayList<PrivilegeAction>(); 
                    
                    if (actionsObject instanceof List<?>) {
                        List<?> list = (List<?>)actionsObject;
                        for (Object listItem : list) {
                            // Enum.valueOf needs the exact constant name; any other name throws
                            // IllegalArgumentException from valueOf itself, and a null list item
                            // throws NullPointerException at toString.
                            PrivilegeAction pa = PrivilegeAction.valueOf(listItem.toString());
                            
                            if (pa != null) {
                                // A single action that does not fit the resource rejects the whole
                                // document.
                                if (pa.canBeAppliedTo(this.resource)) {
                                    actions_list.add(pa);
                                } else {
                                    throw new IllegalArgumentException(MessageFormat.format("action {0} cannot be applied to resource {1}", pa, this.resource));
                                }
                            } else {
                                throw new IllegalArgumentException(MessageFormat.format("unknown action {0} specified", listItem.toString()));
                            }
                        }
                        
                        // Duplicates are kept, so ["find", "find"] is not equal to ["find"],
                        // though binary search still finds the action.
                        actions = actions_list.toArray(new PrivilegeAction[]{});
                        // permits() relies on binary search
                        Arrays.sort(actions);
                    } else {
                        throw new IllegalArgumentException("the ''" + FIELD_ACTIONS + "'' field must be a list");
                    }
                }
            } else {
                throw new IllegalArgumentException("the ''" + FIELD_RESOURCE + "'' field must be a document");
            }
        }
    }

    public PrivilegeResource getResource() {
        return resource;
    }

    public PrivilegeAction[] getActions() {
        return actions;
    }

    public boolean permits(PrivilegeAction action, String namespace) {
        boolean matches = resource.matches(namespace);
        if (matches) {
            // binarySearch needs the sorted order both constructors set up; a result of 0 or more
            // means the action is present.
            return Arrays.binarySearch(actions, action) >= 0;
        } else {
            return false;
        }
    }

    public boolean permits(PrivilegeAction action, BSONObject document) {
        // Only the presence of the keys counts: "cluster" wins if both are present, checking only
        // isCluster and the action, and a document with neither is refused.
        if (document.containsField("cluster")) {
            return resource.isCluster() && Arrays.binarySearch(actions, action) >= 0;
        } else if (document.containsField("namespace")) {
            final String namespace = DocumentFieldHelper.getFieldAsString(document, "namespace");
            return permits(action, namespace);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal privileges hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(actions);
        result = prime * result + ((resource == null) ? 0 : resource.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Privilege other = (Privilege) obj;
        if (!Arrays.equals(actions, other.actions)) return false;
        if (resource == null) {
            if (other.resource != null) return false;
        } else if (!resource.equals(other.resource)) return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Privilege [resource=");
        builder.append(resource);
        builder.append(", actions=");
        builder.append(Arrays.toString(actions));
        builder.append("]");
        return builder.toString();
    }

}
