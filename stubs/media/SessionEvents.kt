// Stand-in for the second ExoPlayer copy's event dispatch types, named app.session.* / app.events.* by the merged
// fragment app.task.DispatchTask (kind 4).
package app.session

class SessionEventDispatcher(@JvmField val windowIndex: Int)
