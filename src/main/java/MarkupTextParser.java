/*
 * Turns a string with inline markup (HTML-like tags such as <b>, <font ...>, <fade ...>, <alt
 * ...>, color names and ESC-[ sequences) into a TextLayout of wrapped lines, where each line holds
 * string tokens made of a kind letter plus a payload (T text, L link, C color, B/I/U/R flags, S
 * size, G background, N face, M symbol index). parseMarkup scans the input by prefix matching and
 * sends each plain run through parseLinks, which splits off URLs and symbol-table matches. Every
 * text piece is measured by a TextPainter whose style is kept in step with the emitted style
 * tokens, then wrapped against maxWidth into new TextLine entries. Fade and alt blocks first parse
 * their inner text normally, then rewrite the tokens they added into one character per token, each
 * preceded by its own color. Any exception during a parse makes it fall back to a plain layout
 * with known tags stripped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkupTextParser {
	/**
	 * Fallback for every color that fails to parse, and the color restored by any unrecognized
	 * closing tag such as "</red>".
	 */
	public int defaultColor = 0;
	/**
	 * Background value emitted as a G token by "</font>", and the fallback when a font tag's bgcol
	 * cannot be parsed.
	 */
	public int defaultBgColor = -1;
	/**
	 * When false, the symbol table is never searched, so emoticon-like text stays plain.
	 */
	public boolean autoSymbols = true;
	/**
	 * When false, parseLinks skips URL detection and only looks for symbols.
	 */
	public boolean detectUrls = true;
	/**
	 * Size emitted as an S token when "</font>" is met; a font tag's own size falls back to 10
	 * instead.
	 */
	public int defaultSize = 10;
	/**
	 * Starting height of every new line; addMeasured and addSymbol only ever raise it.
	 */
	public int lineHeight = 10;
	/**
	 * Pixel width a line may reach before addWord and addSymbol move content to a new line.
	 */
	public int maxWidth = 200;
	private Graphics graphics;
	/**
	 * A 1x1 image whose only use here is to supply a Graphics for text measurement.
	 */
	private Image scratchImage = Image.createImage(1, 1);
	/**
	 * Tracks the current bold, italic, underline, color and size so measured widths match the
	 * style of the text being added.
	 */
	private TextPainter painter;

	public MarkupTextParser() {
		graphics = scratchImage.getGraphics();
		painter = new TextPainter(graphics);
	}

	/**
	 * Drops the graphics and painter; parse and parsePlain both call painter.reset(), so the
	 * instance cannot be used again afterward.
	 */
	public final void dispose() {
		scratchImage = null;
		graphics = null;
		if (painter != null) { painter.detach(); painter = null; }
	}

	public final TextLayout parse(String source) {
		// CRLF must be replaced before lone LF; in the other order "\r\n" would become "\r\r" and
		// add a blank line.
		source = Utils.replaceAll(source, "\r\n", "\r");
		source = Utils.replaceAll(source, "\n", "\r");
		TextLayout result;
		try {
			// Clears style left over from an earlier parse so it does not change the widths
			// measured now.
			painter.reset();
			result = new TextLayout();
			TextLine initial;
			(initial = new TextLine()).width = 0;
			initial.height = lineHeight;
			result.add(initial);
			parseMarkup(source, result);
			result.recalculate();
		} catch (Exception e) {
			// The partly built layout is discarded; the same normalized source is laid out again
			// as plain text.
			result = parsePlain(source, true);
		}
		return result;
	}

	/**
	 * Lays out the whole text as one T run, with no link, symbol or style tokens; stripTags
	 * removes only the fixed list of tags in stripTags().
	 */
	public final TextLayout parsePlain(String text, boolean stripTags) {
		painter.reset();
		TextLayout result;
		TextLine initial;
		(initial = new TextLine()).width = 0;
		initial.height = lineHeight;
		(result = new TextLayout()).add(initial);
		if (stripTags) addText(result, "T", stripTags(text));
		else addText(result, "T", text);
		result.recalculate();
		return result;
	}

	/**
	 * Each pass consumes one construct (a tag, an escape sequence or a plain run) and advances
	 * pos; it stops at the end of input, when a pass makes no progress, or after 50 passes, in
	 * which case the rest of this string is dropped. Font, fade and alt bodies are parsed by
	 * nested calls with their own pass counts.
	 */
	private void parseMarkup(String source, TextLayout out) {
		String bounded = null;
		// Matching runs on the lowercased copy so tags are case-insensitive, while emitted text is
		// cut from source at the same offsets to keep its case.
		String lower = source.toLowerCase();
		int pos = 0;
		int len = source.length();
		int guard = 0;
		do {
			if (pos >= len) return;
			int start = pos;
			guard++;

			// Example: "<fade red,blue>hi</fade>" gives tag "red,blue" and body "hi"; a missing
			// "</fade>" makes the body run to the end of input.
			if (lower.startsWith("<fade ", pos)) {
				String rest = lower.substring(pos);
				int tagEnd = rest.indexOf(">");
				if (tagEnd >= 0) {
					// Skips the six characters of "<fade " so tag holds only the color list.
					String tag = lower.substring(pos + 6, pos + tagEnd);
					pos += tagEnd + 1;
					rest = lower.substring(pos);
					int closeIdx = rest.indexOf("</fade>");
					if (closeIdx >= 0) {
						bounded = source.substring(pos, pos + closeIdx);
						applyFade(bounded, tag, out);
						// Seven is the length of "</fade>".
						pos += closeIdx + 7;
					} else {
						bounded = source.substring(pos);
						applyFade(bounded, tag, out);
						pos += bounded.length();
					}
				} else {
					// Without a closing ">" the tag cannot be read, so everything from here on
					// becomes literal text.
					bounded = source.substring(pos);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else if (lower.startsWith("<alt ", pos)) {
				String rest = lower.substring(pos);
				int tagEnd = rest.indexOf(">");
				if (tagEnd >= 0) {
					String tag = lower.substring(pos + 5, pos + tagEnd);
					pos += tagEnd + 1;
					rest = lower.substring(pos);
					// Six below is the length of "</alt>".
					int closeIdx = rest.indexOf("</alt>");
					if (closeIdx >= 0) {
						bounded = source.substring(pos, pos + closeIdx);
						applyAltColors(bounded, tag, out);
						pos += closeIdx + 6;
					} else {
						bounded = source.substring(pos);
						applyAltColors(bounded, tag, out);
						pos += bounded.length();
					}
				} else {
					bounded = source.substring(pos);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else if (lower.startsWith("<font ", pos)) {
				String rest = lower.substring(pos);
				int tagEnd = rest.indexOf(">");
				if (tagEnd >= 0) {
					String tag = lower.substring(pos + 6, pos + tagEnd);
					pos += tagEnd + 1;
					bounded = source.substring(pos);
					parseFontTag(bounded, tag, out);
					pos += bounded.length();
				} else {
					bounded = source.substring(pos);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else if (lower.startsWith("</font>", pos)) {
				// Emits default size and background tokens; the painter's own font size is not
				// changed here.
				addNumber(out, "S", defaultSize);
				addNumber(out, "G", defaultBgColor);
				pos += 7;
			} else if (lower.startsWith("\u001b[", pos)) {
				pos += 2;
				if (lower.startsWith("1m", pos))      { pos += 2; painter.setBold(true);      addFlag(out, "B", true); }
				else if (lower.startsWith("2m", pos))  { pos += 2; painter.setItalic(true);    addFlag(out, "I", true); }
				else if (lower.startsWith("3m", pos))  { pos += 2; addFlag(out, "R", true); }
				else if (lower.startsWith("4m", pos))  { pos += 2; painter.setUnderlined(true); addFlag(out, "U", true); }
				else if (lower.startsWith("x1m", pos)) { pos += 3; painter.setBold(false);      addFlag(out, "B", false); }
				else if (lower.startsWith("x2m", pos)) { pos += 3; painter.setItalic(false);    addFlag(out, "I", false); }
				else if (lower.startsWith("x3m", pos)) { pos += 3; addFlag(out, "R", false); }
				else if (lower.startsWith("x4m", pos)) { pos += 3; painter.setUnderlined(false); addFlag(out, "U", false); }
				else if (lower.startsWith("30m", pos)) { pos += 3; painter.setColor(0, 0, 0); addNumber(out, "C", TextPainter.packRgb(0, 0, 0)); }
				else if (lower.startsWith("31m", pos)) { pos += 3; painter.setColor(0, 0, 255); addNumber(out, "C", TextPainter.packRgb(0, 0, 255)); }
				else if (lower.startsWith("32m", pos)) { pos += 3; painter.setColor(0, 130, 132); addNumber(out, "C", TextPainter.packRgb(0, 130, 132)); }
				else if (lower.startsWith("33m", pos)) { pos += 3; painter.setColor(132, 130, 132); addNumber(out, "C", TextPainter.packRgb(132, 130, 132)); }
				else if (lower.startsWith("34m", pos)) { pos += 3; painter.setColor(0, 130, 0); addNumber(out, "C", TextPainter.packRgb(0, 130, 0)); }
				else if (lower.startsWith("35m", pos)) { pos += 3; painter.setColor(255, 0, 132); addNumber(out, "C", TextPainter.packRgb(255, 0, 132)); }
				else if (lower.startsWith("36m", pos)) { pos += 3; painter.setColor(132, 0, 132); addNumber(out, "C", TextPainter.packRgb(132, 0, 132)); }
				else if (lower.startsWith("37m", pos)) { pos += 3; painter.setColor(255, 130, 0); addNumber(out, "C", TextPainter.packRgb(255, 130, 0)); }
				else if (lower.startsWith("38m", pos)) { pos += 3; painter.setColor(255, 0, 0); addNumber(out, "C", TextPainter.packRgb(255, 0, 0)); }
				else if (lower.startsWith("39m", pos)) { pos += 3; painter.setColor(132, 132, 0); addNumber(out, "C", TextPainter.packRgb(132, 132, 0)); }
				else if (lower.startsWith("#", pos) && (pos + 8 < len)) {
					// For "ESC[#" the next six characters are parsed as a color and pos skips the
					// '#', those six and one terminator, such as the 'm' of "ESC[#ff0000m".
					bounded = lower.substring(pos + 1, pos + 7);
					pos += 8; addNumber(out, "C", Utils.parseColor(bounded, defaultColor));
				} else {
					// An unrecognized sequence backs up two characters so the ESC and '[' are
					// kept, and the rest of the input becomes literal text.
					bounded = source.substring(pos - 2);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else if (lower.startsWith("<b>", pos))   { pos += 3; painter.setBold(true);        addFlag(out, "B", true); }
			else if (lower.startsWith("<i>", pos))      { pos += 3; painter.setItalic(true);      addFlag(out, "I", true); }
			else if (lower.startsWith("<s>", pos))      { pos += 3; addFlag(out, "R", true); }
			else if (lower.startsWith("<u>", pos))      { pos += 3; painter.setUnderlined(true);  addFlag(out, "U", true); }
			else if (lower.startsWith("</b>", pos))     { pos += 4; painter.setBold(false);        addFlag(out, "B", false); }
			else if (lower.startsWith("</i>", pos))     { pos += 4; painter.setItalic(false);      addFlag(out, "I", false); }
			else if (lower.startsWith("</s>", pos))     { pos += 4; addFlag(out, "R", false); }
			else if (lower.startsWith("</u>", pos))     { pos += 4; painter.setUnderlined(false);  addFlag(out, "U", false); }
			else if (lower.startsWith("<black>", pos))  { pos += 7; painter.setColor(0, 0, 0); addNumber(out, "C", 0); }
			else if (lower.startsWith("<blue>", pos))   { pos += 6; painter.setColor(0, 0, 255); addNumber(out, "C", Utils.packRgb(0, 0, 255)); }
			else if (lower.startsWith("<cyan>", pos))   { pos += 6; painter.setColor(0, 64, 64); addNumber(out, "C", Utils.packRgb(0, 64, 64)); }
			else if (lower.startsWith("<gray>", pos))   { pos += 6; painter.setColor(64, 64, 64); addNumber(out, "C", Utils.packRgb(64, 64, 64)); }
			else if (lower.startsWith("<green>", pos))  { pos += 7; painter.setColor(0, 130, 0); addNumber(out, "C", Utils.packRgb(0, 130, 0)); }
			else if (lower.startsWith("<pink>", pos))   { pos += 6; painter.setColor(255, 64, 255); addNumber(out, "C", Utils.packRgb(255, 64, 255)); }
			else if (lower.startsWith("<purple>", pos)) { pos += 8; painter.setColor(64, 0, 64); addNumber(out, "C", Utils.packRgb(64, 0, 64)); }
			else if (lower.startsWith("<orange>", pos)) { pos += 8; painter.setColor(255, 127, 0); addNumber(out, "C", Utils.packRgb(255, 127, 0)); }
			else if (lower.startsWith("<red>", pos))    { pos += 5; painter.setColor(255, 0, 0); addNumber(out, "C", Utils.packRgb(255, 0, 0)); }
			else if (lower.startsWith("<yellow>", pos)) { pos += 8; painter.setColor(64, 64, 0); addNumber(out, "C", Utils.packRgb(64, 64, 0)); }
			else if (lower.startsWith("</", pos)) {
				String rest = lower.substring(pos);
				int tagEnd = rest.indexOf(">");
				if (tagEnd >= 0) {
					pos += tagEnd + 1;
					painter.setColor(defaultColor);
					addNumber(out, "C", defaultColor);
				} else {
					bounded = source.substring(pos);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else if (lower.startsWith("<#", pos) && (pos + 8 < len)) {
				int tagEnd = lower.substring(pos).indexOf(">");
				if (tagEnd >= 0) {
					bounded = lower.substring(pos + 2, pos + 8);
					painter.setColor(Utils.parseColor(bounded, defaultColor));
					// Reads the color back from the painter so the token carries the same value
					// used for measuring.
					addNumber(out, "C", painter.color);
					pos += tagEnd + 1;
				} else {
					bounded = source.substring(pos);
					addText(out, "T", bounded);
					pos += bounded.length();
				}
			} else {
				// Plain run: it lasts until the next ESC-[ or the next '<' that is not part of a
				// smiley.
				String rest = lower.substring(pos);
				int nextTag = rest.indexOf("\u001b[");
				int searchFrom = 0;
				int smileOffset;
				// A '<' that is part of a smiley does not start a tag
				while ((smileOffset = rest.indexOf("<", searchFrom)) > 0) {
					boolean isSmile = false;
					boolean consumed = false;
					String candidate;
					if (smileOffset >= 3) {
						candidate = rest.substring(smileOffset - 3, smileOffset + 1);
						// Four-character smileys that end in '<' need three characters before it,
						// hence the offset check.
						if (candidate.equals(">=d<") || candidate.equals("[-o<") || candidate.equals(">:d<")) {
							isSmile = true;
							consumed = true;
							searchFrom = smileOffset + 1;
						}
					}
					if (smileOffset >= 2 && !isSmile) {
						candidate = rest.substring(smileOffset - 2, smileOffset + 1);
						// Three-character smileys ending in '<'.
						if (candidate.startsWith("=-<") || candidate.startsWith(":-<")) {
							isSmile = true;
							consumed = true;
							searchFrom = smileOffset + 1;
						}
					}
					if (!consumed) {
						// Smileys that start with '<'; the search resumes after all four
						// characters.
						if (rest.startsWith("<:-p", smileOffset) || rest.startsWith("<):)", smileOffset) ||
							rest.startsWith("<=-p", smileOffset) || rest.startsWith("<)=)", smileOffset)) {
							isSmile = true;
							consumed = true;
							searchFrom = smileOffset + 4;
						}
					}
					if (consumed) continue;
					// The run ends at whichever comes first, this '<' or the next ESC-[.
					if (smileOffset < nextTag || nextTag < 0) nextTag = smileOffset;
					break;
				}
				// With no '<' and no ESC-[ ahead, the run is the whole remainder; for example
				// "<x>abc" becomes text in full.
				if (nextTag <= 0) nextTag = rest.length();
				parseLinks(source.substring(pos, pos + nextTag), out);
				pos += nextTag;
			}

			// A pass that leaves pos unchanged would loop forever, so parsing stops with an error
			// message.
			if (pos <= start) {
				Utils.print("Error " + toString() + ",Parser:Illegal step");
				return;
			}
		} while (guard != 50);
		Utils.print("Error " + toString() + ",Parser:To many stack");
	}

	private void parseLinks(String text, TextLayout out) {
		int linkStart = -1;
		int linkEnd = -1;
		String lower = text.toLowerCase();
		if (detectUrls) {
			if ((linkStart = lower.indexOf("www.")) < 0) linkStart = lower.indexOf("ftp.");
			if (linkStart < 0) linkStart = lower.indexOf("http:");
			if (linkStart < 0) linkStart = lower.indexOf("wap:");
			if (linkStart >= 0) {
				// Text before the URL is parsed again so it can still yield symbols.
				if (linkStart > 0) parseLinks(text.substring(0, linkStart), out);
				// A link ends at the first space after its start.
				if ((linkEnd = lower.indexOf(" ", linkStart)) > linkStart) {
					appendStyledText(text.substring(linkStart, linkEnd), out);
					parseLinks(text.substring(linkEnd), out);
					return;
				}
				SymbolMatch item = new SymbolMatch();
				// findSymbol reports an offset within its argument, negative when nothing is
				// found, and fills item; the offset is shifted back to this string's positions.
				if (autoSymbols && (linkEnd = Main.symbolTable.findSymbol(lower.substring(linkStart), item)) >= 0) linkEnd += linkStart;
				if (linkEnd >= 0) {
					String before = text.substring(linkStart, linkEnd);
					// The URL text up to the symbol becomes the link; a symbol right at the link
					// start gives no link token.
					if (before.length() > 0) appendStyledText(before, out);
					addSymbol(out, item);
					String after = text.substring(linkEnd + item.name.length());
					if (after.length() > 0) parseLinks(after, out);
					return;
				}
				// With no space and no symbol, the URL runs to the end of the string.
				appendStyledText(text.substring(linkStart), out);
				return;
			}
		}
		// Reached only when URL detection is off or no URL prefix was found.
		if (linkStart < 0) {
			SymbolMatch item = new SymbolMatch();
			// linkEnd stays -1 when autoSymbols is off, so the text falls through to a plain
			// token.
			if (autoSymbols) linkEnd = Main.symbolTable.findSymbol(lower, item);
			if (linkEnd >= 0) {
				String before = text.substring(0, linkEnd);
				if (before.length() > 0) parseLinks(before, out);
				addSymbol(out, item);
				// The matched symbol text is skipped by its name length, and what follows is
				// parsed again.
				String after = text.substring(linkEnd + item.name.length());
				if (after.length() > 0) parseLinks(after, out);
			} else {
				addText(out, "T", text);
			}
		}
	}

	/**
	 * A link is shown blue, italic and underlined, with the matching tokens emitted around an L
	 * token. Afterward the color is restored, and italic and underline are turned off only if they
	 * were off before, so enclosing style survives.
	 */
	private void appendStyledText(String txt, TextLayout out) {
		int savedColor = painter.color;
		boolean wasItalic = painter.isItalic();
		boolean wasUnderline = painter.isUnderlined();
		painter.setColor(0, 0, 255);
		addNumber(out, "C", painter.color);
		if (!painter.isItalic()) { painter.setItalic(true); addFlag(out, "I", true); }
		if (!painter.isUnderlined()) { painter.setUnderlined(true); addFlag(out, "U", true); }
		addText(out, "L", txt);
		painter.setColor(savedColor);
		addNumber(out, "C", savedColor);
		if (!wasItalic) { painter.setItalic(false); addFlag(out, "I", false); }
		if (!wasUnderline) { painter.setUnderlined(false); addFlag(out, "U", false); }
	}

	/**
	 * Removes a fixed list of tags from text and keeps everything else one character at a time;
	 * color-name tags, "<#...>" tags and ESC color codes 30m to 39m are not in the list and remain
	 * as text.
	 */
	private static String stripTags(String source) {
		StringBuffer result = new StringBuffer();
		String lower = source.toLowerCase();
		String remaining = source;
		while (lower.length() > 0) {
			int shift = 0;
			if      (lower.startsWith("</font>"))   shift += 7;
			else if (lower.startsWith("</fade>"))   shift += 7;
			else if (lower.startsWith("</alt>"))    shift += 6;
			else if (lower.startsWith("<b>"))       shift += 3;
			else if (lower.startsWith("<u>"))       shift += 3;
			else if (lower.startsWith("<i>"))       shift += 3;
			else if (lower.startsWith("<s>"))       shift += 3;
			else if (lower.startsWith("</s>"))      shift += 4;
			else if (lower.startsWith("</b>"))      shift += 4;
			else if (lower.startsWith("</i>"))      shift += 4;
			else if (lower.startsWith("</u>"))      shift += 4;
			else if (lower.startsWith("\u001b[1m")) shift += 4;
			else if (lower.startsWith("\u001b[2m")) shift += 4;
			else if (lower.startsWith("\u001b[3m")) shift += 4;
			else if (lower.startsWith("\u001b[4m")) shift += 4;
			else if (lower.startsWith("\u001b[x1m")) shift += 5;
			else if (lower.startsWith("\u001b[x2m")) shift += 5;
			else if (lower.startsWith("\u001b[x3m")) shift += 5;
			else if (lower.startsWith("\u001b[x4m")) shift += 5;
			else if (lower.startsWith("<font ")) { int idx; if ((idx = lower.indexOf(">")) > 0) shift += idx + 1; }
			else if (lower.startsWith("<fade ")) { int idx; if ((idx = lower.indexOf(">")) > 0) shift += idx + 1; }
			else if (lower.startsWith("<alt "))  { int idx; if ((idx = lower.indexOf(">")) > 0) shift += idx + 1; }
			else if (lower.startsWith("\u001b[#")) { int idx; if ((idx = lower.indexOf("m")) > 0) shift += idx + 1; }
			// Characters are copied from the original string so their case is kept.
			if (shift == 0) { shift++; result.append(remaining.substring(0, shift)); }
			lower = lower.substring(shift);
			remaining = remaining.substring(shift);
		}
		return result.toString();
	}

	/**
	 * Emits face (N), size (S) and background (G) tokens only for attributes present in the tag,
	 * since getAttribute returns "" when one is missing. It then parses the whole remaining text.
	 * Example: tag `face="Tahoma" size=12` gives N "Tahoma" and S "12", and the painter font size
	 * becomes 12.
	 */
	private void parseFontTag(String text, String tag, TextLayout out) {
		String attrVal = getAttribute(tag, "face", "Arial", "");
		String sizeVal = getAttribute(tag, "size", "10", "");
		String bgVal = getAttribute(tag, "bgcol", String.valueOf(defaultBgColor), "");
		try {
			if (attrVal.length() > 0) addToken(out, "N", attrVal);
			if (sizeVal.length() > 0) {
				// An unparsable size sets the painter to 10, while the S token keeps the raw
				// string.
				painter.setFontSize(Utils.parseIntOr(sizeVal, 10));
				addToken(out, "S", sizeVal);
			}
			if (bgVal.length() > 0) {
				painter.lineIndex = Utils.parseColor(bgVal, defaultBgColor);
				addNumber(out, "G", painter.lineIndex);
			}
		} catch (Exception e) {}
		parseMarkup(text, out);
	}

	/**
	 * Finds "name=" in the lowercased tag and cuts the value from the original tag. A quoted value
	 * ends at the next quote, or failing that at a space, ">" or the end; an unquoted value ends
	 * at a space, ">" or the end. Example: name "size" in `size=12 bgcol=red` yields "12". A
	 * missing attribute yields fallback.
	 */
	private static String getAttribute(String tag, String name, String defaultVal, String fallback) {
		String result = fallback;
		String lower = tag.toLowerCase();
		int idx = lower.indexOf(new StringBuffer(String.valueOf(name.toLowerCase())).append("=").toString());
		if (idx >= 0) {
			String after = tag.substring(idx + name.length() + 1);
			if (after.startsWith("\"")) {
				after = after.substring(1);
				if ((idx = after.indexOf("\"")) >= 0) result = after.substring(0, idx);
				else if ((idx = after.indexOf(" ")) >= 0) result = after.substring(0, idx);
				else if ((idx = after.indexOf(">")) >= 0) result = after.substring(0, idx);
				else result = after;
			} else {
				if ((idx = after.indexOf(" ")) >= 0) result = after.substring(0, idx);
				else if ((idx = after.indexOf(">")) >= 0) result = after.substring(0, idx);
				else result = after;
			}
		}
		return result;
	}

	private void applyAltColors(String text, String tag, TextLayout out) {
		// Records the last line and its entry count before parsing, so only tokens added by this
		// block are rewritten.
		int listAt = out.size() - 1;
		int savedCount = out.getItem(listAt).entries.size();
		parseMarkup(text, out);
		int endAt = out.size() - 1;
		int[] palette = parseColorList(tag);
		int colorIdx = 0;
		// The color index keeps running across tokens and lines, cycling through the palette.
		// Example: palette red,blue over "ab c" gives red a, blue b, plain space, red c.
		int total = palette.length;
		int lineNo = listAt;
		// Split every text token into single characters, each preceded by the next palette color
		while (true) {
			if (lineNo > endAt) return;
			Vector items = out.getItem(lineNo).entries;
			int skip = 0;
			if (lineNo == listAt) skip = savedCount;
			int size = items.size();
			for (int i = skip; i < size; i++) {
				int color;
				String token;
				// Only T tokens are split; link (L) tokens keep their own color.
				if ((token = (String) items.elementAt(i)).startsWith("T")) {
					String frag = token.substring(1);
					int wLen = frag.length();
					// Bookkeeping: the token is removed and each character inserts two entries (or
					// one for a space), so size grows by 2*wLen-1 minus one per space; i is
					// stepped back so inserts fill the removed slot, and the loop then resumes
					// after the new entries without revisiting them.
					size += wLen * 2;
					items.removeElementAt(i); size--; i--;
					for (int j = 0; j < wLen; j++) {
						String c;
						// Spaces get no color token and do not advance the palette.
						if (!(c = frag.substring(j, j + 1)).equals(" ")) {
							int paletteIdx = colorIdx % total;
							colorIdx++;
							color = palette[paletteIdx];
							items.insertElementAt(new StringBuffer("C").append(color).toString(), ++i);
							items.insertElementAt(new StringBuffer("T").append(c).toString(), ++i);
						} else {
							size--;
							items.insertElementAt(new StringBuffer("T").append(c).toString(), ++i);
						}
					}
				}
			}
			lineNo++;
		}
	}

	/**
	 * Parses the body, collects all of its new text, and builds one color per non-space character
	 * by interpolating across the palette. It then rewrites each new T token into per-character C
	 * and T pairs in that order, as applyAltColors does.
	 */
	private void applyFade(String text, String tag, TextLayout out) {
		int listAt = out.size() - 1;
		int savedCount = out.getItem(listAt).entries.size();
		StringBuffer plainBuf = new StringBuffer("");
		parseMarkup(text, out);
		int endAt = out.size() - 1;
		int offset;
		for (offset = listAt; offset <= endAt; offset++) {
			Vector items = out.getItem(offset).entries;
			int skip = 0;
			if (offset == listAt) skip = savedCount;
			collectText(items, skip, plainBuf);
		}
		int i;
		int[] palette = parseColorList(tag);
		// Spaces are excluded from the count because the rewrite below gives them no color.
		int charCount = Utils.replaceAll(plainBuf.toString(), " ", "").length();
		int colorStep = palette.length;
		int[] gradient = new int[charCount];
		int step;
		// With no visible characters there is nothing to color; the parsed tokens are left as they
		// are.
		if (charCount <= 0) return;
		// step is the spacing between palette anchors, or the palette-to-character ratio when
		// there are fewer characters than colors.
		if (charCount >= colorStep) step = charCount / colorStep;
		else step = colorStep / charCount;
		int fillFrom = 0;
		int segEnd = 0;
		int segStart = 0;
		// One color per visible character, interpolated between consecutive palette entries
		for (i = 0; i < charCount; i += step) {
			if (i == 0) { segEnd = 0; gradient[i] = palette[0]; }
			else {
				gradient[i] = palette[segStart];
				segStart++;
				int[] interp = interpolateColors(palette[segEnd], palette[segStart], step);
				System.arraycopy(interp, 0, gradient, fillFrom, interp.length);
				fillFrom = i;
				segEnd = segStart;
			}
			// The last anchor segment always runs to the final palette color, over the remaining
			// charCount-1-i slots.
			if (i + 2 * step >= charCount - 1) {
				int[] interp = interpolateColors(palette[segEnd], palette[colorStep - 1], charCount - 1 - i);
				System.arraycopy(interp, 0, gradient, fillFrom, interp.length);
				break;
			}
		}
		int charCursor = 0;
		for (offset = listAt; offset <= endAt; offset++) {
			Vector items = out.getItem(offset).entries;
			int skip = 0;
			if (offset == listAt) skip = savedCount;
			int size = items.size();
			for (i = skip; i < size; i++) {
				int color;
				String token;
				if ((token = (String) items.elementAt(i)).startsWith("T")) {
					String frag = token.substring(1);
					int wLen = frag.length();
					size += wLen * 2;
					items.removeElementAt(i); size--; i--;
					for (int j = 0; j < wLen; j++) {
						String c;
						if (!(c = frag.substring(j, j + 1)).equals(" ")) {
							// charCursor advances only on visible characters, in the same order
							// collectText read them, so each character takes its own gradient
							// slot.
							color = gradient[charCursor++];
							items.insertElementAt(new StringBuffer("C").append(color).toString(), ++i);
							items.insertElementAt(new StringBuffer("T").append(c).toString(), ++i);
						} else {
							size--;
							items.insertElementAt(new StringBuffer("T").append(c).toString(), ++i);
						}
					}
				}
			}
		}
	}

	/**
	 * Appends the payload of every T token from index from onward, without the kind letter.
	 */
	private static void collectText(Vector items, int from, StringBuffer buffer) {
		int size = items.size();
		for (int i = from; i < size; i++) {
			String token;
			if ((token = (String) items.elementAt(i)).startsWith("T"))
				buffer.append(token.substring(1));
		}
	}

	/**
	 * Splits on '\r' and starts a new line after each segment. An empty segment on a line with no
	 * entries adds an empty T token, so newLine creates another line. Example: "a\r\rb" gives
	 * lines "a", an empty line, then "b".
	 */
	private void addText(TextLayout out, String source, String text) {
		int lineBreak = 0;
		String remaining = text;
		if ((lineBreak = remaining.indexOf('\r', 0)) >= 0) {
			while (true) {
				String part;
				if ((part = remaining.substring(0, lineBreak)).length() > 0) {
					addWord(out, source, part);
				} else if (out.getItem(out.size() - 1).entries.size() == 0) {
					addMeasured(out, "T", "");
				}
				newLine(out);
				remaining = remaining.substring(lineBreak + 1);
				if ((lineBreak = remaining.indexOf('\r', 0)) < 0) break;
			}
		}
		if (remaining.length() > 0) addWord(out, source, remaining);
	}

	/**
	 * Finds the longest prefix that fits in the width left on the current line, shrinking by one
	 * character at a time, so breaks can fall inside words. The rest goes to a new line through
	 * addText. Example: at width 150 of 200, prefixes shrink until one measures at most 50 pixels.
	 */
	private void addWord(TextLayout out, String source, String text) {
		TextLine state = out.getItem(out.size() - 1);
		boolean fitted = false;
		int fitLen = text.length();
		while (fitLen > 0) {
			String candidate = text.substring(0, fitLen);
			int strWidth = painter.getStringWidth(candidate);
			if (state.width + strWidth > maxWidth) {
				fitLen--;
			} else {
				state.width += strWidth;
				addMeasured(out, source, candidate);
				String after = text.substring(fitLen);
				if (after.length() > 0) { newLine(out); addText(out, source, after); }
				fitted = true;
				break;
			}
		}
		// When no prefix fits at all, the whole text moves to a new line and is tried again there.
		if (!fitted && text.length() > 0) { newLine(out); addText(out, source, text); }
	}

	/**
	 * Places a symbol of known size on the current line, raising its height if needed, or moves to
	 * a new line and tries again.
	 */
	private void addSymbol(TextLayout out, SymbolMatch item) {
		int lastLine = out.size() - 1;
		boolean fitted = false;
		TextLine state = out.getItem(lastLine);
		if (item.width + state.width <= maxWidth) {
			state.width += item.width;
			if (item.height > state.height) state.height = item.height;
			addNumber(out, "M", item.index);
			fitted = true;
		}
		if (!fitted) { newLine(out); addSymbol(out, item); }
	}

	/**
	 * Raises the line height to the current font's height before adding the token, so larger fonts
	 * enlarge their line.
	 */
	private void addMeasured(TextLayout out, String source, String text) {
		int height = painter.getFontHeight();
		TextLine state = out.getItem(out.size() - 1);
		if (height > state.height) state.height = height;
		addToken(out, source, text);
	}

	/**
	 * Adds a line only when the current one has entries, so repeated calls never create empty
	 * lines.
	 */
	private void newLine(TextLayout out) {
		if (out.getItem(out.size() - 1).entries.size() > 0) {
			TextLine line;
			(line = new TextLine()).width = 0;
			line.height = lineHeight;
			out.add(line);
		}
	}

	private void addFlag(TextLayout out, String source, boolean on) {
		if (on) addToken(out, source, "1");
		else addToken(out, source, "0");
	}

	private void addNumber(TextLayout out, String source, int value) {
		addToken(out, source, String.valueOf(value));
	}

	/**
	 * A token is the kind letter followed by its payload, appended to the last line; for example
	 * kind "C" with 255 gives "C255".
	 */
	private static void addToken(TextLayout out, String source, String val) {
		out.getItem(out.size() - 1).entries.addElement(new StringBuffer(String.valueOf(source)).append(val).toString());
	}

	/**
	 * Splits a comma-separated list and parses each entry, using defaultColor for entries that
	 * fail.
	 */
	private int[] parseColorList(String colors) {
		String[] parts;
		int count;
		int[] result = new int[count = (parts = Utils.split(colors, ",")).length];
		for (int idx = 0; idx < count; idx++) {
			result[idx] = Utils.parseColor(parts[idx], defaultColor);
		}
		return result;
	}

	/**
	 * Returns steps+1 colors from fromColor to toColor inclusive, computing each channel with
	 * integer division. Example: red falling from 255 to 0 over 4 steps gives 255, 192, 128, 64,
	 * 0.
	 */
	private static int[] interpolateColors(int fromColor, int toColor, int steps) {
		int[] result = new int[steps + 1];
		if (steps == 0) { result[0] = fromColor; return result; }
		if (steps == 1) { result[0] = fromColor; result[1] = toColor; return result; }
		Rgb start = new Rgb(fromColor);
		Rgb end = new Rgb(toColor);
		for (int i = 0; i <= steps; i++) {
			result[i] = TextPainter.packRgb(
				start.red + ((end.red - start.red) * i) / steps,
				start.green + ((end.green - start.green) * i) / steps,
				start.blue + ((end.blue - start.blue) * i) / steps
			);
		}
		return result;
	}
}
