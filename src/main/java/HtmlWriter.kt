/*
 * Renders the parsed comments into one HTML page at Config.outputFile. basicLinkedComments opens
 * the writer and writes, in order, the head, a video element, an unordered list of comments and
 * the closing tags, then closes the file. Each comment becomes a list item whose id is its own ID.
 * A reply adds an anchor pointing to its parent's id, so readers can jump up the thread.
 */
import java.io.FileWriter

object HtmlWriter {

    fun basicLinkedComments(comments: Array<Comment>) {
        val writer = FileWriter(Config.outputFile)

        // Only videoName is filled, so the page title is the video path.
        val meta = MetaData(Config.videoToLink, "", "", "", 0, 0)

        writeHead(writer, meta)

        writeVideoPart(writer, Config.videoToLink)

        writer.write("<ul>\n")
        for (element in comments)
            writeSingleComment(element, writer)
        writer.write("</ul>\n")

        finalizeHtml(writer)
        writer.close()
    }

    fun youtubeStyleComments() {
        //TODO
    }

    private fun writeHead(
        writer: FileWriter,
        meta: MetaData
    ) {
        writer.write("<!DOCTYPE html>\n" +
                "<html>\n" +
                "  <head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <title>${meta.videoName}</title>" + "  </head>\n" +
                "  <body>")
    }

    private fun writeVideoPart(writer: FileWriter, videoLink: String) {
        writer.write("    <video controls>\n" +
                "      <source src=\"$videoLink\" type=\"${Utils.figureOutVideoMime(videoLink)}\"/>\n" +
                "      Your browser does not support video\n" +
                "      </video>")
    }

    private fun writeSingleComment(comment: Comment, writer: FileWriter) {
        var link: String? = comment.cid
        // For a reply with cid "p.r", link becomes "r". For a top-level cid "p", link stays "p".
        comment.cid?.let { if(comment.isCommentReply()) link = comment.cid.split(".")[1]}
        writer.write("<li id=\"" + escapeHtml(link) + "\">\n")
        writer.write("<p class=\"author\"> ${escapeHtml(comment.author)} (${escapeHtml(link)})</p>\n")
        if (comment.isCommentReply()) {
            // For cid "p.r" the anchor targets "#p", which is the id written for the top-level
            // comment whose cid is "p".
            val replyTo = comment.cid?.split(".")?.get(0)
            writer.write("<p class=\"reply\"><a href=\"#" + escapeHtml(replyTo) + "\">>>" + escapeHtml(replyTo) + "</a></p>\n")
        }
        writer.write("<p class=\"comment-text\"> ${escapeHtml(comment.text)}</p>\n")
        writer.write("</li>\n")
    }

    // Escapes HTML special characters in scraped comment content; null becomes "null"
    private fun escapeHtml(value: String?): String =
        value.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    private fun finalizeHtml(writer: FileWriter) {
        writer.write("  </body>\n" +
                "</html>\n")
        writer.flush()
    }

}
