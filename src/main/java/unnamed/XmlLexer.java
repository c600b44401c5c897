/*
 * A hand-written tokenizer that reads characters from a `Reader` with one character of lookahead.
 * It switches between tag mode, after "<" or "</", and content mode. `nextToken` returns the next
 * token code and leaves its name or text in `text`, which `readValue` returns. `line` and `column`
 * follow the read position so errors can report where they happened.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits an XML document into the tokens XmlParser reads: 0 name, 1 value or text, 2 "<", 3 ">",
 * 4 "</", 5 "/>", 6 "=", -1 end or error. The declaration, comments and whitespace between tags
 * are skipped; entities are decoded.
 */
final class XmlLexer
{
	/**
	 * Line of the next character to read, counted from 1. Each newline adds one and resets
	 * `column`.
	 */
	int line = 1;
	int column = 0;
	String text;
	private final Reader reader;
	/**
	 * -2 means no character is buffered. -1 is the `Reader`'s end of stream, so it cannot serve as
	 * the empty marker.
	 */
	private int peeked = -2;
	/**
	 * True from "<" or "</" until ">" or "/>", while names, "=" and quoted values are read.
	 */
	private boolean inTag;

	XmlLexer(final Reader reader)
	{
		this.reader = reader;
	}

	private int peek()
	{
		if (peeked == -2)
		{
			try
			{
				peeked = reader.read();
			}
			catch (IOException e)
			{
				// An I/O failure becomes an `XmlParseException` carrying the current position.
				throw new XmlParseException(line, column, e.getMessage());
			}
		}
		return peeked;
	}

	private int read()
	{
		final int c = peek();
		peeked = -2;
		if (c == '\n')
		{
			++line;
			column = 0;
		}
		else
		{
			++column;
		}
		return c;
	}

	private static boolean isNameChar(final int c)
	{
		return Character.isLetterOrDigit((char) c) || c == ':' || c == '.' || c == '-' || c == '_';
	}

	private static boolean isSpace(final int c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	final int nextToken()
	{
		for (;;)
		{
			if (inTag)
			{
				while (isSpace(peek()))
				{
					read();
				}
				final int c = peek();
				if (c == '>')
				{
					read();
					inTag = false;
					return 3;
				}
				if (c == '/')
				{
					read();
					// A "/" inside a tag must be directly followed by ">", or the result is -1.
					if (read() != '>')
					{
						return -1;
					}
					inTag = false;
					return 5;
				}
				if (c == '=')
				{
					read();
					return 6;
				}
				if (c == '"' || c == '\'')
				{
					read();
					// The value runs up to the matching quote. The next `read` consumes that
					// quote, so 'a"b' keeps the inner double quote.
					text = readUntil(c);
					read();
					return 1;
				}
				if (c != -1 && isNameChar(c))
				{
					final StringBuffer name = new StringBuffer();
					while (isNameChar(peek()))
					{
						name.append((char) read());
					}
					text = name.toString();
					return 0;
				}
				// Any other character in a tag, end of input included, gives -1.
				return -1;
			}
			final int c = peek();
			if (c == -1)
			{
				return -1;
			}
			if (c == '<')
			{
				read();
				final int next = peek();
				if (next == '?' || next == '!')
				{
					// "<?" and "<!" constructs produce no token, and the loop reads on.
					skipMarkup();
					continue;
				}
				inTag = true;
				if (next == '/')
				{
					read();
					return 4;
				}
				return 2;
			}
			text = readUntil('<');
			// Text made only of whitespace is dropped. Other text is returned untrimmed, and its
			// stopping '<' is left unread.
			if (text.trim().length() > 0)
			{
				return 1;
			}
		}
	}

	final String readValue()
	{
		return text;
	}

	// reads up to the stop character, which stays unread, decoding entities on the way
	private String readUntil(final int stop)
	{
		final StringBuffer value = new StringBuffer();
		while (peek() != stop && peek() != -1)
		{
			final int c = read();
			if (c != '&')
			{
				value.append((char) c);
				continue;
			}
			final StringBuffer entity = new StringBuffer();
			// An entity name is cut at ';' or after 10 characters, and the next `read` consumes
			// the ';'.
			while (peek() != ';' && peek() != -1 && entity.length() < 10)
			{
				entity.append((char) read());
			}
			read();
			final String name = entity.toString();
			if (name.equals("amp")) value.append('&');
			else if (name.equals("lt")) value.append('<');
			else if (name.equals("gt")) value.append('>');
			else if (name.equals("quot")) value.append('"');
			else if (name.equals("apos")) value.append('\'');
			else if (name.startsWith("#x")) value.append((char) Integer.parseInt(name.substring(2), 16));
			else if (name.startsWith("#")) value.append((char) Integer.parseInt(name.substring(1)));
			else value.append('&').append(name).append(';');
		}
		return value.toString();
	}

	// skips a declaration, processing instruction or comment up to its closing ">"
	private void skipMarkup()
	{
		// It is treated as a comment only for "<!-". Declarations such as "<!DOCTYPE" end at the
		// first ">", but comments need "-->".
		final boolean comment = read() == '!' && peek() == '-';
		int last = 0;
		int beforeLast = 0;
		for (int c = read(); c != -1; c = read())
		{
			if (c == '>' && (!comment || (last == '-' && beforeLast == '-')))
			{
				return;
			}
			beforeLast = last;
			last = c;
		}
	}
}
