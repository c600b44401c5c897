/*
 * Parses XML from a Reader by recursive descent over XmlLexer tokens. parse requires a "<"
 * followed by a name; parseElement then reads attributes until ">" or "/>", recurses into each
 * child and checks the closing tag against the element's name. Every error goes through fail,
 * which throws XmlParseException carrying the lexer's line and column, so code after a fail call
 * runs only when the check passed.
 */
package unnamed;

import java.io.Reader;

public final class XmlParser
{
	private XmlLexer lexer;

	public XmlParser(final Reader reader)
    {
		lexer = new XmlLexer(reader);
	}

	private final void fail(final String message)
    {
		throw new XmlParseException(lexer.line, lexer.column, message);
	}

	// token codes: 0 name, 1 value, 2 "<", 3 ">", 4 "</", 5 "/>", 6 "="
	private final XmlElement parseElement(final String name)
    {
		final XmlElement element = new XmlElement(name);

		for (;;)
        {
			switch (lexer.nextToken()) {
				case 0: {
					// Saved before the next nextToken call, after which lexer.text holds that
					// token's text instead.
					final String attrName = lexer.text;
					final int token = lexer.nextToken();
					if ((token != 6)
							|| (lexer.nextToken() != 1)) {
						fail("Attribute value expected");
					}

					element.addAttribute(attrName, lexer.readValue());
					break;
				}

				case 3:
					int token;

					// Each "<" followed by a name opens a child, which the recursive call consumes
					// up to and including its own closing tag.
					while ((token = lexer.nextToken()) == 2) {
						if (lexer.nextToken() != 0) {
							fail("Element name expected");
						}

						XmlElement child = parseElement(lexer.text);
						element.addChild(child);
					}

					// Text is accepted only after all children, so "<a><b/>hi</a>" parses but
					// "<a>hi<b/></a>" fails with "Element is not closed".
					if (token == 1) {
						element.setText(lexer.readValue());
						token = lexer.nextToken();
					}

					if (token != 4
							|| lexer.nextToken() != 0
							|| !lexer.text.equals(name)
							|| lexer.nextToken() != 3) {
						fail("Element is not closed");
					}

					return element;

				// A self-closing tag ends the element with its attributes only, with no children
				// or text.
				case 5:
					return element;

				default:
					fail("Unexpected token");
			}
		}
	}

	public final XmlElement parse()
    {
		// Anything before the first "<" and name, including another token first, is rejected as
		// having no root element.
		if ((lexer.nextToken() != 2)
				|| (lexer.nextToken() != 0)) {
			fail("No root element");
		}

		return parseElement(lexer.text);
	}
}
