// Stand-in for an unknown library's response-result factory (codes, bodies and results), named app.response.*
// by the merged fragment app.sync.ProviderAdapter.
package app.response

import app.result.Result

enum class ResponseCode { DEFAULT, OK, ERROR }

class ResponseBody(val content: String?)

class ResponseResult(val code: ResponseCode, val body: ResponseBody?) : Result

interface ResultCallback {
    fun createDefaultResult(): Result
    fun createResult(status: ResponseCode, body: ResponseBody?): Result
}
