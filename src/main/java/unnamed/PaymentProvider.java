/*
 * Tracks one payment with a provider as a series of numbered forms. setPayment records the payment
 * id, current form number and form count; prepareForms then allocates formTotal - 1
 * FormDefinitions, one for each form after form 0, and addForm fills the slot of the current form
 * number, so these three run in that order. buildXml writes the request body for a form number.
 */
package unnamed;

public final class PaymentProvider {
	private PaymentInfo provider;
	private int paymentId;
	private int currentForm = 0;
	private int formTotal = 0;
	private String state;
	private FormDefinition[] forms = null;

	public PaymentProvider(PaymentInfo provider) {
		super();
		this.provider = provider;
	}

	public PaymentProvider(String providerId, String providerName) {
		super();
		provider = new PaymentInfo(providerId, providerName);
	}

	public final void setPayment(int paymentId, int currentForm, int formTotal, String state) {
		this.paymentId = paymentId;
		this.currentForm = currentForm;
		this.formTotal = formTotal;
		this.state = state;
	}

	public final PaymentInfo getProvider() {
		return provider;
	}

	public final int getPaymentId() {
		return paymentId;
	}

	public final int getCurrentForm() {
		return currentForm;
	}

	public final String getState() {
		return state;
	}

	public final void prepareForms() {
		if (forms == null) {
			// Form numbers are 1-based: with formTotal 3 the array has two slots, form 1 in slot 0
			// and form 2 in slot 1. Allocation happens once, so later calls keep the forms.
			forms = new FormDefinition[formTotal - 1];
		}
	}

	public final void addForm(String formId, String title) {
		forms[currentForm - 1] = new FormDefinition(formId, title);
	}

	public final FormDefinition getForm(int index) {
		return forms[index - 1];
	}

	public final String buildXml(int formIndex) {
		String xmlString;
		// Form 0 has no FormDefinition, so only the provider element is written.
		if (formIndex == 0) {
			xmlString = "<ProviderId>" + provider.name + "</ProviderId>";
			return xmlString;
		}
		FormDefinition form = forms[formIndex - 1];
		xmlString = "<ProviderId>" + provider.name + "</ProviderId>";
		xmlString += "<PaymentId>" + paymentId + "</PaymentId>";
		xmlString += "<FormId>" + form.formId + "</FormId>"
				+ "<Params>";

		CurrencyService[] fields = form.getFields();
		SmsService[] lists = form.getLists();
		if (fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				xmlString += "<ScalarParam FieldId=\"" + fields[i].fieldId
						+ "\"" + "><Value>" + fields[i].value + "</Value>"
						+ "</ScalarParam>";
			}
		}
		if (lists.length > 0) {
			for (int i = 0; i < lists.length; i++) {
				xmlString += "<ListParam FieldId=\"" + lists[i].fieldId + "\""
					+ "><Items><Value>" + lists[i].selectedValue
					+ "</Value></Items></ListParam>";
			}
		}
		xmlString += "</Params>";
		return xmlString;
	}
}
