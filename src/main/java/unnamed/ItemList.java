/*
 * Holds WalletService entries in an array that grows by one on each addItem and looks them up by
 * name, by mode or by position.
 */
package unnamed;

public final class ItemList {
	public WalletService[] items = new WalletService[0];

	public ItemList() {
		super();
	}

	public final void addItem(WalletService item) {
		WalletService[] grown = new WalletService[items.length + 1];
		System.arraycopy(items, 0, grown, 0, items.length);
		grown[grown.length - 1] = item;
		items = grown;
	}

	public final boolean containsName(String target) {
		boolean found = false;
		// No loop stops early, so when several entries match the last one decides: containsName is
		// true, findByName and findById return the last match.
		for (int i = 0; i < items.length; i++) {
			if (items[i].name.equals(target)) {
				found = true;
			}
		}
		return found;
	}

	public final WalletService findByName(String target) {
		WalletService found = null;
		for (int i = 0; i < items.length; i++) {
			if (target.equals(items[i].name)) {
				found = items[i];
			}
		}
		return found;
	}

	public final WalletService findById(int id) {
		WalletService found = null;
		for (int i = 0; i < items.length; i++) {
			if (id == items[i].mode) {
				found = items[i];
			}
		}
		return found;
	}

	public final String nameAt(int index) {
		return items[index].name;
	}

	public final int indexOfName(String target) {
		target = target.trim();
		// Returns 0 when no name matches the trimmed target, the same result as a match at index
		// 0.
		int found = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].name.equals(target)) {
				found = i;
			}
		}
		return found;
	}
}
