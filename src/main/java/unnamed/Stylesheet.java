/*
 * Stores CSS rules in a tree of selector nodes and matches elements against it. parse tokenizes a
 * sheet, skips unsupported at-rules and @media blocks for other media, and for each rule set lets
 * parseSelector walk or create one node per selector part and attach a StyleRule with its
 * specificity. The declaration block is then merged into each selector's rule, ordered by sheet id
 * and position; repeated parse calls add to the same tree. applyRules gathers matching rules for
 * an element in sorted order and returns child and descendant nodes for the caller. resolveUrl
 * joins a relative URL to a base.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Stylesheet
{
	/**
	 * Tag name, lowercased by parseSelector, to the node reached through that tag.
	 */
	private Hashtable tagRules;
	/**
	 * Pseudo-class or pseudo-element name, as written, to its node.
	 */
	private Hashtable pseudoRules;
	/**
	 * keys, keyChars and values are parallel by slot: keyChars holds the operator, keys the
	 * attribute name, and values a Stylesheet for operator 0x07 or a Hashtable from value to
	 * Stylesheet for the others. Each operator and attribute pair has at most one slot.
	 */
	private Vector keys;
	private StringBuffer keyChars;
	private Vector values;
	/**
	 * Node reached through a '>' step from this one.
	 */
	private Stylesheet childNode;
	/**
	 * Node reached through a descendant step from this one.
	 */
	private Stylesheet descendantNode;
	/**
	 * Rules whose selector ends at this node, in parse order.
	 */
	private Vector rules;

	/**
	 * Totals over all parse calls: elapsed milliseconds, characters parsed, and sheet names each
	 * followed by a comma.
	 */
	private long parseTime;
	private int sourceLength;
	private StringBuffer sourceNames;

	/**
	 * Returns this. index counts rule sets and imports, and order is sheetId * 1000 + index, so
	 * sheet 2's sixth entry gets 2005; orders of different sheets stay apart only while each has
	 * fewer than 1000 entries.
	 */
	public final Stylesheet parse(String sheetName, String code, int sheetId)
	{
		long parseStart = System.currentTimeMillis();

		StringUtil tokenizer = new StringUtil(sheetName, code);

		int index = 0;

		while (tokenizer.type != -1)
		{
			if (tokenizer.type == -3)
			{
				if ("media".equals(tokenizer.value))
				{
					tokenizer.next(false);

					boolean validMedia = false;

					while (true)
					{
						// Token types 44, 123, 125 and 59 are the character codes of ',', '{', '}'
						// and ';'. A blank media name counts as a match; otherwise the lowercased
						// name must contain all, screen or handheld, so "print, screen" keeps the
						// block.
						if (tokenizer.type != 44)
						{
							String media = tokenizer.value;

							validMedia |= (media != null && media.trim().length() != 0) ? ((media = media.toLowerCase()).indexOf("all") != -1 || media.indexOf("screen") != -1 || media.indexOf("handheld") != -1) : true;
						}

						tokenizer.next(false);

						if (tokenizer.type == 123 || tokenizer.type == -1) break;
					}

					// Steps past '{'. A kept block's rules are then parsed as top-level rules and
					// its closing '}' is dropped further down.
					tokenizer.next(false);

					if (!validMedia)
					{
						// Skips a rejected block by brace depth, starting at 1 for the '{' just
						// passed; end of input ends the whole parse.
						int openRequired = 1;

						while (true)
						{
							switch (tokenizer.type)
							{
								case -1:
									return this;

								case 123:
									++openRequired;
									break;

								case 125:
									--openRequired;
							}

							tokenizer.next(false);

							if (openRequired <= 0) break;
						}
					}

					continue;
				}

				if ("import".equals(tokenizer.value))
				{
					// Steps over the keyword and the token after it, then drops tokens up to ';'.
					// index still advances, so an import shifts the order of later rules.
					tokenizer.next(false);
					tokenizer.next(false);

					StringBuffer importSegment = new StringBuffer();

					while (tokenizer.type != 59 && tokenizer.type != -1)
					{
						importSegment.append(tokenizer.value);
						tokenizer.next(false);
					}

					tokenizer.next(false);
					++index;
					continue;
				}

				(new StringBuffer()).append("unsupported @").append(tokenizer.value);

				// Skips the rest of any other at-rule: up to its ';', or to the end of its block,
				// counting braces.
				int openRequired = 0;

				// "@font-face { a: b; }" reaches depth 1 at '{', passes the inner ';', and stops
				// at the '}' that brings depth back to 0; the next call steps past it.
				do
				{
					tokenizer.next(false);

					if (tokenizer.type == 123) ++openRequired;
					else if (tokenizer.type == 125) --openRequired;
				}
				while (tokenizer.type != -1 && (openRequired > 0 || tokenizer.type != 59 && tokenizer.type != 125));

				tokenizer.next(false);

				continue;
			}

			// A stray '}', such as the one closing a kept @media block, is skipped.
			if (tokenizer.type == 125)
			{
				tokenizer.next(false);
				continue;
			}

			if (tokenizer.type == -19 || tokenizer.type == -20)
			{
				tokenizer.next(false);
				continue;
			}

			// A comma-separated group yields one StyleRule per supported selector and null for
			// each unsupported one.
			Vector selectors = new Vector();

			selectors.addElement(this.parseSelector(tokenizer));

			while (tokenizer.type == 44)
			{
				tokenizer.next(false);
				selectors.addElement(this.parseSelector(tokenizer));
			}

			StyleRule rule = new StyleRule();

			// Without '{', the selectors are still merged with a rule whose body was never parsed.
			if (tokenizer.type == 123)
			{
				tokenizer.next(false);
				rule.parseBody(tokenizer);
			}

			for (int i = 0; i < selectors.size(); ++i)
			{
				StyleRule selector = (StyleRule)selectors.elementAt(i);

				if (selector == null) continue;

				selector.order = (sheetId * 1000) + index;

				selector.merge(rule);
			}

			tokenizer.next(false);
			++index;
		}

		this.parseTime += (System.currentTimeMillis() - parseStart);
		this.sourceLength += code.length();

		if (this.sourceNames == null) this.sourceNames = new StringBuffer();

		this.sourceNames.append(sheetName).append(',');

		return this;
	}

	/**
	 * Walks from this root, creating nodes as needed, one step per selector part, until a token it
	 * does not handle. Weights are 10000 per id, 100 per class, attribute value test or
	 * pseudo-class, and 1 per tag or pseudo-element, so a tag, an id and two classes score 10201.
	 * The rule is added to the final node only when the selector is supported and ends at ',' or
	 * '{'; otherwise tokens are skipped to one of those or the end, null is returned, and nodes
	 * already created stay without a rule.
	 */
	private StyleRule parseSelector(StringUtil tokens)
	{
		int specificity = 0;
		boolean unsupported = false;
		Stylesheet segment = this;

		selectorLoop:
		while (true)
		{
			switch (tokens.type)
			{
				// 62 is '>': the next part must match a direct child, so the walk moves to
				// childNode.
				case 62:

					if (segment.childNode == null) segment.childNode = new Stylesheet();

					segment = segment.childNode;
					tokens.next(false);

					continue;

				case -14:

					// After token -14, a following '{', ',' or end of input closes the selector.
					tokens.next(false);

					if (tokens.type == 123 || tokens.type == 44 || tokens.type == -1)
					{
						break selectorLoop;
					}
					else if (tokens.type == 62)
					{
						if (segment.childNode == null) segment.childNode = new Stylesheet();

						segment = segment.childNode;
						tokens.next(false);
					}
					else
					{
						// After token -14, any following token other than '>' or a selector end
						// moves into descendantNode.
						if (segment.descendantNode == null) segment.descendantNode = new Stylesheet();

						segment = segment.descendantNode;
					}

					continue;

				// 42 is '*': it adds no node and no weight.
				case 42:

					tokens.next(true);

					continue;

				case -2:

					if (segment.tagRules == null) segment.tagRules = new Hashtable();

					segment = Stylesheet.getOrCreate(segment.tagRules, tokens.value.toLowerCase());

					++specificity;
					tokens.next(true);

					continue;

				case -6:

					// Token -6 goes through selectorNode's id slot, the same node an [id=...] test
					// reaches.
					segment = segment.selectorNode((char)0x08, "id", tokens.value);
					specificity += 10000;
					tokens.next(true);

					continue;

				case 46:

					// 46 is '.'; a class name that is not token -2 marks the selector unsupported.
					tokens.next(false);
					unsupported |= tokens.type != -2;
					segment = segment.selectorNode((char)0x09, "class", tokens.value);
					specificity += 100;
					tokens.next(true);

					continue;

				case 58:

					tokens.next(false);
					unsupported |= tokens.type != -2;

					if (segment.pseudoRules == null) segment.pseudoRules = new Hashtable();

					segment = Stylesheet.getOrCreate(segment.pseudoRules, tokens.value);

					// The four pseudo-elements weigh like a tag, any other name like a class.
					if ("first-line".equals(tokens.value) || "first-letter".equals(tokens.value) || "before".equals(tokens.value) || "after".equals(tokens.value))
					{
						++specificity;
					}
					else
					{
						specificity += 100;
					}

					tokens.next(true);

					continue;

				// 91 is '['. ']' (93) gives presence test 0x07, '=' (61) gives 0x08, tokens -17
				// and -18 give 0x09 and 0x0A, and any other token ends the selector as
				// unsupported. A valued test needs a token -4 value and adds 100; a bare presence
				// test adds nothing.
				case 91:

					char attributeOperator;
					String matchValue = null;

					tokens.next(false);

					String attribute = tokens.value.toLowerCase();

					tokens.next(false);

					if (tokens.type == 93)
					{
						attributeOperator = 0x07;
					}
					else if (tokens.type == -18)
					{
						attributeOperator = 0x0A;
					}
					else if (tokens.type == -17)
					{
						attributeOperator = 0x09;
					}
					else if (tokens.type == 61)
					{
						attributeOperator = 0x08;
					}
					else
					{
						unsupported = true;
						break;
					}

					if (attributeOperator != 7)
					{
						tokens.next(false);

						if (tokens.type != -4)
						{
							unsupported = true;
							break;
						}

						matchValue = tokens.value;
						tokens.next(false);
						specificity += 100;
					}

					segment = segment.selectorNode(attributeOperator, attribute, matchValue);
					tokens.next(true);

					continue;
			}

			// Reached for any unhandled token and after the breaks inside the attribute case,
			// ending the walk.
			break;
		}

		if (!unsupported && (tokens.type == 44 || tokens.type == 123))
		{
			StyleRule output = new StyleRule();

			output.specificity = specificity;

			if (segment.rules == null) segment.rules = new Vector();

			segment.rules.addElement(output);

			return output;
		}

		while (tokens.type != 44 && tokens.type != -1 && tokens.type != 123)
		{
			tokens.next(false);
		}

		return null;
	}

	// Operator codes: 0x07 attribute present, 0x08 exact match, 0x09 space-separated word match, 0x0A exact or dash-prefixed match.
	private Stylesheet selectorNode(char operator, String attribute, String value)
	{
		boolean hasValue = value != null && value.length() > 0;

		// id or class with a value always becomes 0x08 or 0x09, so "#a" and "[id=a]" reach the
		// same node, and "[class=b]" is matched by word like ".b".
		if (operator == 0x01 || "id".equals(attribute) && hasValue)
		{
			operator = 0x08;
		}
		else if (operator == 0x02 || "class".equals(attribute) && hasValue)
		{
			operator = 0x09;
		}

		int foundIndex = -1;

		if (this.keyChars == null)
		{
			this.keyChars = new StringBuffer();
			this.keys = new Vector();
			this.values = new Vector();
		}
		else
		{
			// Slots are added only when no match exists, so at most one slot can match.
			for (int i = 0; i < this.keyChars.length(); ++i)
			{
				if (this.keyChars.charAt(i) == operator && this.keys.elementAt(i).equals(attribute))
				{
					foundIndex = i;
				}
			}
		}

		// A presence test has no value to key on, so its slot holds the node itself.
		if (operator == 0x07)
		{
			if (foundIndex == -1)
			{
				foundIndex = this.keyChars.length();
				this.keyChars.append(operator);
				this.keys.addElement(attribute);
				this.values.addElement(new Stylesheet());
			}

			return (Stylesheet)this.values.elementAt(foundIndex);
		}

		if (foundIndex == -1)
		{
			foundIndex = this.keyChars.length();
			this.keyChars.append(operator);
			this.keys.addElement(attribute);
			this.values.addElement(new Hashtable());
		}

		return Stylesheet.getOrCreate((Hashtable)this.values.elementAt(foundIndex), value);
	}

	private static Stylesheet getOrCreate(Hashtable map, String key)
	{
		Stylesheet node;

		if ((node = (Stylesheet)map.get(key)) == null)
		{
			map.put(key, (node = new Stylesheet()));
		}

		return node;
	}

	/**
	 * Does nothing when key or map is null or the key is absent.
	 */
	private static void applyLookup(String tagName, String pseudo, Hashtable attrs, Hashtable nodes, String key, Vector styles, Vector childNodes, Vector descendantNodes)
	{
		Stylesheet node = null;

		if (key == null || nodes == null)
		{
			return;
		}
		else if ((node = (Stylesheet)nodes.get(key)) != null)
		{
			node.applyRules(tagName, pseudo, attrs, styles, childNodes, descendantNodes);
		}
	}

	/**
	 * Inserts this node's rules into styles, kept ordered by compare, scanning back from the end.
	 * A rule met during that scan is not inserted again. Child and descendant nodes are handed back
	 * to the caller through childNodes and descendantNodes rather than matched here.
	 */
	public final void applyRules(String tagName, String pseudo, Hashtable attrs, Vector styles, Vector childNodes, Vector descendantNodes)
	{
		if (this.rules != null && styles != null)
		{
			int size = this.rules.size();

			for (int i = 0; i < size; ++i)
			{
				StyleRule rule = (StyleRule)this.rules.elementAt(i);
				int sortIndex = styles.size();
				StyleRule sibling;

				while (sortIndex > 0 && (sibling = (StyleRule)styles.elementAt(sortIndex - 1)).compare(rule) > 0)
				{
					if (sibling == rule)
					{
						sortIndex = -1;
						break;
					}

					--sortIndex;
				}

				if (sortIndex != -1) styles.insertElementAt(rule, sortIndex);
			}
		}

		// attrs is read by the attribute name as stored, so its keys must be lowercase like the
		// names parseSelector stores; id and class tests go through here too. A missing or empty
		// value matches no slot.
		if (this.keyChars != null)
		{
			for (int i = 0; i < this.keyChars.length(); ++i)
			{
				char operation = this.keyChars.charAt(i);

				String key = (String)this.keys.elementAt(i);
				String value = null;

				if (attrs != null) value = (String)attrs.get(key);

				if (value == null || value.length() == 0)
				{
					continue;
				}

				switch (operation)
				{
					case 0x07:

						((Stylesheet)this.values.elementAt(i)).applyRules(tagName, pseudo, attrs, styles, childNodes, descendantNodes);

						break;

					case 0x08:

						Stylesheet.applyLookup(tagName, pseudo, attrs, (Hashtable)this.values.elementAt(i), value, styles, childNodes, descendantNodes);

						break;

					// Matches an equal value or one starting with the key and '-': lang "en-US"
					// reaches the "en" node.
					case 0x0A:

						Hashtable entries = (Hashtable)this.values.elementAt(i);
						Enumeration keys = entries.keys();

						while (keys.hasMoreElements())
						{
							String entryKey = (String)keys.nextElement();

							if (value.equals(entryKey) || value.startsWith((new StringBuffer()).append(entryKey).append('-').toString()))
							{
								((Stylesheet)entries.get(entryKey)).applyRules(tagName, pseudo, attrs, styles, childNodes, descendantNodes);
							}
						}

						break;

					// Looks up each space-separated word, so class "a b" reaches the nodes for "a"
					// and "b".
					case 0x09:

						Hashtable map = (Hashtable)this.values.elementAt(i);
						String[] words = Stylesheet.splitSpaces(value);

						for (int j = 0; j < words.length; ++j)
						{
							Stylesheet.applyLookup(tagName, pseudo, attrs, map, words[j], styles, childNodes, descendantNodes);
						}
				}
			}
		}

		if (this.tagRules != null)
		{
			// tagRules is keyed by the lowercased name token from parseSelector, so tagName must be
			// lowercase to match.
			Stylesheet.applyLookup(tagName, pseudo, attrs, this.tagRules, tagName, styles, childNodes, descendantNodes);
		}

		if (this.childNode != null && childNodes != null)
		{
			childNodes.addElement(this.childNode);
		}

		// Pseudo nodes are followed only for a non-empty pseudo, so a rule with a pseudo part
		// never matches a call without one.
		if (this.pseudoRules != null && pseudo != null && pseudo.length() > 0)
		{
			Stylesheet.applyLookup(tagName, pseudo, attrs, this.pseudoRules, pseudo, styles, childNodes, descendantNodes);
		}

		if (this.descendantNode != null && descendantNodes != null)
		{
			descendantNodes.addElement(this.descendantNode);
		}
	}

	/**
	 * Splits on each single space and keeps empty words: "a  b" gives "a", "" and "b", and ""
	 * gives one empty word. The first loop counts spaces, the second cuts that many words before
	 * the last.
	 */
	private static String[] splitSpaces(String input)
	{
		int count = 0;
		int length = input.length();

		for (int j = input.indexOf(' ', 0); j != -1 && j < length; j = input.indexOf(' ', j + (j >= 0 ? 1 : 0)))
		{
			++count;
		}

		String[] words = new String[count + 1];

		int offset = 0;
		int end;

		for (int k = 0; k < count; ++k)
		{
			end = input.indexOf(' ', offset);
			words[k] = input.substring(offset, end);
			offset = end + 1;
		}

		words[count] = input.substring(offset);

		return words;
	}

	public static String resolveUrl(String baseUrl, String relative)
	{
		if (baseUrl == null || baseUrl.length() == 0)
		{
			return relative;
		}

		// A colon at index 2 to 6 counts as a scheme, so "http:x" (colon at 4) or "mailto:x" (6)
		// is returned unchanged; "c:x" or a colon at 7 or later is treated as relative.
		int colonIndex = relative.indexOf(':');

		if (colonIndex > 1 && colonIndex < 7)
		{
			return relative;
		}
		else if (relative.startsWith("//"))
		{
			int index = baseUrl.indexOf("//");

			return (new StringBuffer()).append((index == -1) ? baseUrl : baseUrl.substring(0, index)).append(relative).toString();
		}

		int hashIndex = baseUrl.indexOf('#');
		int queryIndex = baseUrl.indexOf('?');

		if (hashIndex != -1 || queryIndex != -1)
		{
			if (hashIndex != -1 && queryIndex != -1)
			{
				queryIndex = Math.min(hashIndex, queryIndex);
			}
			else if (hashIndex != -1)
			{
				queryIndex = hashIndex;
			}

			baseUrl = baseUrl.substring(0, queryIndex);
		}

		colonIndex = baseUrl.indexOf(':');

		if (relative.startsWith("/"))
		{
			int index = baseUrl.indexOf('/', colonIndex + 3);

			return (new StringBuffer()).append((index == -1) ? baseUrl : baseUrl.substring(0, index)).append(relative).toString();
		}

		int pathIndex = baseUrl.lastIndexOf('/');

		if (pathIndex > colonIndex + 2)
		{
			return (new StringBuffer()).append(baseUrl.substring(0, pathIndex + 1)).append(relative).toString();
		}
		else
		{
			return (new StringBuffer()).append(baseUrl).append('/').append(relative).toString();
		}
	}
}
