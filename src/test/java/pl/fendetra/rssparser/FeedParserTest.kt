/*
 * Checks FeedParser end to end on inline XML: an Atom feed, an RSS feed read from a stream, a path
 * config supplied by the caller, and the failure cases. Each test compares the whole parsed list
 * with model objects built by hand, so a change to any data class field or to the parser shows up
 * as an inequality.
 */
package pl.fendetra.rssparser

import java.io.File
import java.time.Instant
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class FeedParserTest {

	/**
	 * Builds the expected Date from an ISO instant, so expectations are written in UTC.
	 */
	private fun date(iso: String) = Date.from(Instant.parse(iso))

	@Test
	fun parsesAtomFeed() {
		// The root declares the Atom namespace, yet bare names such as entry must still match, and
		// the title is written with spaces around it.
		val feeds = FeedParser.atom().parse("""<?xml version="1.0"?>
			<feed xmlns="http://www.w3.org/2005/Atom"><id>urn:f</id><title> Example </title>
			<updated>2003-12-13T18:30:02+01:00</updated>
			<link rel="alternate" type="text/html" href="http://example.org/" hreflang="en"/>
			<entry><id>urn:e1</id><title>One</title><updated>2003-12-13T18:30:02Z</updated>
			<published>2003-12-13T08:29:29-04:00</published><summary>S</summary><content>C</content>
			<link href="http://example.org/1"/><author><name>Jane Roe</name><uri>http://example.org/jane</uri>
			<email>jane@example.org</email></author></entry>
			<entry><id>urn:e2</id><title>Two</title><updated>2003-12-14T10:00:00.25Z</updated></entry></feed>""")

		// The second entry has no summary, content, published, link or author, so it expects nulls
		// and empty lists. The .25 fraction becomes 250 milliseconds.
		val entries = listOf(
			AtomEntry("urn:e1", listOf(Link(null, null, "http://example.org/1", null)), "One", "S", "C",
				date("2003-12-13T18:30:02Z"), date("2003-12-13T12:29:29Z"),
				listOf(Author("Jane Roe", "http://example.org/jane", "jane@example.org"))),
			AtomEntry("urn:e2", emptyList(), "Two", null, null, date("2003-12-14T10:00:00.250Z"), null, emptyList()),
		)
		val link = Link("alternate", "text/html", "http://example.org/", "en")
		// The feed's updated time 18:30:02+01:00 is expected as 17:30:02Z, and the title " Example
		// " is expected trimmed.
		assertEquals(listOf(AtomFeed("urn:f", "Example", date("2003-12-13T17:30:02Z"), listOf(link), entries)), feeds)
	}

	@Test
	fun parsesRssFeedFromInputStream() {
		// The root carries xsi and atom prefixes, and the atom:link still counts as a channel
		// link, which gives two links in order.
		val source = """<rss xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="rss.xsd"
			version="2.0" xmlns:atom="http://www.w3.org/2005/Atom"><channel><title>News</title>
			<link>http://example.com/</link><atom:link href="http://example.com/rss" rel="self"/>
			<lastBuildDate>Sat, 07 Sep 2002 09:42:31 GMT</lastBuildDate><pubDate>Sat, 07 Sep 2002 00:00:01 +0200</pubDate>
			<item><guid>g1</guid><title>I</title><description>D</description>
			<pubDate>Sun, 08 Sep 2002 10:00:00 GMT</pubDate><author>editor@example.com (Ed Itor)</author></item>
			</channel></rss>""".byteInputStream()

		val links = listOf(Link(null, null, "http://example.com/", null), Link("self", null, "http://example.com/rss", null))
		// The author is kept as one raw name string, with no split into email and name. The item
		// has no link, so its list is empty.
		val item = RssEntry("g1", emptyList(), "I", "D", date("2002-09-08T10:00:00Z"), listOf(Author("editor@example.com (Ed Itor)", null, null)))
		// The pubDate 00:00:01 +0200 becomes 22:00:01Z of the previous day.
		val feed = RssFeed("News", date("2002-09-07T09:42:31Z"), date("2002-09-06T22:00:01Z"), links, listOf(item))
		assertEquals(listOf(feed), FeedParser.rss().parse(source))
	}

	@Test
	fun readsCallersOwnPaths() {
		// Empty paths for id, updated and published give null dates. An empty summary path means
		// the story's description is never read.
		val config = FeedXmlPathConfig("news", "", "name", "", "", "url", "story",
			EntryXmlPathConfig("key", "headline", "", "", "", "day", "url", "by"))

		val feeds = FeedParser.rss(config).parse("""<news><name>N</name><url>http://n/</url>
			<story><key>1</key><headline>H</headline><description>D</description><by>Al</by></story></news>""")

		val story = RssEntry("1", emptyList(), "H", null, null, listOf(Author("Al", null, null)))
		assertEquals(listOf(RssFeed("N", null, null, listOf(Link(null, null, "http://n/", null)), listOf(story))), feeds)
	}

	@Test
	fun failsOnMissingElementsAndUnreadableDatesAndReadsNoExternalEntity() {
		// Atom needs an id, so this must raise ElementNotFoundException, which is caught through
		// the ParseException base.
		val noId = "<feed><title>T</title><updated>2003-12-13T18:30:02Z</updated></feed>"
		assertIs<ElementNotFoundException>(assertFailsWith<ParseException> { FeedParser.atom().parse(noId) })
		val noTitle = "<rss><channel><link>http://example.com/</link></channel></rss>"
		assertIs<ElementNotFoundException>(assertFailsWith<ParseException> { FeedParser.rss().parse(noTitle) })
		// Unreadable date text raises DateParseException, with the text quoted in its message.
		val badDate = "<rss><channel><title>T</title><pubDate>yesterday</pubDate></channel></rss>"
		val e = assertIs<DateParseException>(assertFailsWith<ParseException> { FeedParser.rss().parse(badDate) })
		assertEquals("Date yesterday could not be parsed", e.message)

		val secret = File.createTempFile("secret", ".txt").apply { writeText("secret"); deleteOnExit() }
		// The DOCTYPE declares an external entity that points at a temporary file. The title must
		// stay "T", so the file's content is never expanded into it.
		val xxe = """<!DOCTYPE rss [<!ENTITY x SYSTEM "${secret.toURI()}">]><rss><channel><title>T&x;</title></channel></rss>"""
		assertEquals("T", (FeedParser.rss().parse(xxe).single() as RssFeed).title)
	}
}
