/*
 * Program entry point. With no arguments it prints help; otherwise it parses the arguments into
 * Config and runs one mode. Fix mode rewrites the JSON before any parsing. Every other mode reads
 * the input with Gson into an array of Comment, then either downloads avatars or writes the HTML
 * page. Each branch ends in exitProcess, so the final message prints only if no branch exits.
 */
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import kotlin.system.exitProcess

fun main(args: Array<String>) {

    if (args.isEmpty()) {
        Config.printHelp()
        exitProcess(0)
    }

    Config.parseConfig(args)
    if (Config.fixing) {
        println("Fixing (${Config.inputFile} -> ${Config.outputFile})...")
        Utils.fixJson(Config.inputFile, Config.outputFile)

        println("Done!")
        exitProcess(0)
    }

    //*The main code
    val gson = Gson()
    // lateinit allows assignment inside try; every catch path exits, and an empty file reads as no
    // comments, so the later uses always see it set.
    lateinit var comments: Array<Comment>
    try {
        comments = gson.fromJson(
            BufferedReader(
                InputStreamReader(
                    FileInputStream(Config.inputFile)
                )
            ), Array<Comment>::class.java
        ) ?: emptyArray()
    } catch (e: Exception) {
        // A JSON syntax error, a missing file or any other exception prints and exits with status 1.
        if (e is JsonSyntaxException) {
            println("Broken json - it may be fixable with \"fixJson\" command")
            exitProcess(1)
        }
        if (e is FileNotFoundException) {
            println("Given file not found: $e")
            exitProcess(1)
        }
        println("Unknown error: $e")
        exitProcess(1)
    }

    if (Config.avatars) {
        println("Downloading avatars for given JSON (${Config.inputFile})...")
        Utils.downloadAllAvatars(comments)
        println("Done!")
        exitProcess(0)
    }

    if (!Config.fixing) {
        println("Generating HTML for (${Config.inputFile} -> ${Config.outputFile}) video: ${Config.videoToLink}...")
        HtmlWriter.basicLinkedComments(comments)
        println("Done!")
        exitProcess(0)
    }
    println("Whoa if this happened there is seroius error somewhere...")

}
