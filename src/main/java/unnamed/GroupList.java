/*
 * Keeps groups in an array that grows by one per add and is rebuilt on removal. Lookups scan by
 * the groupId string and keep the last match rather than stopping early. filtered is a separate
 * snapshot written only by filterOut, so it does not follow later changes to the array.
 * findContact and removeFromGroup first locate a group by id and then work on its contacts.
 */
package unnamed;

import java.util.Vector;

/**
 * The wallet's contact groups with their contacts, looked up by group id (the group's
 * description).
 */
public final class GroupList {
    /**
     * Slots start null from the constructor; every scan reads groupId from each element, so all
     * slots must be filled first, for example by setItem for indices 0 to size-1.
     */
    private PaymentWebService[] groupItems = null;

    public PaymentWebService[] filtered = null;

    public GroupList(int size) {
        if (this.groupItems == null) {
            this.groupItems = new PaymentWebService[size];
        }
    }

    /**
     * Keeps in filtered every group whose id differs, however many match.
     */
    public final void filterOut(String groupId) {
        // kept is sized for the case where nothing matches; count tracks the copies and the
        // arraycopy trims the rest, so groups A, B, A filtered on "A" give a one-element filtered
        // holding B.
        PaymentWebService[] kept = new PaymentWebService[this.groupItems.length];
        int count = 0;

        for (int i = 0; i < this.groupItems.length; ++i) {
            if (!this.groupItems[i].groupId.equals(groupId)) {
                kept[count] = this.groupItems[i];
                ++count;
            }
        }
        this.filtered = new PaymentWebService[count];
        System.arraycopy(kept, 0, this.filtered, 0, count);
    }

    public final void addItem(PaymentWebService item) {
        // Each call copies the whole array into one a slot longer, appending at the end.
        PaymentWebService[] grown = new PaymentWebService[this.groupItems.length + 1];
        System.arraycopy(this.groupItems, 0, grown, 0, this.groupItems.length);
        grown[grown.length - 1] = item;
        this.groupItems = grown;
    }

    /**
     * Replaces the slot in place; index must lie in 0..size()-1 or the array access throws.
     */
    public final void setItem(String groupId, String title, int index) {
        this.groupItems[index] = new PaymentWebService(title, groupId);
    }

    /**
     * Copies into a Vector so every match can be removed, duplicates included, before the array is
     * rebuilt.
     */
    public final void removeItem(String groupId) {
        Vector items = new Vector();

        int i;
        for (i = 0; i < this.groupItems.length; ++i) {
            items.addElement(this.groupItems[i]);
        }

        // Removing an element shifts the next one into this index, so the index steps back to check it.
        for (i = 0; i < items.size(); ++i) {
            if (((PaymentWebService) items.elementAt(i)).groupId.equals(groupId)) {
                items.removeElementAt(i--);
            }
        }

        // With no match this is an equal-length copy of the same groups.
        this.groupItems = new PaymentWebService[items.size()];

        for (i = 0; i < this.groupItems.length; ++i) {
            this.groupItems[i] = (PaymentWebService) items.elementAt(i);
        }

    }

    public final PaymentWebService getItem(int index) {
        return this.groupItems[index];
    }

    public final PaymentWebService findItem(String groupId) {
        PaymentWebService found = null;

        // No early exit: with repeated ids the last match is returned, and null when there is
        // none.
        for (int i = 0; i < this.groupItems.length; ++i) {
            if (this.groupItems[i].groupId.equals(groupId)) {
                found = this.groupItems[i];
            }
        }

        return found;
    }

    public final int indexOf(String groupId) {
        int found = -1;

        // Returns the last matching position, or -1 when no group has the id.
        for (int i = 0; i < this.groupItems.length; ++i) {
            if (this.groupItems[i].groupId.equals(groupId)) {
                found = i;
            }
        }

        return found;
    }

    /**
     * Throws when no group has the id, since findItem returns null.
     */
    public final Option findContact(String groupId, String contactId) {
        Option found = null;

        // Each pass calls findItem again, rescanning all groups; contacts are compared by their
        // name field and the last match is kept, null when none.
        for (int i = 0; i < this.findItem(groupId).contacts.length; ++i) {
            if (this.findItem(groupId).contacts[i].name.equals(contactId)) {
                found = this.findItem(groupId).contacts[i];
            }
        }

        return found;
    }

    public final void removeFromGroup(String contactId, String groupId) {
        System.out.println("groupId=" + groupId);
        // Throws when no group has groupId; otherwise the group removes the contact itself.
        this.findItem(groupId).removeContact(contactId);
    }

    public final int size() {
        return this.groupItems.length;
    }
}
