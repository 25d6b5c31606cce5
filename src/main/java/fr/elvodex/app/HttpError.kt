/*
 * IOException that keeps the HTTP status of a failed request, as thrown by Api.call.
 */
package fr.elvodex.app

import java.io.IOException

class HttpError(val code: Int, message: String) : IOException(message)
