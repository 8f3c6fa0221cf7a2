package b

/** The superclass of [IntentUris]; nothing calls a member of it. */
abstract class UriBase
