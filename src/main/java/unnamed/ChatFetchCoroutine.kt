package unnamed

class ChatFetchCoroutine(
    private val loader: ChatLoader
) : suspend (ip0) -> Unit {
    /**
     * Runs one immediate refresh with argument 0 and no delay.
     */
    override suspend fun invoke(scope: ip0) {
        loader.refresh(0)
    }
}
