// Stand-in for datatransport's EventStore, resolved by the scheduler factory of the merged class app.share.ReferralStore.
package eventstore

class EventStore
