/*
 * Exercises the archiver end to end. Most tests write JSON into a temp folder, start main in a
 * separate JVM there, and check its exit code, its merged console output and the files it leaves
 * behind. The avatar test also serves images from a local HTTP server, so the downloads never
 * leave the loopback address. Config and Utils are called in-process. The Config assertions read
 * state that parseConfig sets, so they must come after that call.
 */
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files

class MainTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own fresh temp
     * folder.
     */
    private val dir: File = Files.createTempDirectory("videoarchiver").toFile()

    /**
     * The text holds characters that HTML must escape. The reply's cid "p.r" points at parent "p",
     * and the convert test expects item id "r" with a link to "#p". PHOTO is a placeholder that
     * the avatar test swaps for the server address.
     */
    private val first = """{"cid":"p","text":"a <b> & \"c\"","author":"Ann","photo":"PHOTO/a.png"}"""
    private val reply = """{"cid":"p.r","text":"re","author":"Bob","photo":"PHOTO/b.png"}"""

    // Runs main as the program runs it: in its own JVM, in the temp folder.
    private fun run(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "MainKt") + args)
            .directory(dir).redirectErrorStream(true).start()
        // The output is read in full before waitFor, so the child never stalls on a full pipe.
        // Because stderr is merged, error messages end up in the returned text.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private fun write(name: String, text: String) = File(dir, name).writeText(text)

    @Test
    fun helpWithoutArguments() {
        val (code, output) = run()
        assertEquals(0, code)
        assertTrue(output.startsWith("Help - Usage:"))
    }

    @Test
    fun fixJsonJoinsLinesIntoArray() {
        write("raw.json", "$first\n$reply\n")
        assertEquals(0, run("fixJson", "-i", "raw.json", "-o", "fixed.json").first)
        val fixed = File(dir, "fixed.json").readText()
        // Records are joined with a comma and newline and wrapped in brackets, and the file ends
        // with a newline.
        assertEquals("[$first,\n$reply\n]\n", fixed)
        assertEquals(2, Gson().fromJson(fixed, Array<Comment>::class.java).size)

        write("array.json", "[$first]\n")
        run("fixJson", "-i", "array.json", "-o", "again.json")
        // When the input is already an array, the test expects that no output file is written.
        assertFalse(File(dir, "again.json").exists())
    }

    @Test
    fun convertWritesLinkedPage() {
        write("comments.json", "[$first,\n$reply]")
        val (code, _) = run("convert", "-i", "comments.json", "-v", "film.mp4", "-o", "page.html")
        assertEquals(0, code)
        val page = File(dir, "page.html").readText()
        assertTrue(page.contains("<source src=\"film.mp4\" type=\"video/mp4\"/>"))
        assertTrue(page.contains("<li id=\"p\">"))
        assertTrue(page.contains("<li id=\"r\">"))
        assertTrue(page.contains("<a href=\"#p\">"))
        assertTrue(page.contains("a &lt;b&gt; &amp; &quot;c&quot;"))

        write("empty.json", "")
        // No command word is given here, yet an HTML page is still expected. An empty input gives
        // an empty list.
        assertEquals(0, run("-i", "empty.json", "-o", "empty.html").first)
        assertTrue(File(dir, "empty.html").readText().contains("<ul>\n</ul>"))
    }

    @Test
    fun convertRejectsBrokenOrMissingInput() {
        write("raw.json", "$first\n$reply\n")
        // A file with one object per line and no brackets must make the plain run exit with code
        // 1.
        val (brokenCode, broken) = run("-i", "raw.json")
        assertEquals(1, brokenCode)
        assertTrue(broken.contains("Broken json"))

        val (missingCode, missing) = run("-i", "none.json")
        assertEquals(1, missingCode)
        assertTrue(missing.contains("Given file not found"))
    }

    @Test
    fun avatarsAreDownloadedIntoCurrentFolder() {
        val images = mapOf("/a.png" to byteArrayOf(1, 2, 3), "/b.png" to byteArrayOf(4, 5))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = images[exchange.requestURI.path]
            // A length of -1 tells HttpServer there is no body. Unknown paths get a 404, so c.png
            // must not appear.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val host = "http://127.0.0.1:${server.address.port}"
            val missing = """{"cid":"q","photo":"PHOTO/c.png"}"""
            write("comments.json", "[$first,$reply,$missing]".replace("PHOTO", host))
            assertEquals(0, run("avatars", "-i", "comments.json").first)
        } finally {
            server.stop(0)
        }
        // Each image is expected to be saved under the last segment of its URL path, in the
        // working folder.
        assertArrayEquals(images["/a.png"], File(dir, "a.png").readBytes())
        assertArrayEquals(images["/b.png"], File(dir, "b.png").readBytes())
        assertFalse(File(dir, "c.png").exists())

        write("old.json", """[{"cid":"p","text":"no photo"}]""")
        // Records that have no photo field make the run print this message.
        assertTrue(run("avatars", "-i", "old.json").second.contains("Can't download avatars"))
        write("none.json", "[]")
        assertEquals(0, run("avatars", "-i", "none.json").first)
    }

    @Test
    fun parseConfigKeepsLastCommandAndReportsMissingValue() {
        val errors = ByteArrayOutputStream()
        val stderr = System.err
        // Stderr is captured with autoflush so the parser's message reaches the buffer. The
        // finally block restores the real stream even if parsing throws.
        System.setErr(PrintStream(errors, true))
        try {
            // The command words differ in case. Only the last one, Avatars, should stay set. The
            // trailing -o has no value to take.
            Config.parseConfig(arrayOf("fixJSON", "-i", "in.json", "Avatars", "-o"))
        } finally {
            System.setErr(stderr)
        }
        assertTrue(Config.avatars)
        assertFalse(Config.fixing)
        assertEquals("in.json", Config.inputFile)
        assertTrue(errors.toString().contains("option \"-o\" has no valid argument"))
    }

    @Test
    fun videoMimeFollowsExtension() {
        assertEquals("video/mp4", Utils.figureOutVideoMime("a.mp4"))
        assertEquals("video/webm", Utils.figureOutVideoMime("a.webm"))
        assertEquals("video/avi", Utils.figureOutVideoMime("a.avi"))
        assertEquals("video/ogg", Utils.figureOutVideoMime("a.ogg"))
        assertEquals("video/ogg", Utils.figureOutVideoMime("a.ogv"))
        // Extensions that are not in the list, such as mkv, fall back to video/mpeg.
        assertEquals("video/mpeg", Utils.figureOutVideoMime("a.mkv"))
    }
}
