package pl.fendetra.rssparser

/**
 * XPath strings over bare element names, since FeedParser strips every namespace first. feedRoot
 * is taken from the document root, the others relative to the feed or entry node. An empty path
 * marks a field that the format does not have.
 */
data class FeedXmlPathConfig(
	val feedRoot: String,
	val id: String,
	val title: String,
	val updated: String,
	val published: String,
	val link: String,
	val entryRoot: String,
	val entryPathConfig: EntryXmlPathConfig,
) {

	companion object {

		/**
		 * Atom has no feed-level published, so that path is empty.
		 */
		val atomDefault = FeedXmlPathConfig(
			"feed", "id", "title", "updated", "", "link", "entry",
			EntryXmlPathConfig("id", "title", "summary", "content", "updated", "published", "link", "author"),
		)

		/**
		 * RSS has no channel id and no item content or updated; lastBuildDate fills updated,
		 * pubDate fills published.
		 */
		val rssDefault = FeedXmlPathConfig(
			"rss/channel", "", "title", "lastBuildDate", "pubDate", "link", "item",
			EntryXmlPathConfig("guid", "title", "description", "", "", "pubDate", "link", "author"),
		)
	}
}

data class EntryXmlPathConfig(
	val id: String,
	val title: String,
	val summary: String,
	val content: String,
	val updated: String,
	val published: String,
	val link: String,
	val author: String,
)
