// Stand-in for Google measurement's flag provider and value module interfaces, implemented by the merged fragment
// app.sync.ProviderAdapter.
package app.module

interface Provider {
    fun getFlagValue(): Any?
}

interface Module {
    fun lookupValue(key: String, value: String): String?
}
