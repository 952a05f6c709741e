package uk.co.gallenix.payment.vantiv

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * Reads the terminal's XML response: ResultCode "0" means approved, Message is the text for the cashier
 */
object VantivTranslator {

    fun translateResponse(response: String): VantivResponse {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(response)))
        return VantivResponse(text(document, "ResultCode"), text(document, "Message"))
    }

    /**
     * Only the first element with the tag is read, and a missing tag gives an empty string rather
     * than null.
     */
    fun text(document: Document, tag: String): String = document.getElementsByTagName(tag).item(0)?.textContent.orEmpty()
}
