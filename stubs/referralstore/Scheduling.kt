// Stand-in for datatransport's DefaultScheduler (holding the collaborators its dagger factory resolves), used only by
// the merged class app.share.ReferralStore (kind 9 and the generic scheduler factory).
package scheduling

import backends.BackendRegistry
import eventstore.EventStore
import syncguard.SyncGuard
import workers.WorkScheduler
import java.util.concurrent.Executor

class DefaultScheduler(
    @JvmField val executor: Executor,
    @JvmField val backendRegistry: BackendRegistry,
    @JvmField val workScheduler: WorkScheduler,
    @JvmField val eventStore: EventStore,
    @JvmField val guard: SyncGuard
)
