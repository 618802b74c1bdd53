/*
 * Models a parsed feed as a sealed Feed with an Atom and an RSS variant, each holding its own
 * entry type. Atom requires id, title and an updated date, while RSS leaves most fields nullable.
 */
package pl.fendetra.rssparser

import java.util.Date

enum class FeedType { ATOM, RSS }

sealed interface Feed

data class AtomFeed(
	val id: String,
	val title: String,
	val updated: Date,
	val links: List<Link>,
	val entries: List<AtomEntry>,
) : Feed

data class RssFeed(
	val title: String,
	val updated: Date?,
	val published: Date?,
	val links: List<Link>,
	val entries: List<RssEntry>,
) : Feed

sealed interface FeedEntry

data class AtomEntry(
	val id: String,
	val links: List<Link>,
	val title: String,
	val summary: String?,
	val content: String?,
	val updated: Date,
	val published: Date?,
	val authors: List<Author>,
) : FeedEntry

data class RssEntry(
	val id: String?,
	val links: List<Link>,
	val title: String?,
	val summary: String?,
	val published: Date?,
	val authors: List<Author>,
) : FeedEntry

/**
 * href is the only field a Link must have.
 */
data class Link(val rel: String?, val type: String?, val href: String, val hreflang: String?)

data class Author(val name: String, val uri: String?, val email: String?)
