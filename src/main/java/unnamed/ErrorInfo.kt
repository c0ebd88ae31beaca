package unnamed

/** A failed download whose server answered with an HTTP error; [code] is its status code. */
class ErrorInfo(message: String, val code: Int) : Exception(message)
