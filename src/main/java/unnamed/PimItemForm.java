/*
 * Shows one PIM item as a form with one labelled item per supported field that holds a value, plus
 * a Back command that returns to the owning ContactGroupList. The constructor runs populate, which
 * walks the list's supported fields and turns the first value of each into a StringItem or a
 * DateField according to its data type. commandAction handles Back by passing the owner to
 * ContactGroupList.reload and then making the owner current again.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

final class PimItemForm extends Form implements CommandListener
{
	private final Command backCommand;

	private final PIMItem item;

	private final Hashtable shownFields;

	private final ContactGroupList owner;

	public PimItemForm(ContactGroupList owner, PIMItem item)
	{
		super("PIM Item");

		this.owner = owner;

		this.backCommand = new Command("Back", Command.BACK, 1);

		this.shownFields = new Hashtable();

		this.item = item;

		// If reading the item fails, the stack trace is printed and the form still opens, with any
		// fields appended before the failure and the Back command.
		try {
			populate();
		} catch (PIMException e) {
			e.printStackTrace();
		}

		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	private void populate() throws PIMException
    {
		// Clearing first lets populate run again without duplicating items.
		deleteAll();
		shownFields.clear();

		int[] fields = item.getPIMList().getSupportedFields();
		for (int i = 0; i < fields.length; i++)
		{
			int field = fields[i];
			// Contact.CLASS is left out for contacts.
			if ((item instanceof Contact)
					&& (field == Contact.CLASS)) {
				continue;
			}
			// Only value index 0 is read below, so a field with several values shows just its
			// first one.
			if (item.countValues(field) == 0)
				continue;

			int dataType = item.getPIMList().getFieldDataType(field);
			String label = item.getPIMList().getFieldLabel(field);
			Item formItem = null;

			switch (dataType)
			{
				case PIMItem.BINARY:
					// Binary data is shown only by its size; for example, 2048 bytes appear as
					// "2048 bytes".
					byte[] data = item.getBinary(field, 0);
					if (data != null)
						formItem = new StringItem(label, data.length + " bytes");

					break;
				case PIMItem.BOOLEAN:
					boolean flag = item.getBoolean(field, 0);
					formItem = new StringItem(label, flag ? "yes" : "no");

					break;
				case PIMItem.DATE:
					long date = item.getDate(field, 0);

					// Dates are shown with their time, except a contact's birthday, which is shown
					// as a date only.
					int fieldType = DateField.DATE_TIME;

					if (item instanceof Contact)
					{
						switch (field)
						{
							case Contact.BIRTHDAY:
								fieldType = DateField.DATE;
								break;
						}
					}

					DateField dateField = new DateField(label, fieldType);
					dateField.setDate(new Date(date));
					formItem = dateField;

					break;
				case PIMItem.INT:
					int value = item.getInt(field, 0);
					formItem = new StringItem(label, String.valueOf(value));

					break;
				case PIMItem.STRING:
					String text = item.getString(field, 0);
					// A null string is shown as an empty value.
					if (text == null)
						text = "";

					formItem = new StringItem(label, text);

					break;
				case PIMItem.STRING_ARRAY:
					String[] strings = item.getStringArray(field, 0);
					if (strings != null)
						formItem = new StringItem(label, joinStrings(strings));

					break;
			}

			append(formItem);
		}
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		// Other commands are ignored; Back passes the owner to ContactGroupList.reload before
		// making it the current screen.
		if (cmd == backCommand) 
        {
			ContactGroupList.reload(owner);
			ContactGroupList.getDisplay(owner).setCurrent(owner);
        }
    }

	/**
	 * Joins the non-empty strings with ", " and skips null and empty ones; for example, {"Main
	 * St", null, "", "Town"} gives "Main St, Town", and an all-empty array gives "".
	 */
	private static String joinStrings(String[] strings)
    {
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < strings.length; i++)
        {
			if ((strings[i] == null) || (strings[i].length() <= 0))
            {
				continue;
			}

			if (ret.length() > 0)
            {
				ret.append(", ");
			}

			ret.append(strings[i]);
		}

		return ret.toString();
	}
}
