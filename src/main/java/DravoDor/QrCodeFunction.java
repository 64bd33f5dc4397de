/*
 * Builds one HTML img tag per input value, each pointing at a Google Chart API QR code URL.
 * Parameters give width, height and charset in that order, with defaults of 150, 150 and UTF-8.
 * The charset both URL-encodes the value and is sent as the output encoding.
 */
package DravoDor;

public class QrCodeFunction
	implements Function
{

	@Override
	public String evaluate(String[] values, String[] parameters) throws AuthException
	{

		String r = "";
		String options = "UTF-8";
		String width = "150";
		String height = "150";

		if (parameters.length > 0)
		{
			width = parameters[0];
		}

		if (parameters.length > 1)
		{
			height = parameters[1];
		}

		if (parameters.length > 2)
		{
			// An unknown charset name makes Charset.forName throw once the first value is encoded.
			options = parameters[2];
		}

		// An empty values array returns an empty string.
		for (int i = 0; i < values.length; i++)
		{
			r += "<img src='";

			// The value is URL-encoded for the chl parameter. Every piece is then escaped, including
			// the single quote, because the URL sits inside a single-quoted attribute.
			r += "http://chart.apis.google.com/chart?chs=" + escapeAttribute(width) + "x" + escapeAttribute(height) + "&cht=qr"
					+ "&chl=" + escapeAttribute(java.net.URLEncoder.encode(values[i], java.nio.charset.Charset.forName(options))) + "&choe=" + escapeAttribute(options);

			r += "'>";
		}

		return r;
	}

	/**
	 * Escapes the five HTML-special characters so that a value stays inside the single-quoted
	 * attribute. Null becomes an empty string.
	 */
	private static String escapeAttribute(String value)
	{
		if (value == null)
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}

		return sb.toString();
	}
}
