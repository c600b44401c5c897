package unnamed;

/**
 * Forms are numbered from 1, so form n is stored at index n-1.
 */
public final class PaymentProvider {
	private PaymentInfo config;
	private int paymentId;
	private int currentForm = 0;
	private int formTotal = 0;
	private String paymentRef;
	private FormDefinition[] forms = null;

	public PaymentProvider(PaymentInfo paymentConfig) {
		super();
		this.config = paymentConfig;
	}

	public PaymentProvider(String providerId, String providerName) {
		super();
		config = new PaymentInfo(providerId, providerName);
	}

	public final void setPayment(int id, int cform, int tform, String myRef) {
		this.paymentId = id;
		this.currentForm = cform;
		this.formTotal = tform;
		this.paymentRef = myRef;
	}

	public final PaymentInfo getConfig() {
		return config;
	}

	public final int getPaymentId() {
		return paymentId;
	}

	public final int getCurrentForm() {
		return currentForm;
	}

	public final String getPaymentRef() {
		return paymentRef;
	}

	public final void prepareForms() {
		if (forms == null) {
			// One slot fewer than formTotal, since form 0 carries no definition and only the
			// provider id.
			forms = new FormDefinition[formTotal - 1];
		}
	}

	public final void addForm(String id, String title) {
		// The slot depends on currentForm, so setPayment must come first.
		forms[currentForm - 1] = new FormDefinition(id, title);
	}

	public final FormDefinition getForm(int index) {
		return forms[index - 1];
	}

	public final String buildXml(int formIndex) {
		String xmlString;
		if (formIndex == 0) {
			// Form 0 sends only the provider id.
			xmlString = "<ProviderId>" + config.name + "</ProviderId>";
			return xmlString;
		}
		FormDefinition cform = forms[formIndex - 1];
		xmlString = "<ProviderId>" + config.name + "</ProviderId>";
		xmlString += "<PaymentId>" + paymentId + "</PaymentId>";
		xmlString += "<FormId>" + cform.formId + "</FormId>"
				+ "<Params>";

		CurrencyService[] vars = cform.getFields();
		SmsService[] lists = cform.getLists();
		// Fields and lists must both be non-null here, or the length checks throw.
		if (vars.length > 0) {
			for (int o = 0; o < vars.length; o++) {
				xmlString += "<ScalarParam FieldId=\"" + vars[o].fieldId
						+ "\"" + "><Value>" + vars[o].value + "</Value>"
						+ "</ScalarParam>";
			}
		}
		if (lists.length > 0) {
			for (int n = 0; n < lists.length; n++) {
				xmlString += "<ListParam FieldId=\"" + lists[n].label + "\""
					+ "><Items><Value>" + lists[n].extra
					+ "</Value></Items></ListParam>";
			}
		}
		xmlString += "</Params>";
		return xmlString;
	}
}
