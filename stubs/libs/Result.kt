// Stand-in for an unknown library's result type, used by the merged fragment app.sync.ProviderAdapter.
package app.result

interface Result
