/*
 * Turns Java source read from a Reader into one pre element. Comments, string, char and text-block
 * literals, and keywords are wrapped in class-named spans, and everything else is escaped as XML
 * text. convert scans left to right, and each branch finds where its token ends, writes that range
 * through span or escape, and resumes there. Every input character is handled once. Tokens are
 * classified only by the characters at the current position, without parsing.
 */
package org.dorvitor.wiki.rm.endpoint;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

/** Renders Java source as an XHTML fragment: one pre element, keywords, comments and literals marked by spans, all else kept as it is. */
public class Java2XHTML {
	private static final Set<String> KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
		"continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements",
		"import", "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return",
		"short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
		"volatile", "while", "true", "false", "null");

	public static String convert(Reader aReader) throws IOException {
		final StringBuilder src = new StringBuilder();
		final char[] buf = new char[4096];
		// The whole input is buffered first because the scan looks ahead by any distance.
		for(int n; (n = aReader.read(buf)) >= 0;){
			src.append(buf, 0, n);
		}
		final String s = src.toString();
		final int len = s.length();
		// The capacity is the input plus a quarter for tags and entities, and the builder grows if
		// that falls short.
		final StringBuilder out = new StringBuilder(len + len / 4 + 32);
		out.append("<pre class=\"java\">");
		for(int i = 0, end; i < len; i = end){
			final int c = s.codePointAt(i);
			// The order of tests matters: comments are checked before anything else, and the
			// triple quote before the single quote, so """ opens a text block rather than an empty
			// string.
			if(s.startsWith("//", i)){
				end = i + 2;
				while(end < len && s.charAt(end) != '\n' && s.charAt(end) != '\r'){
					end++;
				}
				span(out, "comment", s, i, end);
			}else if(s.startsWith("/*", i)){
				end = s.indexOf("*/", i + 2);
				// An unclosed block comment runs to the end of the input.
				end = end < 0 ? len : end + 2;
				span(out, "comment", s, i, end);
			}else if(s.startsWith("\"\"\"", i)){
				end = literalEnd(s, i + 3, "\"\"\"", false);
				span(out, "string", s, i, end);
			}else if(c == '"' || c == '\''){
				end = literalEnd(s, i + 1, c == '"' ? "\"" : "'", true);
				span(out, "string", s, i, end);
			}else if(Character.isJavaIdentifierStart(c) || Character.isDigit(c)){
				end = i + Character.charCount(c);
				// Stepping by charCount keeps supplementary identifier characters whole.
				while(end < len && Character.isJavaIdentifierPart(s.codePointAt(end))){
					end += Character.charCount(s.codePointAt(end));
				}
				if(KEYWORDS.contains(s.substring(i, end))){
					span(out, "keyword", s, i, end);
				}else{
					escape(out, s, i, end);
				}
			}else{
				end = i + Character.charCount(c);
				escape(out, s, i, end);
			}
		}
		return out.append("</pre>").toString();
	}

	/** Index just past the literal whose body starts at aFrom and ends with aDelim; a one-line literal left open ends at the line's end. */
	private static int literalEnd(String s, int aFrom, String aDelim, boolean aOneLine) {
		for(int i = aFrom; i < s.length(); i++){
			final char c = s.charAt(i);
			// A backslash skips the character after it. In "a\"b" the escaped quote does not close
			// the literal, and the result is just past the final quote.
			if(c == '\\'){
				i++;
			}else if(s.startsWith(aDelim, i)){
				return i + aDelim.length();
			}else if(aOneLine && (c == '\n' || c == '\r')){
				return i;
			}
		}
		return s.length();
	}

	private static void span(StringBuilder out, String aClass, String s, int aFrom, int aTo) {
		out.append("<span class=\"").append(aClass).append("\">");
		escape(out, s, aFrom, aTo);
		out.append("</span>");
	}

	/** Appends s[aFrom, aTo) as XML text; characters XML can't hold become U+FFFD. */
	private static void escape(StringBuilder out, String s, int aFrom, int aTo) {
		for(int i = aFrom; i < aTo;){
			final int c = s.codePointAt(i);
			i += Character.charCount(c);
			switch(c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default:
					// Below 0x20 only tab, LF and CR are legal. codePointAt yields a surrogate
					// only when it is unpaired, so lone surrogates and U+FFFE or U+FFFF are
					// replaced. Valid pairs arrive as one code point above 0xFFFF and pass.
					final boolean ok = c < 0x20 ? c == '\t' || c == '\n' || c == '\r' : (c < 0xD800 || c > 0xDFFF) && c != 0xFFFE && c != 0xFFFF;
					out.appendCodePoint(ok ? c : 0xFFFD);
			}
		}
	}
}
