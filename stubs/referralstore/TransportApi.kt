// Stand-in for datatransport's public API types (Encoding, Event with its product data, Transformer), used only by
// kind 9 of the merged class app.share.ReferralStore.
package transport

class Encoding(val name: String)

class ProductData(val productId: Int?)

class Event(val payload: Any?, val priority: Int, val productData: ProductData?)

fun interface Transformer {
    fun apply(value: Any?): Any?
}
