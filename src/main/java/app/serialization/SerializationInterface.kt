package app.serialization

/** Gives the app's data format to the code that stores and fetches its data. */
interface SerializationInterface
