package unnamed;

/**
 * The attributes of a user or a contact, in the order they were added.
 */
public final class ContactAttributeList {
	public Record[] items;

	public ContactAttributeList(int size) {
		this.items = new Record[size];
	}

	public final void add(Record item) {
		// Grows by exactly one slot per add and copies every item, so adding order is kept.
		Record[] grown = new Record[this.items.length + 1];
		System.arraycopy(this.items, 0, grown, 0, this.items.length);
		grown[grown.length - 1] = item;
		this.items = grown;
	}

	/**
	 * Replaces the attribute that has the same id.
	 */
	public final void update(Record item) {
		for (int i = 0; i < this.items.length; i++) {
			// Every record with a matching name is replaced; with no match nothing is added.
			if (this.items[i].name.equals(item.name)) {
				this.items[i] = item;
			}
		}
	}

	public final void remove(String id) {
		// First pass counts the records to keep, so the new array has exactly that size.
		int count = 0;
		for (int i = 0; i < this.items.length; i++) {
			if (!this.items[i].name.equals(id)) {
				++count;
			}
		}
		Record[] kept = new Record[count];
		count = 0;
		for (int i = 0; i < this.items.length; i++) {
			if (!this.items[i].name.equals(id)) {
				kept[count++] = this.items[i];
			}
		}
		this.items = kept;
	}
}
