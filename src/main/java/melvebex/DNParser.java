package melvebex;

/**
 * Looks up one attribute in a DN string. Each lookup resets pos and rescans from the start, so one
 * instance handles one lookup at a time.
 */
public final class DNParser
{
	private final int length;
	private final char[] chars;
	private int pos;
	/** parser error message */
	private static final String ERROR_PARSE_ERROR = "Failed to parse DN";
	
	/**
	 * @param dn - distinguished name
	 */
	public DNParser(String dn)
	{
		chars = dn.toCharArray();
		length = chars.length;
	}
	
	/**
	 * The method which returns an empty string if the attribute is in the DN but has empty value,
	 * and null if it is missing or the DN is malformed
	 * @param attribute - attribute name
	 */
	public String get(String attribute)
	{
		try
		{
			return find(attribute);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The method which returns an empty string if the attribute is in the DN but has empty value,
	 * and throws if the DN is malformed
	 * @param attribute - attribute name
	 */
	public String find(String attribute)
		throws Exception
	{
		if (attribute == null)
			return null;
		pos = 0;
		while (true)
		{
			while (pos < length && chars[pos] == ' ')
				pos++;
			if (pos >= length)
				return null;
			String attType = nextAT();
			while (pos < length && chars[pos] == ' ')
				pos++;
			String attValue;
			if (pos >= length)
			{
				// A type with nothing after '=' counts as present with an empty value, e.g.
				// "O=x,CN=" gives "" for CN.
				if (attribute.equals(attType))
					return "";
				return null;
			}
			else if (chars[pos] == '"')
				attValue = quotedAV();
			else
				attValue = escapedAV();
			// Only the first match is returned; later repeats of the same type are never reached.
			if (attribute.equals(attType))
				return attValue;
			while (pos < length && chars[pos] == ' ')
				pos++;
			if (pos >= length)
				return null;
			// Comma and semicolon both separate entries. Only a quoted value can leave pos
			// elsewhere, e.g. "CN="a"x" fails here.
			if (!(chars[pos] == ',' || chars[pos] == ';'))
				throw new Exception(ERROR_PARSE_ERROR);
			pos++;
		}
	}
	
	private String nextAT()
		throws Exception
	{
		int beg = pos;
		while (pos < length && chars[pos] != '=' && chars[pos] != ' ')
			pos++;
		if (pos >= length)
			throw new Exception(ERROR_PARSE_ERROR);
		int end = pos;
		if (end == beg)
			throw new Exception(ERROR_PARSE_ERROR);
		// Spaces between the type and '=' are allowed, e.g. "CN = x".
		while (pos < length && (chars[pos] == ' ') && !(chars[pos] == '='))
			pos++;
		if ((pos < length) && (chars[pos] == '='))
		{
			pos++;
			return new String(chars, beg, end - beg);
		}
		throw new Exception(ERROR_PARSE_ERROR);
	}
	
	private String quotedAV()
		throws Exception
	{
		pos ++;
		int beg = pos;
		while (true)
		{
			if (pos >= length)
				throw new Exception(ERROR_PARSE_ERROR);
			if (chars[pos] == '"')
				break;
			// A backslash takes the next character along, so an escaped quote does not close the
			// value. The backslash stays in the result.
			if (chars[pos] == '\\')
			{
				if (++pos >= length)
					throw new Exception(ERROR_PARSE_ERROR);
			}
			pos++;
		}
		int end = pos;
		pos++;
		return new String(chars, beg, end - beg);
	}
	
	private String escapedAV()
		throws Exception
	{
		int begin = pos;
		int end;
		while (true)
		{
			if (pos >= length)
				break;
			if (chars[pos] == ',' || chars[pos] == ';')
				break;
			// Unquoted values run up to the next separator and keep trailing spaces and
			// backslashes, e.g. "CN=a ,O=b" gives "a " for CN.
			if (chars[pos] == '\\')
			{
				if (++pos >= length)
					throw new Exception(ERROR_PARSE_ERROR);
			}
			pos++;
		}
		end = pos;
		return new String(chars, begin, end - begin);
	}
}
