package pl.fendetra.rssparser

import java.io.File

/** Parses a feed file and prints each feed with its entries: FeedExample atom|rss <path> */
fun main(args: Array<String>) {
	// Any first argument other than "rss" selects Atom.
	val parser = if (args[0] == "rss") FeedParser.rss() else FeedParser.atom()
	try {
		// use closes the stream even when parse throws.
		File(args[1]).inputStream().use { source -> parser.parse(source).forEach(::println) }
	} catch (e: ParseException) {
		println(e.message)
	}
}
