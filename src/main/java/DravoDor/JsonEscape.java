package DravoDor;

class JsonEscape  {
	
	public static String escape(String a)
	{
		if (a == null)
			return a;
		StringBuffer sb = new StringBuffer(a.length());
		escape(a, sb);
		return sb.toString();
	}

	public static void escape (String a, StringBuffer sb)
	{
		if (null == a || null == sb)
			return;
		int len = a.length();
		char c;
	
		for (int i=0; i<len; ++i) {
			c = a.charAt(i);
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
