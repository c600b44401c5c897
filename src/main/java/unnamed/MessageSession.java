/*
 * Keeps the state of transfer browsing and passes it to TransferService: loadTransfers fills the
 * incoming or outgoing pager page by page, selectTransfer records the transfer in view, and
 * accept, reject, cancel and refresh send that transfer's id with the pager for its side.
 * selectTransfer must come before those four calls, and pageSize must be set before loadTransfers.
 */
package unnamed;

/**
 * Holds incoming and outgoing transfer pages, and the selected transfer with its list index and
 * direction.
 */
public final class MessageSession {
	public TransferPager incomingSet = null;
	public TransferPager outgoingSet = null;

	private CallEntry transfer = null;
	private int selectedIndex;
	private String direction;

	/**
	 * Number of transfers requested per page in loadTransfers.
	 */
	public int pageSize;

	public MessageSession() {
		super();
		incomingSet = new TransferPager();
		outgoingSet = new TransferPager();
	}

	public final void selectTransfer(CallEntry transfer, int selectedIndex,
			String direction) {
		this.transfer = transfer;
		this.selectedIndex = selectedIndex;
		this.direction = direction;
	}

	public final CallEntry getTransfer() {
		return transfer;
	}

	public final String getDirection() {
		return direction;
	}

	public final void acceptTransfer(String sessionKey, int page,
			int index, String unlockCode, boolean onlyNew) throws Exception {
		String unlockElement = unlockCode;
		// A null code is passed on as null; an empty code is refused, and any other is escaped and
		// wrapped in an UnlockCode element.
		if (unlockCode != null) {
			if (unlockCode.length() == 0)
				throw new Exception(Localization.translate("error_NoUnlockCode"));
			unlockElement = "<UnlockCode>" + XmlWriter.escapeText(unlockCode) + "</UnlockCode>";
		}
		// transfer must be set through selectTransfer first, or this throws.
		TransferService.acceptTransfer(sessionKey, page, index,
				transfer.transferId, incomingSet, unlockElement, onlyNew);
	}

	public final void rejectTransfer(String sessionKey, int page, int index,
			boolean onlyNew) throws Exception {
		TransferService.rejectTransfer(sessionKey, page, index,
				transfer.transferId, incomingSet, onlyNew);
	}

	public final void cancelTransfer(String sessionKey, int page, int index,
			boolean onlyNew) throws Exception {
		TransferService.cancelTransfer(sessionKey, page, index,
				transfer.transferId, outgoingSet, onlyNew);
	}

	public final void refresh(String sessionKey, boolean onlyNew) throws Exception {
		String transferId = transfer.transferId;
		// Any direction other than "incoming" uses the outgoing pager.
		if (direction.equals("incoming")) {
			TransferService.getTransfer(sessionKey, transferId, incomingSet, selectedIndex, onlyNew);
		} else {
			TransferService.getTransfer(sessionKey, transferId, outgoingSet, selectedIndex, onlyNew);
		}

	}

	public final void loadTransfers(String sessionKey, String type, String userId, boolean onlyNew)
			throws Exception {
		System.gc();
		Thread.sleep(80);
		String filter = null;
		TransferPager pager = null;
		boolean fetch = true;
		// A "_refresh" type swaps in a new pager and turns into the plain type, so the cache check
		// below then runs on the new pager.
		if (type.equals("incoming_refresh")) {
			filter = "<ToUserId>" + userId + "</ToUserId>";
			incomingSet = new TransferPager();
			pager = incomingSet;
			type = "incoming";
		}
		if (type.equals("outgoing_refresh")) {
			filter = "<FromUserId>" + userId + "</FromUserId>";
			outgoingSet = new TransferPager();
			pager = outgoingSet;
			type = "outgoing";
		}
		if (type.equals("incoming")) {
			filter = "<ToUserId>" + userId + "</ToUserId>";
			pager = incomingSet;
			// A current page already held skips the fetch; a failing lookup counts as not held.
			try {
				if (pager.getPage(pager.currentPage) != null) {
					fetch = false;
				}
			} catch (Throwable th) {
				fetch = true;
			}
		}
		if (type.equals("outgoing")) {
			filter = "<FromUserId>" + userId + "</FromUserId>";
			pager = outgoingSet;
			try {
				if (pager.getPage(pager.currentPage) != null) {
					fetch = false;
				}
			} catch (Throwable th) {
				fetch = true;
			}
		}
		// An unknown type leaves pager null, yet a fetch is still made.
		if (fetch) {
			TransferService.getTransfersByPage(sessionKey, type, userId, pager,
					pageSize, filter, onlyNew);
		}
	}
}
