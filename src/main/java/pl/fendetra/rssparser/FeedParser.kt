/*
 * Parses Atom or RSS XML into feed objects, finding each field through XPath strings from
 * FeedXmlPathConfig. The stream overload reads the document with external DTDs and entities
 * switched off and strips every namespace so that the configured plain paths match. It then maps
 * each node under the feed root to a feed and each entry node under it to an entry. The fixed
 * feedType decides which fields are required and whether Atom or RSS classes are built. A missing
 * required element aborts the parse with ElementNotFoundException, and a date in no known format
 * aborts it with DateParseException.
 */
package pl.fendetra.rssparser

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

import org.dom4j.Document
import org.dom4j.Element
import org.dom4j.Namespace
import org.dom4j.Node
import org.dom4j.VisitorSupport
import org.dom4j.io.SAXReader
import org.dom4j.tree.DefaultElement

class FeedParser(
	private val config: FeedXmlPathConfig,
	private val feedType: FeedType,
) {

	/**
	 * The text is encoded as UTF-8 bytes and passed to the stream overload, so both overloads
	 * share one code path.
	 */
	fun parse(source: String): List<Feed> {
		val inputStream = ByteArrayInputStream(source.toByteArray(Charsets.UTF_8))
		return parse(inputStream)
	}

	@Throws(ParseException::class)
	fun parse(source: InputStream): List<Feed> {
		val reader = SAXReader()
		// feeds are untrusted input, so external entities and DTDs are never loaded
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		val document = reader.read(source)

		// Namespaces are removed before any XPath runs, because a default-namespaced Atom element
		// would otherwise not match a plain name such as "entry".
		document.accept(object : VisitorSupport() {
			override fun visit(document: Document) {
				(document.rootElement as DefaultElement).namespace = Namespace.NO_NAMESPACE
				document.rootElement.additionalNamespaces().clear()
			}

			override fun visit(namespace: Namespace) {
				namespace.detach()
			}

			// Only a DefaultElement gets its namespace reset here; other element kinds keep
			// theirs.
			override fun visit(node: Element) {
				if (node is DefaultElement) {
					node.namespace = Namespace.NO_NAMESPACE
				}
				//yup, this is hack...
				node.attributes()
					.filter { it.toString().contains("xmlns") || it.toString().contains("xsi:") }
					.forEach { it.detach() }
			}
		})

		val root = document.rootElement
		// The feed root is selected with an absolute path from the document, and each matching
		// node becomes one feed, so a document can yield several feeds or none.
		return root
			.selectNodes("/${config.feedRoot}")
			.map { feedNode ->
				val id: String? = getElement(feedNode, config.id, requiredInAtom = true)?.text?.trim()

				// The title is required for both types, so getElement goes through requireNode and
				// throws rather than returning null.
				val title: String = getElement(feedNode, config.title, requiredInAtom = true, requiredInRss = true)!!.text.trim()

				val updated: Date? = getElement(feedNode, config.updated, requiredInAtom = true)
					?.text
					?.trim()
					?.toDate()

				val published: Date? = getElement(feedNode, config.published)
					?.text
					?.trim()
					?.toDate()

				val links: List<Link> = feedNode
					.selectNodes(config.link)
					.mapNotNull { parseLink(it) }

				val entries: List<FeedEntry> = feedNode.parseEntries()

				// The entries were built under the same feedType, so the list holds AtomEntry
				// objects for ATOM and RssEntry objects for RSS.
				when (feedType) {
					FeedType.ATOM -> AtomFeed(id!!, title, updated!!, links, entries as List<AtomEntry>)
					FeedType.RSS -> RssFeed(title, updated, published, links, entries as List<RssEntry>)
				}
			}
	}

	private fun Node.parseEntries(): List<FeedEntry> {
		val cfg = config.entryPathConfig

		// Entry paths are evaluated relative to the feed node, and each entry node yields exactly
		// one entry object.
		return selectNodes(config.entryRoot).map { entry ->
			val id: String? = getElement(entry, cfg.id, requiredInAtom = true)?.text?.trim()

			val title: String? = getElement(entry, cfg.title, requiredInAtom = true)?.text?.trim()

			val summary: String? = getElement(entry, cfg.summary)?.text?.trim()

			val content: String? = getElement(entry, cfg.content)?.text?.trim()

			val updated: Date? = getElement(entry, cfg.updated, requiredInAtom = true)
				?.text
				?.trim()
				?.toDate()

			val published: Date? = getElement(entry, cfg.published)
				?.text
				?.trim()
				?.toDate()

			val links: List<Link> = entry
				.selectNodes(cfg.link)
				.mapNotNull { parseLink(it) }

			val authors: List<Author> = entry
				.selectNodes(cfg.author)
				.mapNotNull { parseAuthor(it) }

			when (feedType) {
				FeedType.ATOM -> AtomEntry(id!!, links, title!!, summary, content, updated!!, published, authors)
				FeedType.RSS -> RssEntry(id, links, title, summary, published, authors)
			}
		}
	}

	private fun getElement(node: Node, xpath: String, requiredInAtom: Boolean = false, requiredInRss: Boolean = false): Node? =
		if (feedType === FeedType.ATOM && requiredInAtom || feedType === FeedType.RSS && requiredInRss) {
			requireNode(node, xpath)
		} else {
			optionalNode(node, xpath)
		}

	companion object {

		fun atom(config: FeedXmlPathConfig = FeedXmlPathConfig.atomDefault) = FeedParser(config, FeedType.ATOM)

		fun rss(config: FeedXmlPathConfig = FeedXmlPathConfig.rssDefault) = FeedParser(config, FeedType.RSS)

		private fun parseLink(link: Node): Link? {
			if (link !is Element) {
				return null
			}

			val rel = link.attribute("rel")?.value?.trim()
			val type = link.attribute("type")?.value?.trim()
			val hreflang = link.attribute("hreflang")?.value?.trim()
			// An href attribute, as Atom uses, takes precedence over the element text, as RSS
			// uses.
			val href: String = link.attribute("href")?.value?.trim() ?: link.text.trim()
			return Link(rel, type, href, hreflang)
		}

		private fun parseAuthor(author: Node): Author? {
			if (author !is Element) {
				return null
			}

			val uri = author.element("uri")?.text?.trim()
			val email = author.element("email")?.text?.trim()
			// The name child element (an Atom Person construct) wins; otherwise the element text is
			// used, as with an RSS author string.
			val name = author.element("name")?.text?.trim() ?: author.text.trim()
			return Author(name, uri, email)
		}

		private fun requireNode(node: Node, xpath: String): Node = node.selectSingleNode(xpath) ?: throw ElementNotFoundException("Node $xpath not found")

		/**
		 * An empty path means the field is not configured for this format, so null is returned
		 * without querying.
		 */
		private fun optionalNode(node: Node, xpath: String): Node? = if (xpath.isEmpty()) null else node.selectSingleNode(xpath)

		private fun String.toDate(): Date {
			// Formats are tried in order: ISO 8601 with offset first, then the RFC 822 style used
			// by RSS. Both use Locale.ENGLISH so day and month names parse on any default locale.
			// An ISO date with fractional seconds, which neither pattern reads, goes to java.time.
			val dateFormats = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "E, dd MMM yyyy HH:mm:ss z")
			for (s in dateFormats) {
				// Lenient mode lets out-of-range fields roll over instead of failing. Any failure
				// is swallowed, and the next format is tried.
				runCatching { SimpleDateFormat(s, Locale.ENGLISH).apply { isLenient = true }.parse(this) }.getOrNull()?.let { return it }
			}
			runCatching { Date.from(OffsetDateTime.parse(this).toInstant()) }.getOrNull()?.let { return it }
			// This is reached only when both patterns and the java.time fallback have all failed.
			throw DateParseException(this)
		}
	}
}
