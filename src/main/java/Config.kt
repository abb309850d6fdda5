/**
 * Holds the program settings as mutable fields with defaults, which parseConfig fills from the
 * command-line arguments before any other code reads them. The options -i, -o and -v each take the
 * following argument. The words fixjson, convert and avatars are matched case-insensitively and
 * set both mode flags, so at most one flag is true and the last command given wins. When both
 * flags are false the program converts to HTML. If a trailing -i, -o or -v has no value, the index
 * error is caught and reported by naming args[i]. Parsing stops there, and the program keeps the
 * values set so far.
 */
object Config {
    var inputFile: String = "./comments.json"
    var outputFile: String = "./out.html"
    var videoToLink: String = "./video.webm" //* relative
    var fixing: Boolean = false
    var avatars: Boolean = false

    fun parseConfig(args: Array<String>) {
        var i = 0
        try {
            for (j in args.indices) {
                i = j
                when (args[j].toLowerCase()) {
                    "-i" -> inputFile = args[i + 1]
                    "-o" -> outputFile = args[i + 1]
                    "-v" -> videoToLink = args[i + 1]

                    "fixjson" -> {
                        fixing = true
                        avatars = false
                    }

                    "convert" -> {
                        fixing = false
                        avatars = false
                    }

                    "avatars" -> {
                        avatars = true
                        fixing = false
                    }
                }
            }
        } catch (iobe: ArrayIndexOutOfBoundsException) {
            System.err.println("Error: option \"${args[i]}\" has no valid argument")
        }
    }

    fun printHelp() {
        println("Help - Usage:")
        println("videoarchiver [command] [-arguments]\n")

        println("Commands:")
        println("fixJson - takes input json (-i) and writes fixed json to (-o)")
        println("convert - takes input json (-i) (optional) -v for video and -o for output\n")

        println("avatars - more incomplete than others, takes -i for file and dumps all avatars to current dir")

        println("Examples:")
        println("videoarchiver convert -i FiWcomments.json -v FiW1.webm -o Fiw1.html")
        println("videoarchiver fixJson -i downloaded.json -o Fiw1.json ")
        println("videoarchiver avatars -i comments.json - This dumps avatars to the current dir")
    }

}
