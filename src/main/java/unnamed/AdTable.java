package unnamed;

import java.util.Vector;

/**
 * Fixed size table of payment details, shrunk only by removeAd.
 */
public final class AdTable {
	private PaymentDetails[] ads = null;

	public AdTable(int adCount) {
		super();
		if (ads == null) {
			ads = new PaymentDetails[adCount];
		}
	}

	public final int size() {
		return ads.length;
	}

	public final void setAd(int index, String adId, String billType,
			String cycleType, boolean repeatFlag, String targetService,
			String promoCode, String targetServiceProvider,
			String targetServiceId, String billCycleType,
			String billingMethod, String billerId, String billerName,
			String billerAddress, String promoName) {
		ads[index] = new PaymentDetails(adId, billType, cycleType, repeatFlag,
				targetService, promoCode, targetServiceProvider,
				targetServiceId, billCycleType, billingMethod, billerId,
				billerName, billerAddress, promoName);
	}

	public final PaymentDetails getAd(int index) {
		return ads[index];
	}

	public final void removeAd(String adId) {
		Vector t = new Vector();
		for (int i = 0; i < ads.length; i++) {
			t.addElement(ads[i]);
		}
		// After a removal the next element shifts into slot j, so j steps back to check it.
		for (int j = 0; j < t.size(); j++) {
			if (((PaymentDetails) t.elementAt(j)).callId.equals(adId)) {
				t.removeElementAt(j--);
			}
		}
		ads = new PaymentDetails[t.size()];
		for (int k = 0; k < ads.length; k++) {
			ads[k] = ((PaymentDetails) t.elementAt(k));
		}
	}
}
