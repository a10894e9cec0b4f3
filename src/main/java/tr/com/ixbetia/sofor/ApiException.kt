/*
 * Exception that carries a numeric status alongside its message.
 */
package tr.com.ixbetia.sofor

class ApiException(val status: Int, message: String) : Exception(message)
