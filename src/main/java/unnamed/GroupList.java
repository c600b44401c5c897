package unnamed;

import java.util.Vector;

/**
 * A growable array of groups looked up by description.
 */
public final class GroupList {
    private PaymentWebService[] groupItems = null;

    public PaymentWebService[] filtered = null;

    public GroupList(int size) {
        if (this.groupItems == null) {
            this.groupItems = new PaymentWebService[size];
        }
    }

    /**
     * Keeps in filtered every group whose description differs, however many match.
     */
    public final void filterOut(String description) {
        PaymentWebService[] kept = new PaymentWebService[this.groupItems.length];
        int count = 0;

        for (int i = 0; i < this.groupItems.length; ++i) {
            if (!this.groupItems[i].groupId.equals(description)) {
                kept[count] = this.groupItems[i];
                ++count;
            }
        }
        this.filtered = new PaymentWebService[count];
        System.arraycopy(kept, 0, this.filtered, 0, count);
    }

    public final void addItem(PaymentWebService item) {
        PaymentWebService[] grown = new PaymentWebService[this.groupItems.length + 1];
        System.arraycopy(this.groupItems, 0, grown, 0, this.groupItems.length);
        grown[grown.length - 1] = item;
        this.groupItems = grown;
    }

    public final void setItem(String description, String name, int index) {
        this.groupItems[index] = new PaymentWebService(name, description);
    }

    public final void removeItem(String description) {
        Vector items = new Vector();

        int i;
        for (i = 0; i < this.groupItems.length; ++i) {
            items.addElement(this.groupItems[i]);
        }

        // Removing an element shifts the next one into this index, so the index steps back to check it.
        for (i = 0; i < items.size(); ++i) {
            if (((PaymentWebService) items.elementAt(i)).groupId.equals(description)) {
                items.removeElementAt(i--);
            }
        }

        this.groupItems = new PaymentWebService[items.size()];

        for (i = 0; i < this.groupItems.length; ++i) {
            this.groupItems[i] = (PaymentWebService) items.elementAt(i);
        }

    }

    public final PaymentWebService getItem(int index) {
        return this.groupItems[index];
    }

    /**
     * Returns the last match, or null when none exists.
     */
    public final PaymentWebService findItem(String description) {
        PaymentWebService found = null;

        for (int i = 0; i < this.groupItems.length; ++i) {
            if (this.groupItems[i].groupId.equals(description)) {
                found = this.groupItems[i];
            }
        }

        return found;
    }

    public final int indexOf(String description) {
        int found = -1;

        for (int i = 0; i < this.groupItems.length; ++i) {
            if (this.groupItems[i].groupId.equals(description)) {
                found = i;
            }
        }

        return found;
    }

    /**
     * Throws when no group has the description, since findItem returns null.
     */
    public final Option findContact(String description, String name) {
        Option found = null;

        for (int i = 0; i < this.findItem(description).contacts.length; ++i) {
            if (this.findItem(description).contacts[i].name.equals(name)) {
                found = this.findItem(description).contacts[i];
            }
        }

        return found;
    }

    public final void addToGroup(String name, String groupId) {
        System.out.println("groupId=" + groupId);
        this.findItem(groupId).removeContact(name);
    }

    public final int size() {
        return this.groupItems.length;
    }
}
