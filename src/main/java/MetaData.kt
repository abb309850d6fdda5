/**
 * Describes an archived video; HtmlWriter fills only videoName, used as the page title.
 */
data class MetaData(
    val videoName: String?,
    val channel: String?,
    val description: String?,
    val originalUrl: String?,
    val uploadDate: Long?,
    val archivalDate: Long?
) {

}
