/*
 * Title and data pair for one contact row, ordered by title alone.
 */
package app.contactedit;

public class ContactItem2 implements Comparable<Object>
{
	private String title;
	private String data;

	public ContactItem2(String title, String data)
	{
		this.title = title;
		this.data = data;
	}

	@Override
	public int compareTo(Object another)
	{
		// The cast means comparing against any other type throws ClassCastException; a null title
		// throws NullPointerException.
		return compareTitle((ContactItem2)another);
	}

	public int compareTitle(ContactItem2 other)
	{
		// Case-sensitive order by character code, so "Zoe" sorts before "adam".
		return title.compareTo(other.title);
	}

	public String getData()
	{
		return data;
	}

	public String getTitle()
	{
		return title;
	}
}
