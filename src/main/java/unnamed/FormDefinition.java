/*
 * Holds the choice lists and text fields of one form step and turns them into LCDUI screens.
 * Callers size and fill the lists and fields through the setters, buildScreens makes one List per
 * choice list followed by a single Form with every text field, and selectListValue and
 * setFieldValue write the user's input back into the same objects that getFields and getLists
 * return.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class FormDefinition {
	/** 窗口标题 */
	private String title;
	private CurrencyService[] fields = null;
	private SmsService[] lists = null;
	public String formId;
	public Displayable[] screens = null;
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
		// Each row's key is shown, and the row whose value equals selectedValue is preselected, so
		// an earlier choice is shown again when screens are rebuilt.
		List list = new List(title, List.IMPLICIT, new String[0],
				new Image[0]);
		for (int i = 0; i < reqList.getRowCount(); i++) {
			int index = list.append(reqList.getRow(i).key, null);
			if ((reqList.selectedValue != null)
					&& reqList.selectedValue.equals(reqList.getRow(i).value)) {
				list.setSelectedIndex(index, true);
			}
		}
		list.addCommand(nextCommand);
		list.addCommand(backCommand);
		// nextCommand doubles as the select command, so picking a row fires it straight away.
		list.setSelectCommand(nextCommand);
		return list;
	}

	public final void buildScreens(CallEntry context, int phoneHeadLength,
			Command backCommand, Command okCommand, Command nextCommand,
			Command sendCommand) {
		int screenCount = 0;
		boolean areLists = false;
		boolean isField = false;
		if ((this.lists != null) && (this.lists.length > 0)) {
			screenCount += this.lists.length;
			areLists = true;
		}
		if ((this.fields != null) && (this.fields.length > 0)) {
			screenCount++;
			isField = true;
		}
		boolean isLastList;
		this.screens = new Displayable[screenCount];
		if (areLists) {
			for (int j = 0; j < this.lists.length; j++) {
				// Example: two lists plus fields give three screens, both lists get nextCommand
				// and the form is screen 2; with two lists and no fields the second list gets
				// okCommand, as it is the last screen.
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
			int formIndex = this.screens.length - 1;
			TextField field;
			int i;
			CurrencyService nextField;
			AuthInfo param;
			String value;
			String sampleNote;

			// 初始化窗口。
			Form form = new Form(this.title);
			for (i = 0; i < this.fields.length; i++) {
				nextField = this.fields[i];
				param = null;
				if (context != null) {
					param = context.findParam(nextField.fieldId);
				}

				// 从数据中取值
				value = "";
				// Initial text comes from the context's parameter with the same field id, else the
				// field's current value, else its default, else empty.
				if (param != null) {
					value = param.value;
				} else if (nextField.value != null) {
					value = nextField.value;
				} else if (nextField.defaultValue != null) {
					value = nextField.defaultValue;
				}

				if (nextField.fieldId.equals("Amount")) {
					// The Amount field starts empty in decimal mode; the value worked out above is
					// not put in it.
					field = new TextField(nextField.title, null,
							nextField.maxLength, TextField.DECIMAL);
				} else {
					sampleNote = "";
					if (nextField.sample != null) {
						sampleNote = " (" + Localization.translate("Sample") + ":" + nextField.sample + ")";
					}
					if (nextField.fieldId.equals("phone")) {
						// Room is added for phoneHeadLength extra characters, e.g. maxLength 9 and
						// a head length of 4 give 13.
						int len = nextField.maxLength + phoneHeadLength;
						field = new TextField(nextField.title + sampleNote, value, len,
								TextField.PHONENUMBER);
					} else {
						field = new TextField(nextField.title + sampleNote, value,
								nextField.maxLength, TextField.ANY);
					}
				}
				form.append(field);
				// Exactly one item is appended per field, so index i is the field just added.
				form.get(i).setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP
						| Item.LAYOUT_LEFT);
			}
			form.addCommand(sendCommand);
			form.addCommand(backCommand);
			this.screens[formIndex] = form;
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

	public final void setScalarField(int index, String sample, String fieldId, int maxLength,
			int minLength, String title, String value) {
		this.fields[index] = new CurrencyService(sample, fieldId, maxLength, minLength,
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
		// The value is stored before the length check, so a too-short value stays in the field
		// when the exception is thrown; e.g. minLength 4 and "12" keeps "12" and throws.
		fields[fieldIndex].value = value;
		if (this.fields[fieldIndex].value.length() < this.fields[fieldIndex].minLength) {
			throw new Exception(Localization.translate("FieldLen") + this.fields[fieldIndex].title + Localization.translate("Undersized"));
		}
	}

	public final void selectListValue(int list, int index) {
		this.lists[list].selectedValue = this.lists[list].getRow(index).value;
	}
}
