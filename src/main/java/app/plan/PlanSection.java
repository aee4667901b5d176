/*
 * Holds one numbered day of a plan as an ordered list of items. The items are headings, notes, and
 * items that carry a parsed reference. Check state lives on the items. The section counts that
 * state to report completion, and it finds the next unchecked item with a reference after a given
 * one, wrapping round to the start.
 */
package app.plan;

import java.util.ArrayList;
import java.util.List;

import model.BookLocator;

public class PlanSection
{
	private final List items;
	private int number;

	public PlanSection(int number)
	{
		this.number=number;

		items=new ArrayList();
	}

	public Item addHeading()
	{
		Item ret=new Item();
		ret.setType(ItemType.HEADING);
		items.add(ret);
		return ret;
	}

	public Item addNotes()
	{
		Item ret=new Item();
		ret.setType(ItemType.NOTES);
		items.add(ret);
		return ret;
	}

	/**
	 * Unlike the other add methods, this sets no type, only the reference; getNextItem only moves
	 * to items whose reference is set.
	 */
	public Item addText(String reference)
	{
		Item ret=new Item();

		BookLocator bl=new BookLocator(reference);
		ret.setReference(bl);

		items.add(ret);

		return ret;
	}

	public void uncheckAll()
	{
		for (Item i : getItems())
			i.setChecked(false);
	}

	public int countChecked()
	{
		int ret=0;
		for (Item i : getItems())
			if (i.isChecked())
				ret++;
		return ret;
	}

	public int getNumber()
	{
		return number;
	}

	public List<Item> getItems()
	{
		return items;
	}

	public Item getNextItem(Item item)
	{
		Item ret=null;

		List items=getItems();

		int index=items.indexOf(item);
		if (index>=0)
		{
			for (int i=index+1;i<items.size();i++)
			{
				Item findItem=(Item)items.get(i);
				if (!findItem.isChecked() && findItem!=item && findItem.getReference()!=null)
				{
					ret=findItem;
					break;
				}
			}

			if (ret==null)
			{
				for (int i=0;i<index;i++)
				{
					Item findItem=(Item)items.get(i);
					if (!findItem.isChecked() && findItem!=item && findItem.getReference()!=null)
					{
						ret=findItem;
						break;
					}
				}
			}
		}

		return ret;
	}

	public boolean isAllChecked()
	{
		// An empty section counts as all checked, since zero checked equals zero items.
		return countChecked()==getItems().size();
	}
}
