package unnamed;

/**
 * Holds incoming and outgoing transfer pages for one contact with the current page and direction.
 */
public final class MessageSession {
	public TransferPager incomingSet = null;
	public TransferPager outgoingSet = null;

	private CallEntry contact = null;
	private int pageNumber;
	private String direction;

	public int pageSize;

	public MessageSession() {
		super();
		incomingSet = new TransferPager();
		outgoingSet = new TransferPager();
	}

	public final void selectTransfer(CallEntry contact, int pageNumber,
			String direction) {
		this.contact = contact;
		this.pageNumber = pageNumber;
		this.direction = direction;
	}

	public final CallEntry getSession() {
		return contact;
	}

	public final String getMode() {
		return direction;
	}

	public final void acceptTransfer(String urlString, int scount,
			int hcount, String unlockCode, boolean writeFlag) throws Exception {
		try {
			String newCode = unlockCode;
			// null means no unlock element is sent; an empty code is rejected before the call.
			if (unlockCode != null) {
				if (unlockCode.length() == 0)
					throw new Exception(Localization.translate("error_NoUnlockCode"));
				newCode = "<UnlockCode>" + XmlWriter.escapeText(unlockCode) + "</UnlockCode>";
			}
			// contact must be set through selectTransfer first, or this throws.
			TransferService.acceptTransfer(urlString, scount, hcount,
					contact.transferId, incomingSet, newCode, writeFlag);
		} catch (Throwable railure) {
			throw railure;
		}
	}

	public final void rejectTransfer(String urlString, int scount, int hcount,
			boolean writeFlag) {
		TransferService.rejectTransfer(urlString, scount, hcount,
				contact.transferId, incomingSet, writeFlag);
	}

	public final void cancelTransfer(String urlString, int scount, int hcount,
			boolean writeFlag) {
		TransferService.cancelTransfer(urlString, scount, hcount,
				contact.transferId, outgoingSet, writeFlag);
	}

	public final void refresh(String urlString, boolean writeFlag) {
		String userId = contact.transferId;
		// Any direction other than "incoming" is treated as outgoing.
		if (direction.equals("incoming")) {
			TransferService.getTransfer(urlString, userId, incomingSet, pageNumber, writeFlag);
		} else {
			TransferService.getTransfer(urlString, userId, outgoingSet, pageNumber, writeFlag);
		}

	}

	public final void loadTransfers(String urlString, String outdir, String userId, boolean writeFlag)
			throws Exception {
		try {
			System.gc();
			Thread.sleep(80);
			String xmlString = null;
			TransferPager target = null;
			boolean parseFlag = true;
			// The refresh variants replace the cached pager, then continue as a plain page fetch,
			// which always reloads because the new pager has nothing cached.
			if (outdir.equals("incoming_refresh")) {
				xmlString = "<ToUserId>" + userId + "</ToUserId>";
				incomingSet = new TransferPager();
				target = incomingSet;
				outdir = "incoming";
			}
			if (outdir.equals("outgoing_refresh")) {
				xmlString = "<FromUserId>" + userId + "</FromUserId>";
				outgoingSet = new TransferPager();
				target = outgoingSet;
				outdir = "outgoing";
			}
			if (outdir.equals("incoming")) {
				xmlString = "<ToUserId>" + userId + "</ToUserId>";
				target = incomingSet;
				try {
					// A page that is already cached is not fetched again; a lookup failure is
					// treated as not cached.
					if (target.getPage(target.currentPage) != null) {
						parseFlag = false;
					}
				} catch (Throwable th) {
					parseFlag = true;
				}
			}
			if (outdir.equals("outgoing")) {
				xmlString = "<FromUserId>" + userId + "</FromUserId>";
				target = outgoingSet;
				try {
					if (target.getPage(target.currentPage) != null) {
						parseFlag = false;
					}
				} catch (Throwable th) {
					parseFlag = true;
				}
			}
			// An unknown outdir leaves target null, yet a fetch is still made.
			if (parseFlag) {
				TransferService.getTransfersByPage(urlString, outdir, userId, target,
						pageSize, xmlString, writeFlag);
			}
		} catch (Throwable railure) {
			throw railure;
		}
	}
}
