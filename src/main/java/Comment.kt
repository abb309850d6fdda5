/**
 * Holds one parsed comment with every field nullable; a cid containing a dot marks a reply.
 */
data class Comment(
    val text: String?,
    val time: String?,
    val author: String?,
    val cid: String?,
    val heart: Boolean?,
    val votes: String?,
    val photo: String?,
		val channel: String?
) {
    fun isNewFormat(): Boolean {
        return photo != null
    }

    fun isCommentReply(): Boolean {
        return cid?.contains(".") ?: false
    }

    fun getCommentID(): String {
        // For cid "a.b" this returns "b"; a null cid yields the placeholder text instead.
        return cid?.let { if (cid.contains(".")) cid.split(".")[1] else cid } ?: "Comment has no ID"
    }
}
