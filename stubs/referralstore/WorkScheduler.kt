// Stand-in for datatransport's WorkScheduler, resolved by the scheduler factory of the merged class app.share.ReferralStore.
package workers

class WorkScheduler
