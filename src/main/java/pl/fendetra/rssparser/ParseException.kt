/*
 * Parse errors share one base, covering missing elements and unreadable dates.
 */
package pl.fendetra.rssparser

open class ParseException(message: String) : Exception(message)

class ElementNotFoundException(message: String) : ParseException(message)

class DateParseException(text: String) : ParseException("Date $text could not be parsed")
