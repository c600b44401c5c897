package unnamed;

/**
 * Ordered service list that grows by one array copy per added item.
 */
public final class ItemList {
	public WalletService[] items = new WalletService[0];

	public ItemList() {
		super();
	}

	public final void addItem(WalletService ti) {
		WalletService[] ot = new WalletService[items.length + 1];
		System.arraycopy(items, 0, ot, 0, items.length);
		ot[ot.length - 1] = ti;
		items = ot;
	}

	public final boolean containsName(String target) {
		boolean retval = false;
		for (int i = 0; i < items.length; i++) {
			// Every item is scanned; a null title throws.
			if (items[i].name.equals(target)) {
				retval = true;
			}
		}
		return retval;
	}

	public final WalletService findByName(String target) {
		WalletService retval = null;
		for (int i = 0; i < items.length; i++) {
			// When titles repeat, the last match is returned; null if none.
			if (target.equals(items[i].name)) {
				retval = items[i];
			}
		}
		return retval;
	}

	public final WalletService findById(int id) {
		WalletService retval = null;
		for (int i = 0; i < items.length; i++) {
			if (id == items[i].mode) {
				retval = items[i];
			}
		}
		return retval;
	}

	public final String nameAt(int index) {
		return items[index].name;
	}

	public final int indexOfName(String target) {
		target = target.trim();
		// Returns 0 both for a match at the first position and for no match, and the last match
		// when titles repeat.
		int retval = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].name.equals(target)) {
				retval = i;
			}
		}
		return retval;
	}
}
