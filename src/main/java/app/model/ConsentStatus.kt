package app.model

/** The id analytics may use: the install's id with personalisation consent, else a placeholder. */
data class ConsentStatus(val identifier: String)
