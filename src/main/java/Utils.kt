/*
 * Holds helpers for a comment archive: turning a file of one JSON object per line into a single
 * JSON array, saving comment avatars from their photo links, and picking a video MIME type from a
 * file extension. The JSON conversion streams lines and puts commas between them. Avatar saving
 * goes through every Comment, names each file after the text following the last slash of its link
 * and copies the HTTP response body into it.
 */
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.net.HttpURLConnection
import java.net.URL

object Utils {
    const val META_DIR = "Meta/"
    const val RAW_DIR = "RAW/"
    const val SOURCES_DIR = "Src/"
    const val AVATARS_DIR = SOURCES_DIR + "Avatars/"

    // Turns a file with one JSON object per line into a single JSON array
    fun fixJson(oldFile: String, newFile: String) {
        val `in` = BufferedReader(FileReader(File(oldFile)))
        var line: String? = `in`.readLine()
        // If the first line already starts with "[", the method stops without copying any input
        // lines and leaves the output file untouched.
        if (line != null) {
            if (line.startsWith("[")) {
                println("File is most probably already in desired format, or it's not broken by standart comment downloader")
                println("Exiting...")
                `in`.close()
                return
            }
        }
        val out = FileWriter(newFile, false)
        out.write("[")
        while (line != null) {
            out.write(line)
            line = `in`.readLine()
            // A comma is written only when another line follows, so lines a and b give
            // "[a,\nb\n]\n", and an empty file gives "[\n]\n".
            if (line != null) {
                out.write(",\n")
            }
        }
        out.write("\n]\n")
        out.flush()
        out.close()
        `in`.close()
        println("Done!")
    }

    fun downloadAllAvatars(from: Array<Comment>, customAvatarDir: String = AVATARS_DIR) {
        // Only the first comment's format is checked; an empty array has nothing to download.
        if (from.isNotEmpty() && !from[0].isNewFormat()) {
            println("Error: Can't download avatars from file that has no link to them!")
            return
        }
        for (com in from) {
            com.photo?.let {
                downloadFile(it, getFileName(it))
                println("Downloading: " + it + " to " + getFileName(it))
                // Pause between requests
                Thread.sleep(300)
            }
        }
    }

    fun figureOutVideoMime(file: String): String {
        if (file.endsWith(".mp4")) {
            return "video/mp4"
        }
        if (file.endsWith(".webm")) {
            return "video/webm"
        }
        if (file.endsWith(".avi")) {
            return "video/avi"
        }
        // Any other extension, such as ".mkv", falls back to "video/mpeg".
        return if (file.endsWith(".ogg") || file.endsWith(".ogv")) {
            "video/ogg"
        } else "video/mpeg"
    }

    private fun getFileName(link: String): String {
        return link.substring(link.lastIndexOf("/", link.length) + 1, link.length)
    }

    private fun downloadFile(url: String, toFile: String) {
        val link = URL(url)
        try {
            val con = link.openConnection() as HttpURLConnection
            con.doOutput = true
            // Only a 404 is skipped. Other error codes make inputStream throw before the file is
            // created, and the catch below reports it.
            if (con.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                val reader = con.inputStream
                val writer = FileOutputStream(toFile)
                try {
                    val buffer = ByteArray(2048)
                    var count = reader.read(buffer)
                    // read returns -1 at end of stream, which ends the copy.
                    while (count > 0) {
                        writer.write(buffer, 0, count)
                        count = reader.read(buffer)
                    }
                } finally {
                    reader.close()
                    writer.flush()
                    writer.close()
                }
            }
        } catch (e: Exception) {
            System.err.println("Error while downloading avatar: $e")
        }
    }
}
