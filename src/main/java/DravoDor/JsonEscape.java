/*
 * Escapes text for use inside a JSON string literal. The String overload allocates a buffer of the
 * input's length and delegates to the StringBuffer overload, which appends to the caller's buffer
 * and does nothing when either argument is null.
 */
package DravoDor;

class JsonEscape  {
	
	public static String escape(String text)
	{
		if (text == null)
			return text;
		StringBuffer sb = new StringBuffer(text.length());
		escape(text, sb);
		return sb.toString();
	}

	public static void escape (String text, StringBuffer sb)
	{
		if (null == text || null == sb)
			return;
		int len = text.length();
		char c;
	
		for (int i=0; i<len; ++i) {
			c = text.charAt(i);
			if (c=='"')
				sb.append("\\\"");
			else if (c=='\n')
				sb.append("\\n");
			else if (c=='\r')
				sb.append("\\r");
			else if (c=='\t')
				sb.append("\\t");
			else if (c=='\b')
				sb.append("\\b");
			else if (c=='\f')
				sb.append("\\f");
			else if (c=='/')
				sb.append("\\/");
			else if (c=='\\')
				sb.append("\\\\");
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
			sb.append(c);
		}
	}


}
