// Stand-in for datatransport's SyncGuard, resolved by the scheduler factory of the merged class app.share.ReferralStore.
package syncguard

class SyncGuard
