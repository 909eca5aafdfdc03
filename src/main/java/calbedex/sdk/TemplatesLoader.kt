package calbedex.sdk

/**
 * Loads the templates through the manager's templates repository.
 */
internal class TemplatesLoader(private val owner: CalbedexMeManager) {

    /**
     * Throws if templatesRepository has not been assigned yet, since it is lateinit.
     */
    suspend fun load() {
        owner.templatesRepository.loadTemplates()
    }
}
