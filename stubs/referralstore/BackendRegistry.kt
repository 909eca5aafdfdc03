// Stand-in for datatransport's BackendRegistry, resolved by the scheduler factory of the merged class app.share.ReferralStore.
package backends

class BackendRegistry
