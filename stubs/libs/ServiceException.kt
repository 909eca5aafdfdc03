// Stand-in for firebase-auth's service exception (an error code and its status), used by the merged fragment
// app.sync.ProviderAdapter.
package app.error

class ServiceException(val code: String, val status: Any?) : Exception(code)
