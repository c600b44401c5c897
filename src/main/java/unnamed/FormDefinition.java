package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * One step of a payment dialog: every list becomes its own List screen, and all fields together
 * become a single Form placed last in screens.
 */
public final class FormDefinition {
	/** 窗口标题 */
	private String title;
	private CurrencyService[] fields = null;
	private SmsService[] lists = null;
	public String formId;
	public Displayable[] screens = null;
	/**
	 * Moved by incrementDepth and decrementDepth with no bounds check.
	 */
	public int depth = 0; // hierarchical list depth of form

	public FormDefinition(String formId, String title) {
		this.formId = formId;
		this.title = title;
	}

	public final int incrementDepth() {
		this.depth++;
		return depth;
	}

	public final int decrementDepth() {
		this.depth--;
		return depth;
	}

	private List createList(SmsService reqList, Command backCommand,
			Command nextCommand) {
		List nlist = new List(title, List.IMPLICIT, new String[0],
				new Image[0]);
		for (int l = 0; l < reqList.getRowCount(); l++) {
			int index = nlist.append(reqList.getRow(l).key, null);
			// Preselects every item whose value matches; a null selectedValue leaves the platform
			// default selection.
			if ((reqList.selectedValue != null)
					&& reqList.selectedValue.equals(reqList.getRow(l).value)) {
				nlist.setSelectedIndex(index, true);
			}
		}
		nlist.addCommand(nextCommand);
		nlist.addCommand(backCommand);
		nlist.setSelectCommand(nextCommand);
		return nlist;
	}

	public final void buildScreens(CallEntry context, int phoneHeadLength,
			Command backCommand, Command okCommand, Command nextCommand,
			Command sendCommand) {
		// Screen count: one per list plus one Form if there is at least one field, e.g. 2 lists
		// and 3 fields give 3 screens.
		int jj = 0;
		boolean areLists = false;
		boolean isField = false;
		if ((this.lists != null) && (this.lists.length > 0)) {
			jj += this.lists.length;
			areLists = true;
		}
		if ((this.fields != null) && (this.fields.length > 0)) {
			jj++;
			isField = true;
		}
		boolean isLastList;
		this.screens = new Displayable[jj];
		if (areLists) {
			for (int j = 0; j < this.lists.length; j++) {
				// Only the final list gets okCommand instead of nextCommand, and only when no Form
				// follows it.
				isLastList = ((j == (this.lists.length - 1)) & !isField);
				if (isLastList) {
					this.screens[j] = this.createList(this.lists[j],
							backCommand, okCommand);
				} else {
					this.screens[j] = this.createList(this.lists[j],
							backCommand, nextCommand);
				}
			}
		}
		if (isField) {
			Displayable[] itemArray = this.screens;
			// The Form always takes the last slot, after all list screens.
			int fieldkey = this.screens.length - 1;
			Command aCommand = sendCommand;
			Command bCommand = backCommand;
			int headerLength = phoneHeadLength;
			CallEntry scontext = context;
			FormDefinition localForm = this;
			TextField field;
			StringBuffer sb;
			int i;
			CurrencyService nextField;
			AuthInfo tp;
			String fv;
			String addNote;

			// 初始化窗口。
			Form form = new Form(localForm.title);
			for (i = 0; i < localForm.fields.length; i++) {
				nextField = localForm.fields[i];
				tp = null;
				if (scontext != null) {
					tp = scontext.findEntry(nextField.serviceUrl);
				}

				// 从数据中取值
				fv = "";
				if (tp != null) {
					fv = tp.second;
				} else if (nextField.message != null) {
					fv = nextField.message;
				} else if (nextField.value != null) {
					fv = nextField.value;
				}

				// Amount fields start empty and accept only decimal input, ignoring any preset
				// value and sample.
				if (nextField.serviceUrl.equals("Amount")) {
					field = new TextField(nextField.soapAction, null,
							nextField.status, TextField.DECIMAL);
				} else {
					addNote = "";
					if (nextField.name != null) {
						sb = new StringBuffer();
						sb.append(" (");
						sb.append(Localization.translate("Sample"));
						sb.append(":");
						sb.append(nextField.name);
						sb.append(")");
						addNote = sb.toString();
					}
					if (nextField.serviceUrl.equals("phone")) {
						// Phone fields get extra room for the header length passed in, e.g. max 10
						// plus header 3 allows 13 characters.
						int len = nextField.status + headerLength;
						field = new TextField(nextField.soapAction + addNote, fv, len,
								TextField.PHONENUMBER);
					} else {
						field = new TextField(nextField.soapAction + addNote, fv,
								nextField.status, TextField.ANY);
					}
				}
				form.append(field);
				// Index i matches the field just appended because the form starts empty and gets
				// one item per field.
				form.get(i).setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP
						| Item.LAYOUT_LEFT);
			}
			form.addCommand(aCommand);
			form.addCommand(bCommand);
			itemArray[fieldkey] = form;
		}
	}

	public final void setScalarCount(int count) {
		this.fields = new CurrencyService[count];
	}

	public final void setListCount(int count) {
		this.lists = new SmsService[count];
	}

	public final void setListField(int listkey, String listTitle, String listId) {
		this.lists[listkey] = new SmsService(listTitle, listId, listkey);
	}

	public final void setListItemCount(int list, int count) {
		this.lists[list].allocateRows(count);
	}

	public final void setListItem(int list, int itemKey, String itemValue,
			String itemLabel) {
		this.lists[list].setRow(itemKey, itemValue, itemLabel);
	}

	public final void setScalarField(int ikey, String sample, String fieldId, int maxLength,
			int minLength, String title, String value) {
		this.fields[ikey] = new CurrencyService(sample, fieldId, maxLength, minLength,
				title, value);
	}

	public final CurrencyService[] getFields() {
		return fields;
	}

	public final SmsService[] getLists() {
		return lists;
	}

	public final CurrencyService getField(int index) {
		return fields[index];
	}

	public final void setFieldValue(int fieldIndex, String value) throws Throwable {
		// The value is kept even when it is too short; the exception only reports the length
		// error.
		fields[fieldIndex].message = value;
		if (this.fields[fieldIndex].message.length() < this.fields[fieldIndex].sortOrder) {
			throw new Exception(Localization.translate("FieldLen") + this.fields[fieldIndex].soapAction + Localization.translate("Undersized"));
		}
	}

	public final void selectListValue(int list, int index) {
		this.lists[list].selectedValue = this.lists[list].getRow(index).value;
	}
}
