package unnamed;

import java.util.Vector;

/**
 * One page of the call journal: a fixed size table of calls, shrunk only by removeCall.
 */
public final class AdTable {
	private PaymentDetails[] calls = null;

	public AdTable(int callCount) {
		super();
		if (calls == null) {
			calls = new PaymentDetails[callCount];
		}
	}

	public final int size() {
		return calls.length;
	}

	public final void setCall(int index, String callId, String callTypeId,
			String callStateId, boolean hasValue, String amount,
			String currencyId, String startTime,
			String endTime, String callingStationId,
			String callingDirection, String callingStatusId, String calledStationId,
			String calledDirection, String calledStatusId) {
		calls[index] = new PaymentDetails(callId, callTypeId, callStateId, hasValue,
				amount, currencyId, startTime,
				endTime, callingStationId, callingDirection, callingStatusId,
				calledStationId, calledDirection, calledStatusId);
	}

	public final PaymentDetails getCall(int index) {
		return calls[index];
	}

	public final void removeCall(String callId) {
		Vector kept = new Vector();
		for (int i = 0; i < calls.length; i++) {
			kept.addElement(calls[i]);
		}
		// After a removal the next element shifts into slot j, so j steps back to check it.
		for (int j = 0; j < kept.size(); j++) {
			if (((PaymentDetails) kept.elementAt(j)).callId.equals(callId)) {
				kept.removeElementAt(j--);
			}
		}
		calls = new PaymentDetails[kept.size()];
		for (int k = 0; k < calls.length; k++) {
			calls[k] = ((PaymentDetails) kept.elementAt(k));
		}
	}
}
