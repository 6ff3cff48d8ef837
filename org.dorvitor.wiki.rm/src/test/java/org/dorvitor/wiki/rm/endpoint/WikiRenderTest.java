/*
 * Boots a test container from the wikitest resources folder once for the whole class, then sends
 * XML request documents to the wiki render endpoints and checks the text they return. The checks
 * cover well-formed output, escaping of markup characters, docbook program listings, image markup
 * and diff HTML. The helpers build each request: lit makes an escaped string literal argument,
 * render adds the operand plus any extra argument elements, and image adds the base, index and
 * entry arguments. sBooted is shared by every test, so boot must run before any test and stop
 * after all of them.
 */
package org.dorvitor.wiki.rm.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.util.XMLUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class WikiRenderTest {
	/**
	 * A minimal SVG document in the SVG namespace holding a single rect. imageSvgOperand passes it
	 * as an operand and then counts exactly one rect in the docbook output.
	 */
	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\">\n<rect width=\"1\"/></svg>";
	private static Booted sBooted;

	@BeforeClass
	public static void boot() throws Exception {
		sBooted = new Booted("org.dorvitor.wiki.rm/src/test/resources/wikitest/");
	}

	@AfterClass
	public static void stop() {
		sBooted.stop();
	}

	/**
	 * The value goes through XMLUtils.escape before it is placed in the literal element. Operands
	 * such as "a<b" or "]]>" would otherwise become markup inside the request document.
	 */
	private static String lit(String aName, String aValue) {
		return "<argument name=\"" + aName + "\"><literal type=\"string\">" + XMLUtils.escape(aValue) + "</literal></argument>";
	}

	/**
	 * The extra arguments are appended as raw strings, so callers must pass complete argument
	 * elements. The request identifier is active: followed by aType, for example
	 * active:wikiJavaXHTML.
	 */
	private static String render(String aType, String aOperand, String... aMore) throws Exception {
		return sBooted.text("<request><identifier>active:" + aType + "</identifier>" + lit("operand", aOperand) + String.join("", aMore) + "</request>");
	}

	/**
	 * Only base is a string literal; index and entry are plain argument text. imageSvgOperand
	 * expects these to give the src /wiki/svgs/pics/pic.svg+index@i:1.
	 */
	private static String image(String aType, String aOperand) throws Exception {
		return render(aType, aOperand, lit("base", "/wiki"), "<argument name=\"index\">i:1</argument>",
			"<argument name=\"entry\">res:/wiki/pics/pic.svg</argument>");
	}

	@Test
	public void javaXHTMLMarksKeywordsCommentsAndStrings() throws Exception {
		final String r = render("wikiJavaXHTML", "// hi\npublic String s = \"a<b\";");
		// Parsing only proves the output is well-formed XML, because a parse error throws and
		// fails the test.
		XMLUtils.parse(r);
		assertTrue(r, r.contains("<span class=\"comment\">// hi</span>\n<span class=\"keyword\">public</span> String s"));
		assertTrue(r, r.contains("<span class=\"string\">\"a&lt;b\"</span>;"));
	}

	@Test
	public void docbookSplitsCdataEndSafely() throws Exception {
		// Each docbook renderer gets an operand containing "]]>". The text content must come back
		// equal to the operand, so that sequence cannot end a CDATA section early in any of the
		// three outputs.
		for(String type : new String[]{"wikiJavaDocbook", "wikiXMLDocbook", "wikiTestDocbook"}){
			final Document d = XMLUtils.parse(render(type, "a]]>b<c"));
			assertEquals(type, "programlisting", d.getDocumentElement().getTagName());
			assertEquals(type, "a]]>b<c", d.getDocumentElement().getTextContent());
		}
	}

	@Test
	public void xmlXHTMLIsEscapedVerbatimText() throws Exception {
		final String r = render("wikiXMLXHTML", "<a q='say \"hi\"' x=\"1 &amp; 2\"><b>1 &lt; 2 &gt; 0 &amp; 3</b></a>");
		final String text = XMLUtils.parse(r).getDocumentElement().getTextContent();
		// The single-quoted attribute comes back double-quoted, with its inner quotes written as
		// &quot;. The existing &amp; and &lt; entities stay as they were.
		assertEquals(r, "<a q=\"say &quot;hi&quot;\" x=\"1 &amp; 2\"><b>1 &lt; 2 &gt; 0 &amp; 3</b></a>", text);
		// The text content is itself markup, and parsing it proves the verbatim view still holds
		// well-formed XML.
		XMLUtils.parse(text);
		assertTrue(r, r.startsWith("<div class=\"xmlverbatim\">"));
	}

	@Test
	public void testXHTMLIsSampleDiv() throws Exception {
		assertTrue(render("wikiTestXHTML", "x").startsWith("<div>{java}"));
	}

	@Test
	public void imagePlainOperand() throws Exception {
		// The XHTML form escapes & in the src attribute, while the parsed docbook attribute gives
		// back the plain operand.
		assertEquals("<img src=\"pics/a&amp;b.png\"/>", image("wikiImageXHTML", "pics/a&b.png"));
		final Document d = XMLUtils.parse(image("wikiImageDocbook", "pics/a&b.png"));
		assertEquals("pics/a&b.png", ((org.w3c.dom.Element)d.getElementsByTagName("imagedata").item(0)).getAttribute("fileref"));
	}

	@Test
	public void imageSvgOperand() throws Exception {
		final String x = image("wikiImageXHTML", SVG);
		assertTrue(x, x.contains("<div id=\"image1\"/>"));
		// The Java literal \\\" stands for a backslash followed by a quote, so the output must
		// contain src=\"…\" with backslashes. The path is built from base, then svgs, then the
		// entry path after res:/wiki/, then +index@ and the index.
		assertTrue(x, x.contains("src=\\\"/wiki/svgs/pics/pic.svg+index@i:1\\\""));
		final Document d = XMLUtils.parse(image("wikiImageDocbook", SVG));
		// The docbook form embeds the SVG itself, so its rect is found in the SVG namespace.
		assertEquals(1, d.getElementsByTagNameNS(ImageRenderEngine.SVG_NAMESPACE, "rect").getLength());
	}

	@Test
	public void diffShowsInsertedAndDeleted() throws Exception {
		// Uses issue rather than text so the response's mime type can be checked as well as its
		// representation.
		final INKFResponseReadOnly r = sBooted.issue("<request><identifier>active:wikiDiff</identifier><argument name=\"operand\">res:/page.txt</argument>"
			+ "<argument name=\"v1\">v:1</argument><argument name=\"v2\">v:2</argument></request>");
		final String html = (String)r.getRepresentation();
		assertEquals("text/html", r.getMimeType());
		// The page's two versions differ in one word, "quick" against "slow". The text they share
		// is shown in spans around a del element followed by an ins element.
		assertTrue(html, html.matches("<div><span>The </span><del[^>]*>quick</del><ins[^>]*>slow</ins><span> brown fox jumps.*</div>"));
	}
}
