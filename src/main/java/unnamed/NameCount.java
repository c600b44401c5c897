package unnamed;

public final class NameCount
{
	public String name;
	public String value;
	public int count;

	/**
	 * The first argument is stored in name and the second in value.
	 */
	public NameCount(String email, String name, int count)
    {
		this.value = name;
		this.name = email;
		this.count = count;
	}
}
