package fi.selbenix.maggio.library.io.model

/**
 * Thresholds are compared with the days since Play first offered the update (its staleness).
 */
internal data class InAppUpdateConfig(
    val isEnabled: Boolean,
    val immediateUpdateThreshold: Int,
    val flexibleUpdateThreshold: Int,
)
